package com.example.led_tablo_30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.PipedOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BoardLinkTest extends BoardTest {
    @Test
    public void bleBoardBelow80IsReadAndShown() {
        BoardStandIn board = new BoardStandIn("TABLO-075", "AA:BB:CC:DD:EE:01");
        // Each value maps to one checked text: interval 90 gives 01:30, signal 20 gives 00:20,
        // zero 45015 s gives 12:30:15 (12·3600 + 30·60 + 15), and a 2000 ms lag shows as -00:02.0
        // at the end of the status line.
        board.mode = 2; board.interval = 90; board.signal = 20; board.line = 3; board.number = 1; board.mute = 1;
        board.zero = 45015; board.lagMillis = 2000;
        start(board.username(1));
        assertEquals("TABLO-075", activity.getTitle().toString());
        // Once a board is linked, the scan icon is hidden and the time group is shown, the reverse
        // of the screen with no board.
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
        // Reads the light timings and the sound offset from both objects by reflection, so the
        // activity's private copies must equal the board's values after the 16 reads, negative
        // values included.
        for (String t : new String[] {"t1", "t2", "t3", "t4", "tsound"}) {
            Object expected = ReflectionHelpers.getField(board, t);
            assertEquals(expected, ReflectionHelpers.getField(activity, t));
        }
    }

    @Test
    public void classicBoardGetsConnectFrame() throws Exception {
        BoardStandIn board = new BoardStandIn("TABLO-012", "AA:BB:CC:DD:EE:03");
        start(board.username(0));
        // The classic link writes to a socket; readSocket drains what the activity wrote, and the
        // first frame must be the connect frame zy@.
        board.readSocket(ReflectionHelpers.getStaticField(MainActivity.class, "clientSocket"));
        assertEquals("zy@", board.text(0));
        assertEquals("TABLO-012", activity.getTitle().toString());
    }

    @Test
    public void failedClassicWriteIsReported() throws Exception {
        BoardStandIn board = new BoardStandIn("TABLO-012", "AA:BB:CC:DD:EE:09");
        start(board.username(0));
        BluetoothSocket socket = ReflectionHelpers.getStaticField(MainActivity.class, "clientSocket");
        // An unconnected PipedOutputStream throws IOException on write, so the next command fails
        // and must be reported in a toast starting with 1 ERROR.
        shadowOf(socket).setOutputStream(new PipedOutputStream());
        click(R.id.line_plus);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1 ERROR"));
    }

    @Test
    public void droppedBleLinkStopsCommandsAndShowsOff() {
        BoardStandIn board = new BoardStandIn("TABLO-075", "AA:BB:CC:DD:EE:10");
        start(board.username(1));
        // Frame count before the link drops; after the disconnect, a button press must add no
        // frame and the title falls back to OFF.
        int n = board.frames.size();
        shadowOf(shadowOf(board.device).getBluetoothGatts().get(0)).notifyDisconnection(board.device.getAddress());
        click(R.id.line_plus);
        assertEquals(n, board.frames.size());
        assertEquals("OFF", activity.getTitle().toString());
    }

    @Test
    public void outOfRangeModeAndNumberAreLeftUnapplied() {
        BoardStandIn board = new BoardStandIn("TABLO-075", "AA:BB:CC:DD:EE:04");
        // Mode 9 and number 7 are outside the values the screen shows, so both texts keep their
        // defaults instead of taking the value.
        board.mode = 9; board.number = 7;
        start(board.username(1));
        assertEquals("Стартующий", text(R.id.txt_regim));
        assertEquals("из протокола", text(R.id.txt_number));
    }

    @Test
    public void clockShowsTheBoardsTimeInTheLightColours() {
        BoardStandIn board = new BoardStandIn("TABLO-075", "AA:BB:CC:DD:EE:05");
        start(board.username(1));
        int[] seconds = {28, 0, 1};
        int[] colours = {R.color.yellow, R.color.green, R.color.red};
        for (int i = 0; i < 3; i++) {
            // The board runs 125 ms (32/256 s) past whole seconds behind the phone; with the phone
            // 0.15 to 0.4 s into a second, the board is then in that second of its 30 s interval.
            long now = System.currentTimeMillis();
            // Waits until the phone is 150 to 400 ms into a second: floorMod(150 - now, 1000) is
            // the time to the next 150 ms mark, e.g. at 500 ms past a second it sleeps 650 ms.
            if (now % 1000 < 150 || now % 1000 > 400) sleep(Math.floorMod(150 - now, 1000));
            now = System.currentTimeMillis();
            // Sets the lag so the board is seconds[i] into its 30 s interval: 28 must colour the
            // seconds yellow, 0 green and 1 red, and floorMod keeps the lag between 0 and 29999
            // ms.
            board.lagMillis = Math.floorMod(now - now % 1000 + 125 - seconds[i] * 1000, 30_000);
            board.notifyChange();
            tick();
            long shown = board.clock() / 256;
            assertEquals(String.format("%02d", shown % 60), text(R.id.sec_txt));
            assertEquals(String.format("%02d", shown / 3600), text(R.id.ch_txt));
            int colour = ContextCompat.getColor(activity, colours[i]);
            assertEquals(colour, ((TextView) activity.findViewById(R.id.sec_txt)).getCurrentTextColor());
            assertEquals(colour, ((TextView) activity.findViewById(R.id.dot_txt0)).getCurrentTextColor());
        }
        // The hours must be drawn on screen and to the left of the minutes, each measured as the
        // view's left edge plus the centre of its first text line.
        float hours = lineCentre(R.id.ch_txt), minutes = lineCentre(R.id.min_txt);
        assertTrue(hours + " < " + minutes, hours > 0 && hours < minutes);
        java.util.Set<String> colons = new java.util.HashSet<>();
        // Over ten ticks, about 1.1 s, the colon between the digits must show exactly two
        // different texts, which means it blinks.
        for (int i = 0; i < 10; i++, tick()) colons.add(text(R.id.dot_txt0));
        assertEquals(2, colons.size());
    }

    private float lineCentre(int id) {
        TextView view = activity.findViewById(id);
        // Horizontal centre of the view's first text line in its parent's coordinates; it reads
        // getLayout, so the view must already be laid out.
        return view.getLeft() + (view.getLayout().getLineLeft(0) + view.getLayout().getLineRight(0)) / 2;
    }

    @Test
    public void invitingModeShowsTheNextStart() {
        BoardStandIn board = new BoardStandIn("TABLO-075", "AA:BB:CC:DD:EE:06");
        board.mode = 1; board.line = 2; board.interval = 30;
        start(board.username(1));
        // The expected start is computed both before and after the tick, because the tick may
        // cross an interval boundary and either value is then correct.
        long before = nextStart(board);
        tick();
        String shown = text(R.id.ch_txt) + text(R.id.min_txt) + text(R.id.sec_txt);
        long after = nextStart(board);
        assertTrue(shown, shown.equals(hhmmss(before)) || shown.equals(hhmmss(after)));
    }

    private static long nextStart(BoardStandIn board) {
        return (board.clock() / 256 + 2 * 30 + 30) / 30 * 30;
    }

    private static String hhmmss(long s) {
        // Formats seconds of the day as the hours, minutes and seconds texts joined together, e.g.
        // 45015 gives 123015.
        return String.format("%02d%02d%02d", s / 3600, s / 60 % 60, s % 60);
    }

    @Test
    public void scanIconWithoutBoardOpensTheScanScreen() {
        start(null);
        click(R.id.img_scan);
        assertRescan();
    }

    @Test
    public void rescanClosesTheBleLinkFirst() {
        BoardStandIn board = new BoardStandIn("TABLO-075", "AA:BB:CC:DD:EE:07");
        start(board.username(1));
        BluetoothGatt gatt = shadowOf(board.device).getBluetoothGatts().get(0);
        click(R.id.hellow);
        // The GATT captured before the click must be closed by the rescan click on the status
        // line.
        assertTrue(shadowOf(gatt).isClosed());
        assertRescan();
    }

    @Test
    public void rescanClosesTheClassicSocketFirst() {
        BoardStandIn board = new BoardStandIn("TABLO-012", "AA:BB:CC:DD:EE:08");
        start(board.username(0));
        BluetoothSocket socket = ReflectionHelpers.getStaticField(MainActivity.class, "clientSocket");
        // Checked first, so the later false result proves that the rescan click closed the socket.
        assertTrue(socket.isConnected());
        click(R.id.hellow);
        assertFalse(socket.isConnected());
        assertRescan();
    }

    private void assertRescan() {
        // Both rescan paths must start the scan screen and finish the main screen.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(scanBLE.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
