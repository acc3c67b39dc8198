/*
 * Runs a phone control screen for a Bluetooth timing board. It connects over BLE GATT or a classic
 * RFCOMM socket, turns each setting the user changes into a command, reads the board's settings
 * back, and shows a running clock with traffic-light colours. The setting fields (regim, interval,
 * signal, line, number, mute, zero, t1..tsound) are shared: UI handlers and the GATT callbacks
 * both write them. The Bluetooth threads never redraw the screen; they set flag_get_on and
 * flag_regim_restart. MyTimerTask runs every 100 ms on the UI thread, picks those flags up, turns
 * on Blue_Conn and calls set_regim. sendInDevice sends nothing until Blue_Conn is true.
 */
package com.example.led_tablo_30;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Constraints;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One screen holds the work panel, a hidden traffic-light preset panel and a name panel. set_regim
 * shows or hides the setting groups for the current mode; the preset panel opens after repeated
 * long presses on the clock.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Highest mode index. mode_switch wraps regim between 0 and this value, so it must stay one
     * less than the length of regim_name_txt and regininclock, which each hold six entries.
     */
    private int MAX_REGIM = 5;
    private Context context;

    /**
     * Matched in onServicesDiscovered. Notifications are turned on for the read characteristic,
     * and boards numbered below 80 also receive their text commands on it. The write
     * characteristic carries name commands, every binary command and the read-back requests.
     */
    private String MY_SERVICE_UUID = "4fafc201-1fb5-459e-8fcc-c5c9c331914b";
    private String MY_CHAR_READ_UUID = "beb5483e-36e1-4688-b7f5-ea07361b26a8";
    private String MY_CHAR_WRITE_UUID = "e1da26a6-baf5-11ec-8422-0242ac120002";

    private BluetoothGattCharacteristic mCharacRead;
    private BluetoothGattCharacteristic mCharacWrite;
    /**
     * Number of the reply expected next in the numbered read-back used by boards numbered 80 and
     * above. onServicesDiscovered resets it to 0, and each handled read adds one.
     */
    private int n_msg =0;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private Handler handler = new Handler();
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    String user="";
    String blue="";
    String address="";
    /**
     * Link type parsed from the intent: 1 selects GATT, 0 selects the classic socket. scanBLE sets
     * -1 after closing a link, and then sendInDevice writes to neither transport.
     */
    int bt_ble=-1;
    /**
     * Both flags are set on Bluetooth threads and cleared by MyTimerTask on the UI thread after it
     * acts. flag_get_on turns Blue_Conn on and shows the board name; flag_regim_restart triggers a
     * full redraw through set_regim.
     */
    private int flag_get_on=0;
    private int flag_regim_restart =0;
    /**
     * Gate for every command in sendInDevice. Set true after the socket connects, or by
     * MyTimerTask once parameters arrive; set false on disconnect.
     */
    private boolean Blue_Conn = false;
    /**
     * Phone time of day minus board time of day, both counted in 1/256 s. Example: the phone at
     * 10:00:01.000 is 36001*256 = 9216256; if the board reports 9216000, the offset is 256, one
     * second.
     */
    private long offset_time =0;
    private ImageView img_scan;
    private TextView hellow, dot_txt0, dot_txt1, ch_txt, min_txt, sec_txt;
    private Timer mTimer;
    private MyTimerTask mMyTimerTask;
    private  Group grup_time;

    private int dot_timer=0;
    private String dot_txt=":";

    private Runnable discoverServicesRunnable;
    /**
     * Command codes. For text boards sendInDevice maps each code to a one-letter prefix; for
     * binary boards the code itself is shifted above bit 25 of the 4-byte frame.
     */
    private static final int COM_SET_SECMER = 5;
    private static final int COM_SET_REGIM = 10;
    private static final int COM_SET_CONNECT = 20;
    private static final int COM_SET_TIME = 30;
    private static final int COM_SET_MUTE = 40;
    private static final int COM_SET_INTERVAL = 50;
    private static final int COM_SET_SIGNAL = 60;
    private static final int COM_SET_LINE = 70;
    private static final int COM_SET_NUM = 80;
    private static final int COM_SET_ZERO = 90;
    private static final int COM_SET_T1 = 91;
    private static final int COM_SET_T2 = 92;
    private static final int COM_SET_T3 = 93;
    private static final int COM_SET_T4 = 94;
    private static final int COM_SET_TS = 95;
    private static final int COM_SET_NAME = 96;

    private static final int COM_GET_PARAM = 127;
    private static final int BIT7=-128,BIT6=64,BIT5=32,BIT4=16,BIT3=8,BIT2=4,BIT1=2,BIT0=1;

    private TextView regim_txt, number_txt, line_txt, mode_txt;
    private EditText signal_txt, interval_txt, number_zero_txt, time_zero_txt, zero_txt;
    private Switch switchmute;

    private int number=0;
    private int regim=0;
    /**
     * Signal and interval are in seconds. MyTimerTask takes the time modulo interval, so interval
     * is the length of the clock's colour cycle.
     */
    private  int signal=10;
    TextWatcher signal_watcher = null;
    private  int interval=15;
    TextWatcher interval_watcher  = null;
    /**
     * Shared by all four text watchers and time_HHMMSS. oldText keeps the last masked text, and
     * comparing its length with the new text tells a deletion from typing.
     */
    public int pos_cour;
    public String oldText = "";
    /**
     * Traffic-light offsets in seconds within one interval cycle; tsound follows the same scheme.
     * setSvet sets them from presets and sends them as COM_SET_T1..COM_SET_TS. t1..t3 also choose
     * the clock colour in MyTimerTask. The defaults equal the first preset.
     */
    private int t1=-2;
    private int t2=0;
    private int t3=1;
    private int t4=1;
    private int tsound=-2;

    /**
     * line stays in 0..5. mute is 0 when the switch is checked. flag_mute_img counts the 100 ms
     * ticks during which min_txt keeps showing the mute label instead of minutes.
     */
    private int line=1;
    private int mute=0;
    private int flag_mute_img=0;
    TextWatcher time_zero_watcher = null;
    TextWatcher zero_watcher  = null;

    /**
     * Classic-link socket. Bluetooth_connect opens it on a worker thread, sendInDevice writes to
     * it, and scanBLE closes it.
     */
    private static BluetoothSocket clientSocket; ////класс сокет
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context=this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        count_perehod=0;
        new ProgressTask().execute(new String[] { "http://tablo-updates.example/led_tablo/last_versia_prog.php" });
        img_scan=findViewById(R.id.img_scan);
        img_scan.setVisibility(View.VISIBLE);
        Animation mAnim = AnimationUtils.loadAnimation(context,R.anim.alpha);
        img_scan.startAnimation(mAnim);
        setTitle("OFF");
        grup_time=findViewById(R.id.grup_time);
        grup_time.setVisibility(View.GONE);
        hellow = findViewById(R.id.hellow);
        // The extra has the form name, newline, address, '#', type. For example "NAME\nADDR#1"
        // gives blue = "NAME", address = "ADDR" and bt_ble = 1.
        user = getIntent().getStringExtra("username");
        if(user!=null){

            address=""+user.substring(user.indexOf('\n')+1);
            bt_ble=Integer.parseInt(address.substring(address.indexOf('#')+1));

            address=address.substring(0, address.indexOf('#'));
            blue=""+user.substring(0, user.indexOf('\n'));

            if(address!=null)Bluetooth_connect();
        }

        switchmute=findViewById(R.id.mute_switch);

        regim_txt=findViewById(R.id.txt_regim);
        number_txt=findViewById(R.id.txt_number);
        line_txt=findViewById(R.id.txt_line);
        signal_txt = findViewById(R.id.edit_signal);


        signal_watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               // flag_no_edit is 1 while code calls setText itself, so the mm:ss mask and the send
               // run only on user typing.
               if(flag_no_edit==0) {
                   pos_cour = signal_txt.getSelectionEnd();

                   // The text did not grow, so this is treated as a deletion: everything after the
                   // cursor is cut. Deleting inside "01:30" with the cursor after "01" leaves
                   // "01".
                   if (oldText.length() >= s.length()) {
                       s = s.toString().substring(0, pos_cour);
                       oldText = s.toString();
                   } else {

                       s = s.toString();
                       // After two digits a colon is appended. A third character typed instead of
                       // the colon is moved behind one, so "013" becomes "01:3".
                       if (s.length() == 2) {
                           s = s + ":";
                           pos_cour++;
                       }
                       if (s.length() == 3) {
                           if (!s.toString().substring(2, 3).equals(":")) {
                               s = s.toString().substring(0, 2) + ":" + s.toString().substring(2, 3);
                               pos_cour++; }
                       }

                       // Five characters complete the value: "01:30" gives 60 + 30 = 90 seconds,
                       // which is stored in signal and sent. The seconds part is not capped at 59,
                       // so "00:75" gives 75. Anything above 3600 becomes "60:00".
                       if (s.length() >= 5) {
                           s = s.toString().substring(0, 5);
                           int timer = Integer.parseInt(s.toString().substring(0, 2)) * 60;
                           timer += Integer.parseInt(s.toString().substring(3, 5));

                           if (timer < 0) {
                               timer = 0;
                               s = "00:00";
                           }
                           if (timer > 3600) {
                               timer = 3600;
                               s = "60:00";
                           }
                           signal = timer;
                           sendInDevice(signal, COM_SET_SIGNAL);
                           pos_cour = 5;
                       }

                       oldText = s.toString();
                   }
                   // The watcher removes itself before writing the masked text back, so setText
                   // does not call it again. The cursor is restored only for non-empty text.
                   if (!s.equals("")) {
                       signal_txt.removeTextChangedListener(signal_watcher);
                       signal_txt.setText(s);
                       signal_txt.setSelection(pos_cour);
                       signal_txt.addTextChangedListener(signal_watcher);
                   } else {
                       signal_txt.removeTextChangedListener(signal_watcher);
                       signal_txt.setText(s);
                       signal_txt.addTextChangedListener(signal_watcher);
                   }
               }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        signal_txt.addTextChangedListener(signal_watcher);


        interval_txt = findViewById(R.id.edit_interval);
        interval_watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(flag_no_edit==0) {
                    // Same mm:ss mask as the signal field, applied to the interval field and sent
                    // as COM_SET_INTERVAL.
                    pos_cour = interval_txt.getSelectionEnd();

                    if (oldText.length() >= s.length()) {
                        s = s.toString().substring(0, pos_cour);
                        oldText = s.toString();
                    } else {

                        s = s.toString();
                        if (s.length() == 2) {
                            s = s + ":";
                            pos_cour++;
                        }
                        if (s.length() == 3) {
                            if (!s.toString().substring(2, 3).equals(":")) {
                                s = s.toString().substring(0, 2) + ":" + s.toString().substring(2, 3);
                                pos_cour++; }
                        }

                        if (s.length() >= 5) {
                            s = s.toString().substring(0, 5);
                            int timer = Integer.parseInt(s.toString().substring(0, 2)) * 60;
                            timer  += Integer.parseInt(s.toString().substring(3, 5));

                            // The lower bound here is 5 seconds, not 0, so "00:02" becomes
                            // "00:05". This keeps the interval used as a divisor in MyTimerTask
                            // positive when it is set by typing.
                            if (timer < 5) {
                                s = "00:05";
                                timer = 5;
                            }
                            if (timer > 3600) {
                                s = "60:00";
                                timer = 3600;
                            }
                            interval = timer;
                            sendInDevice(interval, COM_SET_INTERVAL);
                            pos_cour = 5;
                        }

                        oldText = s.toString();
                    }
                    if (!s.equals("")) {
                        interval_txt.removeTextChangedListener(interval_watcher);
                        interval_txt.setText(s);
                        interval_txt.setSelection(pos_cour);
                        interval_txt.addTextChangedListener(interval_watcher);
                    } else {
                        interval_txt.removeTextChangedListener(interval_watcher);
                        interval_txt.setText(s);
                        interval_txt.addTextChangedListener(interval_watcher);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        interval_txt.addTextChangedListener(interval_watcher);
        number_zero_txt = findViewById(R.id.edit_number_zero);
        time_zero_txt = findViewById(R.id.edit_time_zero);

        time_zero_watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passing 0 means time_HHMMSS only masks this field; the start time is read from
                // it later by calc_zero.
                time_HHMMSS( time_zero_txt,s, time_zero_watcher, 0);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        time_zero_txt.addTextChangedListener(time_zero_watcher);

        zero_txt = findViewById(R.id.edit_zero);

        zero_watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passing COM_SET_ZERO makes time_HHMMSS store a complete HH:MM:SS value in zero
                // and send it to the board.
                time_HHMMSS( zero_txt,s, zero_watcher, COM_SET_ZERO);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        zero_txt.addTextChangedListener(zero_watcher);



        mode_txt=findViewById(R.id.mode_txt);
        ch_txt=findViewById(R.id.ch_txt);
        min_txt=findViewById(R.id.min_txt);
        sec_txt=findViewById(R.id.sec_txt);
        dot_txt0=findViewById(R.id.dot_txt0);
        dot_txt1=findViewById(R.id.dot_txt1);

        // Any earlier timer is cancelled before a new one is scheduled, so only one tick runs at a
        // time. The first tick fires at once, then every 100 ms.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer();
        mMyTimerTask = new MyTimerTask();
        mTimer.schedule(mMyTimerTask, 0, 100);

        ImageView clock = findViewById(R.id.clock);
        clock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                // The first two long presses only count; the third opens the preset panel and
                // resets the counter. setSvet also clears the counter when it closes the panel.
                if(count_perehod<2) count_perehod++;
                else {

                    pass_check = 0;
                    count_perehod = 0;
                    Group grup_job = findViewById(R.id.Group_Job);
                    grup_job.setVisibility(View.GONE);
                    Group grup_svetofor = findViewById(R.id.Group_Svet);
                    grup_svetofor.setVisibility(View.VISIBLE);
                    Group grup_name = findViewById(R.id.grup_Name);
                    grup_name.setVisibility(View.GONE);
                    img_scan.clearAnimation();
                    img_scan.setVisibility(View.GONE);

                }
                return true;
            }
        });

        RadioGroup radio_svetofor=findViewById(R.id.radio_svetofor);
        radio_svetofor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    // Each newly checked button appends a digit from 1 to 4 to pass_check:
                    // checking svetofor3 and then svetofor0 gives 4, then 41. The listener fires
                    // only on a change, so checking the same button twice in a row adds one digit.
                    case R.id.svetofor0:pass_check=pass_check*10+1;
                        break;
                    case R.id.svetofor1:pass_check=pass_check*10+2;
                        break;
                    case R.id.svetofor2:pass_check=pass_check*10+3;
                        break;
                    case R.id.svetofor3:pass_check=pass_check*10+4;
                        break;
                    default:pass_check=0;
                        break;
                }
                // On a match the name panel is shown and the sequence starts over. A non-matching
                // sequence keeps growing.
                if (pass_check == pass) {
                    Group grup_name = findViewById(R.id.grup_Name);
                    grup_name.setVisibility(View.VISIBLE);

                    pass_check=0;
                }

            }
        });



        flag_regim_restart=1;

    }
    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    protected void onDestroy() {
        // The Timer thread would otherwise keep running and hold this screen.
        mTimer.cancel();
        super.onDestroy();
    }

    /**
     * Masks an HH:MM:SS field the same way the mm:ss watchers do, but adds a second colon. It
     * returns the value in seconds once eight characters are present, and 0 otherwise. Example:
     * "10:00:05" gives 36005.
     */
    public  int time_HHMMSS(EditText et, CharSequence s,  TextWatcher tw, int com1)
    {   int var =0;
        if (flag_no_edit == 0) {
            int   pos_cour = et.getSelectionEnd();

            if (oldText.length() >= s.length()) {
                s = s.toString().substring(0, pos_cour);
                oldText = s.toString();
            } else {

                s = s.toString();
                if (s.length() == 2)  { s = s+":"; pos_cour++;}
                if (s.length() == 3) {  if (!s.toString().substring(2,3).equals(":")) { s = s.toString().substring(0,2)+":"+s.toString().substring(2,3); pos_cour++; } }
                // At "12:34" a colon is appended unless the fifth character already is one. The
                // cursor moves forward in both cases.
                if (s.length() == 5) {  if (!s.toString().substring(4,5).equals(":")) s = s+":";  pos_cour++; }
                if (s.length() >= 8) {
                    s = s.toString().substring(0, 8);
                    int timer = Integer.parseInt(s.toString().substring(0,2)) * 3600;
                    timer += Integer.parseInt(s.toString().substring(3,5)) * 60;
                    timer += Integer.parseInt(s.toString().substring(6,8));

                    if (timer < 0) { timer = 86399; s = "23:59:59"; }
                    // Values past the end of the day wrap to midnight: "25:00:00" becomes
                    // "00:00:00".
                    if (timer > 86399) { timer = 0; s = "00:00:00"; }

                    var=timer;

                    // Only the referee-zero field sends; the calculator's time field passes
                    // another code and is only masked.
                    if (com1 == COM_SET_ZERO) {

                            zero = timer;
                            sendInDevice(zero, COM_SET_ZERO);

                    }
                    pos_cour = 8;
                }

                oldText = s.toString();
            }
            if (!s.equals("")) {
                et.removeTextChangedListener(tw);
                et.setText(s);
                et.setSelection(pos_cour);
                et.addTextChangedListener(tw);
            } else {
                et.removeTextChangedListener(tw);
                et.setText(s);
                et.addTextChangedListener(tw);
            }
        }

        return var;
    }


    /**
     * Copies one of four offset presets chosen by the checked button, sends the five values to the
     * board, then goes back to the work panel and redraws it. If no button is checked, the current
     * values are sent unchanged.
     */
    public void setSvet(View view){

        RadioGroup radio_svetofor=findViewById(R.id.radio_svetofor);
        switch(radio_svetofor.getCheckedRadioButtonId()) {
            case R.id.svetofor0:

                t1= -2;
                t2=0;
                t3=1;
                t4=1;
                tsound=-2;
                    break;
            case R.id.svetofor1:

                t1= -3;
                t2=-3;
                t3=3;
                t4=3;
                tsound=-5;
                break;
            case R.id.svetofor2:

                t1 = 0;
                t2 = 0;
                t3 = 1;
                t4 = 1;
                tsound = -5;
                break;
            case R.id.svetofor3:

                t1 = 0;
                t2 = 0;
                t3 = 0;
                t4 = 0;
                tsound = -2;
                break;
            default:
                break;
        }
        int del=50;
        // параметры светофора отправляются по очереди с паузой del мс
        sendInDevice(t1, COM_SET_T1);
        // Each send is posted from inside the previous one, so T1..TS leave in a fixed order, each
        // about 50 ms after the one before.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                sendInDevice(t2, COM_SET_T2);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        sendInDevice(t3, COM_SET_T3);
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                sendInDevice(t4, COM_SET_T4);
                                 handler.postDelayed(new Runnable() {
                                    public void run() {
                                        sendInDevice(tsound, COM_SET_TS);
                                    }
                                }, del);

                            }
                        }, del);
                    }
                }, del);
            }
        }, del);

        // Closing the preset panel resets the long-press counter, so reopening it again takes
        // three long presses.
        count_perehod=0;
        Group grup_job = findViewById(R.id.Group_Job);
        grup_job.setVisibility(View.VISIBLE);
        Group grup_svetofor = findViewById(R.id.Group_Svet);
        grup_svetofor.setVisibility(View.GONE);
        img_scan.clearAnimation();
        img_scan.setVisibility(View.GONE);
        set_regim();
    }

    /**
     * Closes whichever link is open and marks the screen disconnected, then replaces this screen
     * with the scan screen. finish() is called before startActivity, so going back does not return
     * here.
     */
    public void scanBLE(View view){
        if(Blue_Conn) {
            if (bt_ble == 0) {
                try {
                    clientSocket.close();
                    Blue_Conn = false;
                    bt_ble = -1;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            if (bt_ble == 1) {
                Log.w("INDEXXXXXXXXXX", "Disconnect");
                if (gatt != null) {
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
                    gatt.disconnect();
                    gatt.close();
                    Blue_Conn = false;
                    bt_ble = -1;
                }
            }
        }
        Intent intent = new Intent(context, scanBLE.class);
        finish();
        startActivity(intent);
    };
    public void open_url(View view){
        // The random query value makes the link different on every tap.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tablo-updates.example/LED_Tablo_BLE.apk?"+Math.random()));
        startActivity(browserIntent);
    }

    /**
     * bt_ble chooses the transport. The GATT path only starts the connection; everything after it
     * happens in bluetoothGattCallback and ends with flag_get_on once the parameters are read
     * back.
     */
    public void Bluetooth_connect() {

        if (bt_ble == 1) {
            device = bluetoothAdapter.getRemoteDevice(address);
            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            // autoConnect is false and the LE transport is forced, so this is a direct connection
            // attempt over BLE.
            gatt = device.connectGatt(context, false, bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            setTitle("Подключаемся...");

        }
        if (bt_ble == 0) {
            // The socket connects on a thread of its own, so a slow or absent board does not
            // freeze the screen; its messages go to the UI thread through toast.
            new Thread(new Runnable() { public void run() {
            try {
                device = bluetoothAdapter.getRemoteDevice(address);
                // The socket is created through reflection on createRfcommSocket(int), using
                // channel 1.
                Method m = device.getClass().getMethod(
                        "createRfcommSocket", new Class[]{int.class});

                clientSocket = (BluetoothSocket) m.invoke(device, 1);
                clientSocket.connect();

                // After the socket connects, the "zy@" connect command is sent; Blue_Conn is set
                // first, since sendInDevice sends nothing while it is false. For the classic
                // link, the connected state comes from flag_get_on here rather than from a
                // parameter reply.
                Blue_Conn = true;
                sendInDevice(0, COM_SET_CONNECT);
                toast("Connected");
                flag_get_on = 1;

            } catch (IOException e) {
                // On a failed connect the socket is closed and Blue_Conn stays false, so later
                // sends do nothing.
                try { clientSocket.close(); } catch (IOException closing) { }
                toast("1 ERROR" + e);
            } catch (SecurityException e) {
                toast("2 ERROR\n попытка нарушения безопасности");
            } catch (NoSuchMethodException e) {
                toast("3 ERROR\nзапрашиваемый метод не существует");
            } catch (IllegalArgumentException e) {
                toast("4 ERROR\nневерный аргумент при вызове метода");
            } catch (IllegalAccessException e) {
                toast("5 ERROR\nзапрещен доступ к классу");
            } catch (InvocationTargetException e) {
                toast("6 ERROR");
            }
            }}).start();
        }
    }

    /** Shows a short message from any thread. */
    private void toast(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void number_switch(View view){
        int id_but=view.getId();
        // Cycles number through 0, 1, 2 with wrap-around in both directions.
        if(id_but==R.id.left_number){number--; if(number<0)number=2; }
        else if(id_but==R.id.right_number){number++;  if(number>2)number=0; }

        sendInDevice(number, COM_SET_NUM);
        // Rewrites the clock captions for modes 2 and 3 so they match the chosen numbering, then
        // shows the caption for the current mode.
        if(number == 1) {regininclock[2]="стартует\nномер 31"; regininclock[3]="приглаш.\nномер 31";}
        if(number == 2) {regininclock[2]="стартуют\n131  132"; regininclock[3]="приглаш.\n131  132";}
        if(number == 0) {regininclock[2]= "стартуют\n432, 32,"; regininclock[3]= "приглаш.\n432, 32,";}

        mode_txt.setText(regininclock[regim]);

        number_txt.setText(number_name_txt[number]);
    }
    public void current_time(View view){

       // The 0 is ignored; sendInDevice builds the time from the phone clock and clears
       // offset_time.
       sendInDevice(0, COM_SET_TIME);

    }
    private int color_mute;

    public void mute_switch(View view){
        // A checked switch means mute 0 and a red "ON" label; unchecked means mute 1 and a green
        // "OFF" label. flag_mute_img = 20 keeps the label on screen for about 20 ticks, two
        // seconds, before MyTimerTask shows minutes again.
        if(switchmute.isChecked()) {
            mute=0;
            color_mute=ContextCompat.getColor(context, R.color.red);
            min_txt.setText("ON\nmute");
        }
        else { mute = 1;
            color_mute=ContextCompat.getColor(context, R.color.green);
            min_txt.setText("OFF\nmute");
        }
        sendInDevice(mute, COM_SET_MUTE);
        min_txt.setTextSize(30);
        flag_mute_img=20;

    }

    public void interval_switch(View view){
        // flag_no_edit stops the interval watcher from reacting to the setText below. Each tap
        // steps by 5 s within 5..3600.
        flag_no_edit=1;
        int id_but=view.getId();
        if(id_but==R.id.interval_minus){interval=interval-5; if(interval<5)interval=5; }
        else if(id_but==R.id.interval_plus){interval=interval+5;  if(interval>3600)interval=3600; }

        sendInDevice(interval, COM_SET_INTERVAL);

        // Formats as mm:ss from single digits: 75 gives "01:15" and 3600 gives "60:00".
        interval_txt.setText("" +interval/60/10+ interval/60%10+":"+interval%60/10+interval%60%10);
        flag_no_edit=0;
    }

    public void signal_switch(View view){
        // Same as interval_switch, but the lower bound is 0 and the value is sent as
        // COM_SET_SIGNAL.
        flag_no_edit=1;

        int id_but=view.getId();
        if(id_but==R.id.signal_minus){signal=signal-5; if(signal<0)signal=0; }
        else if(id_but==R.id.signal_plus){signal=signal+5;  if(signal>3600)signal=3600; }

        sendInDevice(signal, COM_SET_SIGNAL);

        signal_txt.setText("" +signal/60/10+ signal/60%10+":"+signal%60/10+signal%60%10);
        flag_no_edit=0;
    }

    public void line_switch(View view){
        int id_but=view.getId();
        // Line is kept within 0..5. The label is updated before the value is sent.
        if(id_but==R.id.line_minus){line--; if(line<0)line=0; }
        else if(id_but==R.id.line_plus){line++;  if(line>5)line=5; }

        line_txt.setText("" +line);
        sendInDevice(line, COM_SET_LINE);
    }

    /**
     * Computes the first start time from a numbered competitor and that competitor's start time:
     * zero = start - number_zero*interval, wrapped into one day. Nothing happens when number is 0.
     * An empty or incomplete field turns red and takes focus.
     */
    public void calc_zero(View v){
        number_zero_txt.clearFocus();
        time_zero_txt.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        GradientDrawable shape= new GradientDrawable();
        shape.setCornerRadius(8);

        GradientDrawable shape2= new GradientDrawable();
        shape2.setCornerRadius(8);

        if(number!=0) {
            if (!number_zero_txt.getText().toString().equals("")) {
                int color = ContextCompat.getColor(context, R.color.ok_edittext);
                shape2.setColor(color);
                number_zero_txt.setBackground(shape2);

                int number_zero = Integer.parseInt(number_zero_txt.getText().toString());

                if (!time_zero_txt.getText().toString().equals("") && time_zero_txt.getText().length() == 8) {
                    color = ContextCompat.getColor(context, R.color.ok_edittext);
                    shape.setColor(color);
                    time_zero_txt.setBackground(shape);

                    String time = time_zero_txt.getText().toString();
                    int ch = 0, min = 0, sec = 0;

                    ch = Integer.parseInt(time.substring(0, 2));
                    min = Integer.parseInt(time.substring(3, 5));
                    sec = Integer.parseInt(time.substring(6, 8));

                    int time_sec = ch * 3600 + min * 60 + sec;

                    if(number==2){
                        // With two per line, the number is turned into a pair index, with odd
                        // numbers rounded up: 7 becomes 8, then 4.
                        if(number_zero%2==1)number_zero++;
                        number_zero=number_zero/2;
                    }


                    // Example: number_zero 10, interval 15, start 10:00:00 (36000) gives 36000 -
                    // 150 = 35850, shown as "09:57:30". A negative result has full days added
                    // until it is positive.
                    int zero = number_zero * interval;
                    time_sec = time_sec - zero;

                    while (time_sec < 0) {
                        time_sec = time_sec + 86400;
                    }
                    this.zero = time_sec;
                    String sud_zero = "";
                    sud_zero = sud_zero + time_sec / 3600 / 10;
                    sud_zero = sud_zero + time_sec / 3600 % 10;
                    sud_zero = sud_zero + ":";
                    sud_zero = sud_zero + time_sec / 60 % 60 / 10;
                    sud_zero = sud_zero + time_sec / 60 % 60 % 10;
                    sud_zero = sud_zero + ":";
                    sud_zero = sud_zero + time_sec % 60 / 10;
                    sud_zero = sud_zero + time_sec % 60 % 10;
                    // zero and the field are updated with the watcher suppressed, so the result is
                    // not sent to the board here.
                    flag_no_edit=1;
                    zero_txt.setText(sud_zero);
                    flag_no_edit=0;
                } else {
                    color = ContextCompat.getColor(context, R.color.error_edittext);
                    shape.setColor(color);
                    time_zero_txt.setBackground(shape);
                    time_zero_txt.requestFocus();
                    InputMethodManager inputMethodManager =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                     inputMethodManager.showSoftInput(time_zero_txt, InputMethodManager.SHOW_IMPLICIT);
                }

            } else {
                int color = ContextCompat.getColor(context, R.color.error_edittext);
                shape2.setColor(color);
                number_zero_txt.setBackground(shape2);
                number_zero_txt.requestFocus();
                InputMethodManager inputMethodManager =(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(number_zero_txt, InputMethodManager.SHOW_IMPLICIT);
            }

        }
    }

    public void set_regim(){
        // Redraws every setting control from the fields with flag_no_edit raised, so the watchers
        // do not resend values that came from the board.
        flag_no_edit=1;
        regim_txt.setText(regim_name_txt[regim]);
        if(mute==0)switchmute.setChecked(true);
        else switchmute.setChecked(false);

        line_txt.setText("" +line);
        signal_txt.setText("" +signal/60/10+ signal/60%10+":"+signal%60/10+signal%60%10);
        interval_txt.setText("" +interval/60/10+ interval/60%10+":"+interval%60/10+interval%60%10);

        if(number == 1) {regininclock[2]="стартует\nномер 31"; regininclock[3]="приглаш.\nномер 31";}
        if(number == 2) {regininclock[2]="стартуют\n131  132"; regininclock[3]="приглаш.\n131  132";}
        if(number == 0) {regininclock[2]= "стартуют\n432, 32,"; regininclock[3]= "приглаш.\n432, 32,";}

        mode_txt.setText(regininclock[regim]);

        number_txt.setText(number_name_txt[number]);

        // zero is shown as HH:MM:SS, with hours taken modulo 24: 35850 gives "09:57:30".
        zero_txt.setText("" + zero/3600%24 /10+zero/3600%24 %10+":"+ zero%3600/60 /10+zero%3600/60%10+":"+zero%60/10+zero%60%10);
        flag_no_edit=0;

        // Only the margins set below differ between modes.
        Constraints.LayoutParams params_ch = new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, Constraints.LayoutParams.MATCH_PARENT);
        Constraints.LayoutParams params_min = new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, Constraints.LayoutParams.MATCH_PARENT);
        Constraints.LayoutParams params_sec = new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, Constraints.LayoutParams.MATCH_PARENT);
        Constraints.LayoutParams params_dot0 = new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, Constraints.LayoutParams.MATCH_PARENT);
        Constraints.LayoutParams params_dot1 = new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, Constraints.LayoutParams.MATCH_PARENT);
        Constraints.LayoutParams params_mode = new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, Constraints.LayoutParams.MATCH_PARENT);
        Constraints.LayoutParams params_grup = new Constraints.LayoutParams(Constraints.LayoutParams.MATCH_PARENT, Constraints.LayoutParams.MATCH_PARENT);


        Group grup_int_sig = findViewById(R.id.grup_interval_and_signal);
        grup_int_sig.setVisibility(View.VISIBLE);
        Group grup_line = findViewById(R.id.grup_line);
        grup_line.setVisibility(View.VISIBLE);
        Group grup_number = findViewById(R.id.grup_number);
        grup_number.setVisibility(View.VISIBLE);
        Group grup_calc = findViewById(R.id.grup_calc_zero);
        grup_calc.setVisibility(View.VISIBLE);
        Group grup_zero = findViewById(R.id.grup_referee_zero);
        grup_zero.setVisibility(View.VISIBLE);
        Group grup_timer = findViewById(R.id.grup_timer);
        grup_timer.setVisibility(View.VISIBLE);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        // масштаб относительно ширины экрана 720 px
        double koeff= width/720.0;
        Log.w("FLOATTTTTTTTT__________", ""+koeff+" ");

                // regim picks which groups stay visible and how far the clock digits and caption
                // sit from the top. Values outside 1..5 take the default layout.
                switch (regim) {

                    case 1: // приглашающий
                        grup_number.setVisibility(View.GONE);
                        grup_calc.setVisibility(View.GONE);
                        grup_zero.setVisibility(View.GONE);

                        grup_timer.setVisibility(View.GONE);
                        params_ch.topMargin=(int)(125*koeff);
                        params_dot0.topMargin=(int)(125*koeff);
                        params_min.topMargin=(int)(125*koeff);
                        params_dot1.topMargin=(int)(125*koeff);
                        params_sec.topMargin=(int)(125*koeff);
                        params_mode.topMargin=(int)(60*koeff);

                        break;
                    case 2: // стартующий с номерами
                        grup_line.setVisibility(View.GONE);
                        grup_timer.setVisibility(View.GONE);
                        params_ch.topMargin=(int)(145*koeff);
                        params_dot0.topMargin=(int)(145*koeff);
                        params_min.topMargin=(int)(145*koeff);
                        params_dot1.topMargin=(int)(145*koeff);
                        params_sec.topMargin=(int)(145*koeff);

                        params_mode.topMargin=(int)(20*koeff);

                        params_grup.topMargin=(int)(60*koeff);
                        params_grup.leftMargin=(int)(100*koeff);
                        break;
                    case 3: // приглашающий с номерами

                        grup_timer.setVisibility(View.GONE);
                        params_ch.topMargin=(int)(145*koeff);

                        params_dot0.topMargin=(int)(145*koeff);
                        params_min.topMargin=(int)(145*koeff);
                        params_dot1.topMargin=(int)(145*koeff);
                        params_sec.topMargin=(int)(145*koeff);
                        params_mode.topMargin=(int)(20*koeff);
                        break;
                    case 4: // секундомер
                        grup_number.setVisibility(View.GONE);
                        grup_int_sig.setVisibility(View.GONE);
                        grup_line.setVisibility(View.GONE);
                        grup_calc.setVisibility(View.GONE);
                        grup_zero.setVisibility(View.GONE);

                        params_ch.topMargin=(int)(145*koeff);

                        params_dot0.topMargin=(int)(145*koeff);
                        params_min.topMargin=(int)(145*koeff);
                        params_dot1.topMargin=(int)(145*koeff);
                        params_sec.topMargin=(int)(145*koeff);
                        params_mode.topMargin=(int)(20*koeff);
                        break;
                    case 5: // время гонки

                        grup_timer.setVisibility(View.GONE);

                        grup_number.setVisibility(View.GONE);
                        grup_int_sig.setVisibility(View.GONE);
                        grup_line.setVisibility(View.GONE);
                        grup_calc.setVisibility(View.GONE);


                        params_ch.topMargin=(int)(145*koeff);

                        params_dot0.topMargin=(int)(145*koeff);
                        params_min.topMargin=(int)(145*koeff);
                        params_dot1.topMargin=(int)(145*koeff);
                        params_sec.topMargin=(int)(145*koeff);
                        params_mode.topMargin=(int)(20*koeff);
                        break;
                    default:  // стартующий

                        grup_number.setVisibility(View.GONE);
                        grup_line.setVisibility(View.GONE);
                        grup_calc.setVisibility(View.GONE);
                        grup_zero.setVisibility(View.GONE);
                        grup_timer.setVisibility(View.GONE);
                        params_ch.topMargin=(int)(90*koeff);
                        params_dot0.topMargin=(int)(90*koeff);
                        params_min.topMargin=(int)(90*koeff);
                        params_dot1.topMargin=(int)(90*koeff);
                        params_sec.topMargin=(int)(90*koeff);
                        params_mode.topMargin=0;
                        break;

                }

        // The horizontal offsets are the same for every mode. Hours and the first colon are placed
        // to the left with negative margins.
        params_ch.leftMargin=(int)(334*koeff)*-1;
        params_dot0.leftMargin=(int)(204*koeff)*-1;
        params_min.leftMargin=(int)(61*koeff)*-1;
        params_dot1.leftMargin=(int)(78*koeff);
        params_sec.leftMargin=(int)(223*koeff);
        params_mode.leftMargin=(int)(140*koeff);
        mode_txt.setText(regininclock[regim]);
        ch_txt.setTextSize((float)(70/koeff));
        min_txt.setTextSize((float)(70/koeff));
        sec_txt.setTextSize((float)(70/koeff));
        dot_txt0.setTextSize((float)(70/koeff));
        dot_txt1.setTextSize((float)(70/koeff));

        ch_txt.setLayoutParams(params_ch);
        min_txt.setLayoutParams(params_min);
        sec_txt.setLayoutParams(params_sec);
        dot_txt0.setLayoutParams(params_dot0);
        dot_txt1.setLayoutParams(params_dot1);
        mode_txt.setLayoutParams(params_mode);
        // params_grup has margins only in mode 2; in every other mode the number group gets zero
        // margins.
        grup_number.setLayoutParams(params_grup);

    }

    public void mode_switch(View view){

        int id_but=view.getId();
        // Wraps regim within 0..MAX_REGIM. It changes locally even with no link, and the raised
        // flag lets the next tick redraw the layout.
        if(id_but==R.id.left_regim){regim--; if(regim<0)regim=MAX_REGIM; }
        else if(id_but==R.id.right_regim){regim++;  if(regim>MAX_REGIM)regim=0; }
        sendInDevice(regim,COM_SET_REGIM);
        flag_regim_restart=1;
    }
    private int flag_no_edit=0;
    private long zero=0;
    public void zero_switch(View v){
        flag_no_edit=1;
        int id_but=v.getId();
        // Steps by one interval and wraps within the day. With zero 10 and interval 15, minus
        // gives 86385. Plus wraps to 0, not modulo, so 86395 + 15 becomes 0.
        if(id_but==R.id.zero_minus){zero=zero-interval; if(zero<0)zero= 86400-interval; }
        else if(id_but==R.id.zero_plus){zero=zero+interval;  if(zero>86399)zero=0; }

        sendInDevice(zero, COM_SET_ZERO);

        zero_txt.setText("" + zero/3600%24 /10+zero/3600%24 %10+":"+ zero%3600/60 /10+zero%3600/60%10+":"+zero%60/10+zero%60%10);
        flag_no_edit=0;

    }

    public void timer_play(View v){

        int id_but=v.getId();

        if(id_but==R.id.timer_play){
            // The board receives 1 for play, 2 for stop and 0 for clear.
            sendInDevice(1, COM_SET_SECMER);
        }
        else  if(id_but==R.id.timer_stop){
            sendInDevice(2, COM_SET_SECMER);
        }
        else  if(id_but==R.id.timer_clear){
            sendInDevice(0, COM_SET_SECMER);
        }
    }

    public void sendInDevice(long msg, int command) {

        if(!Blue_Conn)return;
        byte[] data = "@".getBytes();
        int num_tablo=Integer.parseInt(blue.substring(6));

            switch (command) {
                case COM_SET_SECMER:
                    data = ("w" + msg + "@").getBytes();
                    break;
                case COM_SET_REGIM:
                    data = ("r" + msg + "@").getBytes();
                    break;
                case COM_SET_CONNECT:
                    data = ("zy@").getBytes();

                    break;
                case COM_SET_TIME:
                    // The board is being set to the phone clock, so the displayed offset is reset.
                    offset_time=0;
                    DateFormat time_ch = new SimpleDateFormat("HH");
                    DateFormat time_min = new SimpleDateFormat("mm");
                    DateFormat time_sec = new SimpleDateFormat("ss");
                    DateFormat time_mill = new SimpleDateFormat("SSS");
                    Date date = new Date();

                    if(num_tablo>=70){
                        // время суток в 1/256 секунды
                        int ch=Integer.parseInt(time_ch.format(date))*3600*256;
                        int min=Integer.parseInt(time_min.format(date))*60*256;
                        int sec=Integer.parseInt(time_sec.format(date))*256;
                        int mill=Integer.parseInt(time_mill.format(date))*256/1000;
                        msg=ch+min+sec+mill;
                        data = ("t" + msg + "@").getBytes();

                            break;
                        }
                        else {
                        // Older boards get hours, minutes, seconds and milliseconds as one digit
                        // string: 12:34:56.789 gives "t123456789@". Each part reads the clock
                        // again.
                        String  timeStr =time_ch.format(Calendar.getInstance().getTime());
                        timeStr +=time_min.format(Calendar.getInstance().getTime());
                        timeStr +=time_sec.format(Calendar.getInstance().getTime());
                        timeStr +=time_mill.format(Calendar.getInstance().getTime());
                        data = ("t" +timeStr+ "@").getBytes();
                        break;
                    }


                case COM_SET_MUTE:
                    // Boards below 70 expect mute inverted, so 0 is sent as 1.
                    if(num_tablo<70)msg=1-msg;
                    data = ("m" + msg + "@").getBytes();
                    break;
                case COM_SET_INTERVAL:
                    data = ("i" + msg + "@").getBytes();
                    break;
                case COM_SET_SIGNAL:
                    data = ("s" + msg + "@").getBytes();
                    break;
                case COM_SET_LINE:
                    data = ("l" + msg + "@").getBytes();
                    break;
                case COM_SET_NUM:
                    data = ("k" + msg + "@").getBytes();
                    break;
                case COM_SET_ZERO:
                    data = ("c" + msg + "@").getBytes();
                    break;
                case COM_SET_T1:
                    data = ("a" + msg + "@").getBytes();
                    break;
                case COM_SET_T2:
                    data = ("b" + msg + "@").getBytes();
                    break;
                case COM_SET_T3:
                    data = ("v" + msg + "@").getBytes();
                    break;
                case COM_SET_T4:
                    data = ("g" + msg + "@").getBytes();
                    break;
                case COM_SET_TS:
                    data = ("d" + msg + "@").getBytes();
                    break;

                case COM_SET_NAME:

                    // The name number is zero-padded to three digits: 7 gives "n007@".
                    data = ("n"+String.format("%03d", msg) + "@").getBytes();
                    break;

            }


            // mCharacRead is set only after service discovery, so no BLE write happens before
            // that.
            if(bt_ble==1 && gatt!=null && mCharacRead!=null ){
                if(num_tablo<80) {
                    if(command==COM_SET_NAME){
                        mCharacWrite.setValue(data);
                        mCharacWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
                        gatt.writeCharacteristic(mCharacWrite);
                    }else {
                        mCharacRead.setValue(data);
                        mCharacRead.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
                        gatt.writeCharacteristic(mCharacRead);
                    }
                }
                else {

                    // Binary boards get the traffic-light offsets shifted by 240*60 = 14400, so a
                    // negative offset becomes positive: -2 is sent as 14398.
                    switch (command){
                        case COM_SET_T1: msg+=240*60; break;
                        case COM_SET_T2: msg+=240*60; break;
                        case COM_SET_T3: msg+=240*60; break;
                        case COM_SET_T4: msg+=240*60; break;
                        case COM_SET_TS: msg+=240*60; break;
                        default: break;
                    }

                    // команда в старших битах, значение в младших; 4 байта, младший первым
                   long msg_long = msg | command << 25;
                    // Example: regim 2 (command 10) gives 10 << 25 | 2 = 0x14000002, sent as bytes
                    // 02 00 00 14.
                    byte[] send_data = new byte[4];

                    send_data[3] = (byte)(msg_long >> 24);
                    send_data[2] = (byte)(msg_long >> 16);
                    send_data[1] = (byte)(msg_long >> 8);
                    send_data[0] = (byte)msg_long;



                    mCharacWrite.setValue(send_data);
                    mCharacWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
                    gatt.writeCharacteristic(mCharacWrite);
                }
            }

            // The classic socket always receives the text frame, whatever the board number.
            if(bt_ble == 0){
                try {
                    clientSocket.getOutputStream().write(data);

                } catch (IOException e) {
                    toast("1 ERROR" + e);
                }

            }

}
    /**
     * Counts from 0 up to t with an empty loop body and touches no other state.
     */
    public static void Wait(int t) {
        int t2;
        for (t2 = 0; t2 < t; t2++) ;
    }


    /**
     * These callbacks run off the UI thread. They reach the screen only through runOnUiThread or
     * through the flags that MyTimerTask polls.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // The device's cached GATT table is cleared before discovery, so the services
                    // found reflect the board as it is now.
                    clearServicesCache();
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
                    int bondstate = device.getBondState();
                    // Take action depending on the bond state
                    if (bondstate == BluetoothDevice.BOND_NONE || bondstate == BluetoothDevice.BOND_BONDED) {
                        // Start service discovery.
                        int delayWhenBonded = 0;
                        // Bonded devices on Android 7.0 and lower wait 1000 ms before discovery;
                        // all other cases start it at once.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                            delayWhenBonded = 1000;
                        }
                        final int delay = bondstate == BluetoothDevice.BOND_BONDED ? delayWhenBonded : 0;
                        discoverServicesRunnable = new Runnable() {
                            @Override
                            public void run() {

                                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
                                Log.d("RRRRRRRRRRRRRR", "обнаружение сервисов " + gatt.getDevice().getName() + "с задержкой " + delay + " ms");
                                boolean result = gatt.discoverServices();
                                if (!result) {
                                    Log.e("RRRRRRRRRRRRRR", "обнаружение сервисов не удалось запустить");
                                }
                                discoverServicesRunnable = null;
                            }
                        };
                        handler.postDelayed(discoverServicesRunnable, delay);

                    } else if (bondstate == BluetoothDevice.BOND_BONDING) {
                        // Bonding process in progress, let it complete
                        Log.i("RRRRRRRRRRRRRR", "waiting for bonding to complete");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Disconnected
                    gatt.close();
                }
            } else {
                Log.i("RRRRRRRRRRRRRR", "error " + status);
                gatt.close();
            }
            // A closed link stops the commands, and the title shows OFF again.
            if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                Blue_Conn = false;
                runOnUiThread(new Runnable() {
                    public void run() {
                        setTitle("OFF");
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Status 129 on discovery is handled by disconnecting, which leads back into
                // onConnectionStateChange.
                int GATT_INTERNAL_ERROR = 129;
                if(status == GATT_INTERNAL_ERROR){
                    Log.e("RRRRRRR", "Ошибка обнаружения службы");
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
                    gatt.disconnect();
                    return;
                }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();

                Log.i("RRRRRRR","Обноруженно "+ services.size()+" сервисов "+gatt.getDevice().getName());
                for (int ii = 0; ii < services.size(); ii++) {
                    Log.i("RRRRRRR","сервис "+ services.get(ii).getUuid());

                        // Only the board's own service is searched. Finding it resets the numbered
                        // read-back counter.
                        if (services.get(ii).getUuid().equals(UUID.fromString(MY_SERVICE_UUID))) {

                            List<BluetoothGattCharacteristic> gattCharacteristics = services.get(ii).getCharacteristics();
                            Log.i("RRRRRRR","обнареженно характеристик "+gattCharacteristics.size());

                            n_msg =0;
                            for (int i = 0; i < gattCharacteristics.size(); i++) {
                                Log.w("RRRRRRR","характеристика "+   gattCharacteristics.get(i).getUuid().toString() );

                                if (gattCharacteristics.get(i).getUuid().toString().equalsIgnoreCase(MY_CHAR_READ_UUID)) {
                                    ///////////////  read

                                    Log.w("BLE","read_berem");
                                    mCharacRead = gattCharacteristics.get(i);
                                    gatt.setCharacteristicNotification(mCharacRead, true);
                                    // Writing ENABLE_NOTIFICATION_VALUE to the standard 0x2902
                                    // configuration descriptor turns notifications on. The write
                                    // completes in onDescriptorWrite, which starts the first
                                    // parameter read.
                                    BluetoothGattDescriptor descriptor = mCharacRead.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(descriptor);

                                }
                                if (gattCharacteristics.get(i).getUuid().toString().equalsIgnoreCase(MY_CHAR_WRITE_UUID)) {
                                    Log.w("BLE","write_berem");
                                    mCharacWrite = gattCharacteristics.get(i);
                                }

                            }
                        }

                }
            } else {
                Log.w("RRRRRRR","onServicesDiscovered received: " + status);
            }
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w("BLE","Descriptor Write Status: " + status);

            getCharacInfo();
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            // A notification only triggers a fresh read, so every incoming value is handled in one
            // place, onCharacteristicRead.
            gatt.readCharacteristic(characteristic);
        }

        private void getCharacInfo(){
            if (gatt != null) {
                if (mCharacRead != null) {
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
                    gatt.readCharacteristic(mCharacRead);
                }
            }
        }


        @Override
        public void
        onCharacteristicRead(BluetoothGatt gatt,
                             BluetoothGattCharacteristic characteristic,
                             int status) {
            super.onCharacteristicRead(gatt,
                    characteristic,
                    status);
            Log.w("BLE","************");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.equals(mCharacRead)) {
                    Log.w("RRRRRRR","1234");
                    byte[] data = characteristic.getValue();
                    if (data != null && data.length > 0) {
                        final StringBuilder stringBuilder =
                                new StringBuilder(data.length);

                        long tmp=0, mult=1;
                        int i = 0;
                        // Boards below 80 send all settings in one reply: eight '_'-separated
                        // decimal fields with the lowest digit first. The label after each i++
                        // names the field the loop above it has just read. Example: the digits
                        // "21" give 2*1 + 1*10 = 12.
                        if(Integer.parseInt(blue.substring(6))<80) {
                            // параметры десятичными цифрами, младшая первой, разделитель '_'
                            Log.w("BLETEST",""+data.length);
                            while (i < data.length && data[i] != '_') {
                                tmp += (data[i] - '0') * mult;
                                mult = mult * 10;
                                i++;
                            }
                            i++; //offset_time

                            Calendar c = Calendar.getInstance();
                            int millsecond = c.get(Calendar.MILLISECOND);
                            millsecond = millsecond *256 / 1000;
                            long daySeconds = c.get(Calendar.SECOND)+c.get(Calendar.MINUTE)*60+c.get(Calendar.HOUR_OF_DAY)*3600;
                            daySeconds = daySeconds * 256 + millsecond;
                            // Board time is in 1/256 s. With the phone at 9216256 and the board at
                            // 9216000, the offset is 256, one second.
                            offset_time=(int)(daySeconds - tmp);
                            Log.w("RRRRRRR","ofset_time = "+ offset_time +" "+daySeconds+"-"+tmp);

                            mult = 1;tmp=0;

                            while (i < data.length && data[i] != '_') {
                                tmp += (data[i] - '0') * mult;
                                mult = mult * 10;
                                i++;
                            }
                            i++; //regim
                            // Mode and number are accepted only when they index their name arrays,
                            // so a bad reply cannot push set_regim out of range.
                            if (tmp >= 0 && tmp < regim_name_txt.length) regim = (int) tmp;
                            Log.w("RRRRRRR", regim + "r");

                            mult = 1;tmp=0;
                            while (i < data.length && data[i] != '_') {
                                tmp += (data[i] - '0') * mult;
                                mult = mult * 10;
                                i++;
                            }
                            i++; //interval
                            // Interval, signal and zero arrive in 1/256 s and are converted to
                            // whole seconds.
                            interval = (int) tmp / 256;
                            Log.w("RRRRRRR",interval+"i");

                            mult = 1;tmp=0;

                            while (i < data.length && data[i] != '_') {
                                tmp += (data[i] - '0') * mult;
                                mult = mult * 10;
                                i++;
                            }
                            i++; //signal
                            signal = (int) tmp / 256;
                            Log.w("RRRRRRR",signal+"s");

                            mult = 1;tmp=0;

                            while (i < data.length && data[i] != '_') {
                                tmp += (data[i] - '0') * mult;
                                mult = mult * 10;
                                i++;
                            }
                            i++; //line
                            line = (int) tmp;
                            Log.w("RRRRRRR",line+"l");

                            mult = 1;tmp=0;
                            while (i < data.length && data[i] != '_') {
                                tmp += (data[i] - '0') * mult;
                                mult = mult * 10;
                                i++;
                            }
                            i++; //number
                            if (tmp >= 0 && tmp < number_name_txt.length) number = (int) tmp;
                            Log.w("RRRRRRR",number+"n");

                            mult = 1;
                            tmp=0;
                            while (i < data.length && data[i] != '_') {
                                tmp += (data[i] - '0') * mult;
                                mult = mult * 10;
                                i++;
                            }
                            i++; //mute
                            mute = (int) tmp;
                            Log.w("RRRRRRR",mute+"m");

                            mult = 1;tmp=0;
                            while (i < data.length && data[i] != '_') {
                                tmp += (data[i] - '0') * mult;
                                mult = mult * 10;
                                i++;
                            }
                            i++; //zero
                            zero = (int) tmp / 256;

                            // All fields are set, so MyTimerTask can mark the link as connected
                            // and redraw the controls.
                            flag_get_on = 1;
                            flag_regim_restart = 1;
                        }
                        else {
                            // Boards from 80 up send one value per reply, chosen by n_msg: 1
                            // offset, 2 mode, 3 interval, 4 signal, 5 line, 6 number, 7 mute
                            // (inverted), 8 zero, 11..15 traffic-light values. Replies with any
                            // other number change no field.
                            switch(n_msg){
                                case 1:
                                    tmp = analis_BLE_80(data);
                                    Calendar c = Calendar.getInstance();
                                    long millsecond = c.get(Calendar.MILLISECOND);
                                    millsecond = millsecond *256 / 1000;
                                    long daySeconds = c.get(Calendar.SECOND)+c.get(Calendar.MINUTE)*60+c.get(Calendar.HOUR_OF_DAY)*3600;
                                    daySeconds = daySeconds * 256 + millsecond;
                                    offset_time=daySeconds - tmp;
                                    break;

                                case 2:
                                    tmp = analis_BLE_80(data); //regim
                                    if (tmp >= 0 && tmp < regim_name_txt.length) regim = (int) tmp;
                                    break;

                                case 3:
                                    interval = (int) (analis_BLE_80(data)/256); break; //interval
                                case 4:
                                    signal = (int) (analis_BLE_80(data)/256); break; //signal
                                case 5:
                                    line = (int) analis_BLE_80(data); break; //line
                                case 6:
                                    tmp = analis_BLE_80(data);
                                    if (tmp >= 0 && tmp < number_name_txt.length) number = (int) tmp;
                                    break;  //number
                                case 7:
                                    mute = (int) (1-analis_BLE_80(data)); break; //mute
                                case 8:
                                    zero=analis_BLE_80(data)/256; //zero
                                    break;
                                case 11:
                                    t1 = (int) analis_BLE_80(data); break; //t1
                                case 12:
                                    t2 = (int) analis_BLE_80(data); break; //t2
                                case 13:
                                    t3 = (int) analis_BLE_80(data); break; //t3
                                case 14:
                                    t4 = (int) analis_BLE_80(data); break; //t4
                                case 15:
                                    tsound = (int) analis_BLE_80(data);
                                    // Message 15 is the last value, so it marks the read-back as
                                    // complete.
                                    flag_get_on = 1;
                                    flag_regim_restart = 1;
                                    break; //ts
                            }
                            n_msg++;

                            // номер следующего сообщения с маркером 0xFE в старшем байте
                            int msg_long = n_msg | 0xFE000000;
                            // The next message number is requested with 0xFE in the top byte:
                            // n_msg 3 gives 0xFE000003, sent as 03 00 00 FE. The board's change
                            // notification then leads to the next read.
                            byte[] send_data = new byte[4];
                            send_data[3] = (byte) (msg_long >> 24);
                            send_data[2] = (byte) (msg_long >> 16);
                            send_data[1] = (byte) (msg_long >> 8);
                            send_data[0] = (byte) msg_long;

                            mCharacWrite.setValue(send_data);
                            mCharacWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
                            gatt.writeCharacteristic(mCharacWrite);

                        }

                    }
                }
            }
        }
        // Calls BluetoothGatt's non-public refresh method through reflection. It returns false
        // when the method is missing or the call fails.
        private boolean clearServicesCache() {
            boolean result = false;
            try {
                Method refreshMethod = gatt.getClass().getMethod("refresh");
                if (refreshMethod != null) {
                    result = (boolean) refreshMethod.invoke(gatt);
                }
            } catch (Exception e) {
                Log.e("RRRRRRRRR", "ERROR: Could not invoke refresh method");
            }
            return result;
        }
    };
    // беззнаковое число из байтов, младший байт первым
    public long analis_BLE_80(byte[] data){
        // Builds the value from the last byte to the first, adding 256 for negative bytes so each
        // byte counts as unsigned. Example: {0x10, 0x01} gives 1*256 + 16 = 272, and {(byte)0xFF}
        // gives 255.
        long tmp=0;
        for(int i=data.length-1;i>=0;i--) {
            tmp=tmp*256;
            tmp +=data[i];
            if(data[i]<0){tmp=tmp+256;}

        }
        return tmp;
    }
    /**
     * Fetches the latest version number in the background; onPostExecute compares it with
     * versia_prog on the UI thread.
     */
    private class ProgressTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(final String...path) {
            String content;

            try {
                content = getContent(path[0]);
            } catch (IOException ex) {
                content = ex.getMessage();
            }
            return content;
        }

        @Override
        protected void onPostExecute(String content) {
            TextView update_txt=findViewById(R.id.update_txt);
            Log.w("VERSIA", content);
            // Only a reply starting with six digits is parsed; they are compared with versia_prog.
            // An error message or a short reply leaves the update hint hidden.
            if(content.matches("(?s)\\d{6}.*")) {
                get_version = Integer.parseInt(content.substring(0, 6));
                if (get_version != versia_prog) update_txt.setText("ЕСТЬ СВЕЖЕЕ ОБНОВЛЕНИЕ APK, нажми сюда");
            }

        }
        /**
         * GET with a 10 s read timeout. Every line is joined with "\n", and the reader is closed
         * even when reading fails.
         */
        private String getContent(String path) throws IOException {
            BufferedReader reader=null;
            try{
                URL url=new URL(path);
                HttpURLConnection c=(HttpURLConnection)url.openConnection();
                c.setRequestMethod("GET");
                c.setReadTimeout(10000);
                c.connect();
                reader= new BufferedReader(new InputStreamReader(c.getInputStream()));
                StringBuilder buf=new StringBuilder();
                String line=null;
                while ((line=reader.readLine()) != null) {
                    buf.append(line + "\n");
                }
                return(buf.toString());
            }
            finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
    }
    public void setNewName(View view){
        EditText et_newName = findViewById(R.id.etNewName);
        // The field must hold an integer; the number is sent as COM_SET_NAME and then the keyboard
        // is hidden.
        int numName = Integer.parseInt(String.valueOf(et_newName.getText()));

        sendInDevice(numName,COM_SET_NAME);
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    /**
     * Runs every 100 ms. Each tick moves to the UI thread, applies any pending connect or redraw
     * flags, then draws the phone time and offset, the board time with its traffic-light colour,
     * and the blinking colons.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                public void run() {

                    if(flag_get_on==1){
                        Blue_Conn=true;
                        flag_get_on=0;

                        img_scan.clearAnimation();
                        img_scan.setVisibility(View.GONE);
                        setTitle("" + blue);
                        grup_time.setVisibility(View.VISIBLE);
                       }
                    if(flag_regim_restart==1)
                        {
                            flag_regim_restart=0;
                            set_regim();
                        }

                        dot_timer++;

                        int color = ContextCompat.getColor(context, R.color.red);
                        int flag_color=0;

                        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.S");
                        String  strDate = time.format(Calendar.getInstance().getTime());
                        String s_get_time="";
                        // The offset is shown as mm:ss.tenths with a reversed sign: offset_time
                        // 640 shows " -00:02.5", because 640/256 = 2 and (640%256)*10/256 = 5.
                        long offset=offset_time;
                        if(offset<0) {offset = offset * -1; s_get_time = " +" + offset / 256 / 60 / 10 + offset / 256 / 60 % 10 + ":" + offset / 256 % 60 / 10 + offset / 256 % 60 % 10 + "." + offset % 256 * 10 / 256;}
                        else s_get_time = " -" + offset / 256 / 60 / 10 + offset / 256 / 60 % 10 + ":" + offset / 256 % 60 / 10 + offset / 256 % 60 % 10 + "." + offset % 256 * 10 / 256;

                        hellow.setText(strDate +s_get_time);

                        Calendar c = Calendar.getInstance();

                        long daySeconds = c.get(Calendar.SECOND) + c.get(Calendar.MINUTE) * 60 +c.get(Calendar.HOUR_OF_DAY) * 3600;
                        // Board time is the phone time of day in 1/256 s minus offset_time,
                        // converted back to whole seconds.
                        daySeconds = daySeconds *256 + c.get(Calendar.MILLISECOND) * 256 / 1000;

                        daySeconds =(daySeconds- offset_time)/256;

                        // Colour triggers use the position in the cycle. With interval 15: t1 = -2
                        // turns the digits yellow at 13, t2 = 0 green at 0, and t3 = 1 red at 1.
                        // Between triggers the last colour stays.
                        long tmp_daySecond=daySeconds%interval;

                        if(tmp_daySecond == (interval+t1)%interval) { color = ContextCompat.getColor(context, R.color.yellow); flag_color=1;};
                        if(tmp_daySecond == (interval+t2)%interval) { color = ContextCompat.getColor(context, R.color.green); flag_color=1;};
                        if(tmp_daySecond == (interval+t3)%interval) { color = ContextCompat.getColor(context, R.color.red); flag_color=1;};

                        if(flag_color==1) {
                            sec_txt.setTextColor(color);
                            min_txt.setTextColor(color);
                            ch_txt.setTextColor(color);
                            dot_txt0.setTextColor(color);
                            dot_txt1.setTextColor(color);
                        }

                        if(regim ==1 ||regim == 3) {
                            daySeconds = daySeconds + line*interval+interval;
                            daySeconds = (daySeconds/interval)*interval;
                        }

                        sec_txt.setText("" + daySeconds%60/10 + daySeconds%60%10);
                        // While the mute countdown runs, min_txt keeps the mute label in the mute
                        // colour instead of showing minutes.
                        if(flag_mute_img>0) {
                            flag_mute_img--;

                            min_txt.setTextColor(color_mute);

                        }
                        else min_txt.setText("" + daySeconds/60%60/10 + daySeconds/60%60%10);
                        ch_txt.setText("" + daySeconds/3600/10 + daySeconds/3600%10);
                        // The colons toggle every third tick, about every 300 ms.
                        if(dot_timer>2) {
                            dot_timer = 0;
                            if(dot_txt.equals(" "))dot_txt=":";
                            else dot_txt=" ";
                            dot_txt0.setText(dot_txt);
                            dot_txt1.setText(dot_txt);
                        }

                }
            });
        }
    }
    /**
     * onPostExecute compares the fetched number with this value and shows the update hint when
     * they differ.
     */
    private int versia_prog = 240426;

    int get_version =0;


    /**
     * pass is compared with the digit sequence built by the preset radio buttons. count_perehod
     * counts long presses on the clock.
     */
    private int pass = 23214;
    public int pass_check=0;
    private int count_perehod =0;


    /**
     * Indexed by regim. regininclock holds the clock captions, and its entries 2 and 3 are
     * rewritten whenever number changes. number_name_txt is indexed by number, 0..2.
     */
    private String [] regim_name_txt =
            {"Стартующий","Приглашающий","Стартующий\nс номерами","Приглашающий\n с номерами",  "Секундомер", "Время гонки"};
    private String [] regininclock ={" ","приглаш:", "стартует\nномер 31", "приглаш.\nномер 33", "сек-мер.\n   run", "время\n   гонки"};
    private String [] number_name_txt = {"из протокола", "1 in line", "2 in line"};
}
