package com.example.led_tablo_30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;
import android.view.View;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class BoardLinkTest extends BoardTest {
    @Test
    public void bleBoardBelow80IsReadAndShown() {
        BoardStandIn board = new BoardStandIn("TABLO-075", "AA:BB:CC:DD:EE:01");
        board.mode = 2; board.interval = 90; board.signal = 20; board.line = 3; board.number = 1; board.mute = 1;
        board.zero = 45015; board.lagMillis = 2000;
        start(board.username(1));
        assertEquals("TABLO-075", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.img_scan).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grup_time).getVisibility());
        assertEquals("Стартующий\nс номерами", text(R.id.txt_regim));
        assertEquals("01:30", text(R.id.edit_interval));
        assertEquals("00:20", text(R.id.edit_signal));
        assertEquals("3", text(R.id.txt_line));
        assertEquals("1 in line", text(R.id.txt_number));
        assertEquals("12:30:15", text(R.id.edit_zero));
        assertTrue(text(R.id.hellow).endsWith(" -00:02.0"));
    }

    @Test
    public void bleBoardFrom80StepsThroughEveryField() {
        BoardStandIn board = new BoardStandIn("TABLO-081", "AA:BB:CC:DD:EE:02");
        board.mode = 3; board.interval = 60; board.t1 = -3; board.t2 = -3; board.t3 = 3; board.t4 = 3; board.tsound = -5;
        start(board.username(1));
        assertEquals(16, board.frames.size());
        for (int n = 1; n <= 16; n++) assertArrayEquals(new int[] {127, n}, board.command(n - 1));
        assertEquals("TABLO-081", activity.getTitle().toString());
        assertEquals("Приглашающий\n с номерами", text(R.id.txt_regim));
        assertEquals("01:00", text(R.id.edit_interval));
        for (String t : new String[] {"t1", "t2", "t3", "t4", "tsound"}) {
            Object expected = ReflectionHelpers.getField(board, t);
            assertEquals(expected, ReflectionHelpers.getField(activity, t));
        }
    }

    @Test
    public void classicBoardGetsConnectFrame() throws Exception {
        BoardStandIn board = new BoardStandIn("TABLO-012", "AA:BB:CC:DD:EE:03");
        start(board.username(0));
        board.readSocket(ReflectionHelpers.getStaticField(MainActivity.class, "clientSocket"));
        assertEquals("zy@", board.text(0));
        assertEquals("TABLO-012", activity.getTitle().toString());
    }
}
