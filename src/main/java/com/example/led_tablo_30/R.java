package com.example.led_tablo_30;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static final int alpha = 0x7f01000c;
    }

    public static final class color {
        private color() {}

        public static final int black = 0x7f050021;

        public static final int error_edittext = 0x7f050065;

        public static final int green = 0x7f050068;

        public static final int ok_edittext = 0x7f050275;

        public static final int purple_200 = 0x7f05027e;
        public static final int purple_500 = 0x7f05027f;
        public static final int purple_700 = 0x7f050280;
        public static final int red = 0x7f050281;

        public static final int teal_200 = 0x7f05028e;
        public static final int teal_700 = 0x7f05028f;

        public static final int white = 0x7f050292;
        public static final int yellow = 0x7f050293;
    }

    public static final class drawable {
        private drawable() {}

        public static final int clock = 0x7f070082;

        public static final int ic_launcher_background = 0x7f0700a1;
        public static final int ic_launcher_foreground = 0x7f0700a2;
        public static final int ic_launcher_my_foreground = 0x7f0700a3;

        public static final int minus = 0x7f0700c1;

        public static final int mute_off = 0x7f0700e7;
        public static final int mute_on = 0x7f0700e8;

        public static final int plus = 0x7f0700f6;
    }

    public static final class id {
        private id() {}

        public static final int Group_Job = 0x7f080005;
        public static final int Group_Svet = 0x7f080006;

        public static final int bt_setname = 0x7f080066;

        public static final int calculation = 0x7f080069;

        public static final int ch_txt = 0x7f080072;

        public static final int clock = 0x7f08007d;

        public static final int count = 0x7f08008b;

        public static final int current_time = 0x7f08008f;

        public static final int dot_txt0 = 0x7f0800a8;
        public static final int dot_txt1 = 0x7f0800a9;

        public static final int edit_interval = 0x7f0800b7;
        public static final int edit_number_zero = 0x7f0800b8;

        public static final int edit_signal = 0x7f0800ba;
        public static final int edit_time_zero = 0x7f0800bb;
        public static final int edit_zero = 0x7f0800bc;
        public static final int error_search_txt = 0x7f0800c3;
        public static final int etNewName = 0x7f0800c4;

        public static final int grup_Name = 0x7f0800e1;
        public static final int grup_calc_zero = 0x7f0800e2;
        public static final int grup_interval_and_signal = 0x7f0800e3;
        public static final int grup_line = 0x7f0800e4;
        public static final int grup_number = 0x7f0800e5;
        public static final int grup_progress = 0x7f0800e6;
        public static final int grup_referee_zero = 0x7f0800e7;
        public static final int grup_time = 0x7f0800e8;
        public static final int grup_timer = 0x7f0800e9;

        public static final int hellow = 0x7f0800eb;

        public static final int img_scan = 0x7f0800f8;

        public static final int interval_minus = 0x7f0800fd;
        public static final int interval_plus = 0x7f0800fe;

        public static final int left_number = 0x7f080109;
        public static final int left_regim = 0x7f08010a;

        public static final int line = 0x7f08010d;

        public static final int line_minus = 0x7f080110;
        public static final int line_plus = 0x7f080111;

        public static final int listBLE = 0x7f080113;

        public static final int min_txt = 0x7f080132;

        public static final int mode_txt = 0x7f080134;

        public static final int mute_switch = 0x7f080154;

        public static final int number = 0x7f080167;

        public static final int progressBar = 0x7f08017d;

        public static final int radio_svetofor = 0x7f080181;

        public static final int referee_zero = 0x7f080184;

        public static final int right_number = 0x7f080189;
        public static final int right_regim = 0x7f08018a;

        public static final int scanNEW = 0x7f080192;
        public static final int sec_txt = 0x7f0801b1;

        public static final int set_svetofor = 0x7f0801b5;
        public static final int signal_before_start = 0x7f0801bc;
        public static final int signal_minus = 0x7f0801bd;
        public static final int signal_plus = 0x7f0801be;

        public static final int start_interval = 0x7f0801d8;
        public static final int svetofor0 = 0x7f0801e0;
        public static final int svetofor1 = 0x7f0801e1;
        public static final int svetofor2 = 0x7f0801e2;
        public static final int svetofor3 = 0x7f0801e3;

        public static final int textView = 0x7f0801f9;
        public static final int textView2 = 0x7f0801fa;
        public static final int textView3 = 0x7f0801fb;
        public static final int textView4 = 0x7f0801fc;
        public static final int timer_clear = 0x7f080207;
        public static final int timer_play = 0x7f080208;
        public static final int timer_stop = 0x7f080209;

        public static final int txt_line = 0x7f080219;
        public static final int txt_number = 0x7f08021a;
        public static final int txt_regim = 0x7f08021b;

        public static final int update_txt = 0x7f080220;

        public static final int zero_calc = 0x7f080235;
        public static final int zero_minus = 0x7f080236;
        public static final int zero_plus = 0x7f080237;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 0x7f0b001c;
        public static final int activity_scan_ble = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher_mein = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0f001c;
    }

    public static final class style {
        private style() {}

        public static final int Theme_LED_Tablo_30 = 0x7f100218;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 0x7f120000;

        public static final int data_extraction_rules = 0x7f120001;
    }
}
