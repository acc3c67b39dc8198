package com.example.led_tablo_30;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void mainWithoutBoard() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("OFF", a.getTitle().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.img_scan).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.grup_time).getVisibility());
    }

    @Test
    public void scanWithNothingGranted() {
        scanBLE a = Robolectric.buildActivity(scanBLE.class).setup().get();
        TextView t = a.findViewById(R.id.error_search_txt);
        System.out.println(t.getText());
    }
}
