package com.example.led_tablo_30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ControlsTest extends BoardTest {
    private BoardStandIn board;

    private void connect(String name, int flag) {
        // Takes the address from the name's last two characters, e.g. TABLO-075 gives
        // AA:BB:CC:DD:EE:75, so each board name gets its own device.
        board = new BoardStandIn(name, "AA:BB:CC:DD:EE:" + name.substring(7));
        start(board.username(flag));
    }

    /**
     * Newest frame as text; at least one frame must have arrived, or the index is -1.
     */
    private String last() {
        return board.text(board.frames.size() - 1);
    }

    /** Frames received since frame n. */
    private List<String> since(int n) {
        List<String> texts = new ArrayList<>();
        for (int i = n; i < board.frames.size(); i++) texts.add(board.text(i));
        return texts;
    }

    /** Clears the field and types the keys one at a time at the cursor, as a keyboard does. */
    private void type(int id, String keys) {
        EditText field = activity.findViewById(id);
        field.getText().clear();
        for (char key : keys.toCharArray()) {
            // Inserts at the cursor instead of appending, because the field may insert separators
            // such as colons as the keys arrive; getSelectionEnd is -1 when there is no cursor, so
            // max falls back to the start.
            field.getText().insert(Math.max(field.getSelectionEnd(), 0), String.valueOf(key));
        }
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int colour(int id) {
        return ContextCompat.getColor(activity, id);
    }

    private int background(int id) {
        // Fill colour of the field's GradientDrawable background, used to tell the ok and error
        // colours apart.
        return ((GradientDrawable) activity.findViewById(id).getBackground()).getColor().getDefaultColor();
    }

    private void openLights() {
        // Three long presses on the clock switch the screen from the job group to the light group,
        // as lightPresetsGoOutFiftyMillisecondsApart checks.
        for (int i = 0; i < 3; i++) activity.findViewById(R.id.clock).performLongClick();
    }

    @Test
    public void modeStepsAndTheNextTickShowsItsGroups() {
        connect("TABLO-075", 1);
        // The line group starts hidden and is shown only after the mode step and the tick that
        // follows it.
        assertEquals(View.GONE, visibility(R.id.grup_line));
        click(R.id.right_regim);
        // One step right sends r1@ at once, but the texts and groups change only on the next timer
        // tick.
        assertEquals("r1@", last());
        tick();
        assertEquals("Приглашающий", text(R.id.txt_regim));
        assertEquals("приглаш:", text(R.id.mode_txt));
        assertEquals(View.VISIBLE, visibility(R.id.grup_line));
        assertEquals(View.GONE, visibility(R.id.grup_number));
    }

    @Test
    public void numberModeStepsAndRenamesTheModeText() {
        board = new BoardStandIn("TABLO-075", "AA:BB:CC:DD:EE:75");
        board.mode = 2;
        start(board.username(1));
        // In mode 2, one step right on the number sends k1@ at once and updates both the number
        // text and the mode text without a tick.
        click(R.id.right_number);
        assertEquals("k1@", last());
        assertEquals("1 in line", text(R.id.txt_number));
        assertEquals("стартует\nномер 31", text(R.id.mode_txt));
    }

    @Test
    public void currentTimeSendsTheDayIn256ths() {
        connect("TABLO-075", 1);
        board.lagMillis = 5000;
        long before = board.clock() + 5 * 256;
        click(R.id.current_time);
        assertTrue(last().matches("t\\d+@"));
        long sent = Long.parseLong(last().substring(1, last().length() - 1));
        assertTrue(sent >= before && sent <= before + 256);
        assertTrue(board.lagMillis < 10);
    }

    @Test
    public void muteSwitchSendsAndShowsItsState() {
        connect("TABLO-075", 1);
        TextView minutes = activity.findViewById(R.id.min_txt);
        // Each click flips mute and sends the new state; after a tick the minutes text shows OFF
        // in green after m1@ and ON in red after m0@.
        click(R.id.mute_switch);
        assertEquals("m1@", last());
        tick();
        assertEquals("OFF\nmute", minutes.getText().toString());
        assertEquals(colour(R.color.green), minutes.getCurrentTextColor());
        click(R.id.mute_switch);
        assertEquals("m0@", last());
        tick();
        assertEquals("ON\nmute", minutes.getText().toString());
        assertEquals(colour(R.color.red), minutes.getCurrentTextColor());
        assertEquals(0, board.mute);
    }

    @Test
    public void intervalStepsAndTypes() {
        connect("TABLO-075", 1);
        click(R.id.interval_plus);
        // From 30 s, one plus step gives 35 s; typing 0130 reformats the field to 01:30 and sends
        // 90 s.
        assertEquals("i35@", last());
        assertEquals("00:35", text(R.id.edit_interval));
        type(R.id.edit_interval, "0130");
        assertEquals("01:30", text(R.id.edit_interval));
        assertEquals("i90@", last());
        assertEquals(90, board.interval);
    }

    @Test
    public void signalStepsAndTypes() {
        connect("TABLO-075", 1);
        click(R.id.signal_minus);
        // One minus step sends s5@; typing 0130 then reformats and sends 90 s, the same as the
        // interval field.
        assertEquals("s5@", last());
        assertEquals("00:05", text(R.id.edit_signal));
        type(R.id.edit_signal, "0130");
        assertEquals("01:30", text(R.id.edit_signal));
        assertEquals("s90@", last());
    }

    @Test
    public void lineSteps() {
        connect("TABLO-075", 1);
        click(R.id.line_plus);
        // A line step sends l2@ and updates the line text at once, with no tick needed.
        assertEquals("l2@", last());
        assertEquals("2", text(R.id.txt_line));
    }

    @Test
    public void zeroStepsByTheIntervalAndTypes() {
        connect("TABLO-075", 1);
        click(R.id.zero_plus);
        // The zero time steps by the interval, 30 s here, so one plus click gives c30@; typing
        // 123015 sends 12·3600 + 30·60 + 15 = 45015.
        assertEquals("c30@", last());
        assertEquals("00:00:30", text(R.id.edit_zero));
        type(R.id.edit_zero, "123015");
        assertEquals("12:30:15", text(R.id.edit_zero));
        assertEquals("c45015@", last());
        assertEquals(45015, board.zero);
    }

    @Test
    public void calcZeroCountsBackFromTheStartTime() {
        board = new BoardStandIn("TABLO-075", "AA:BB:CC:DD:EE:75");
        board.mode = 2; board.number = 1;
        start(board.username(1));
        // In number mode 1, number 4 with start 10:00:00 puts the zero 4 × 30 s = 120 s earlier,
        // at 09:58:00, and the start field is marked ok.
        type(R.id.edit_number_zero, "4");
        type(R.id.edit_time_zero, "100000");
        assertEquals("10:00:00", text(R.id.edit_time_zero));
        click(R.id.zero_calc);
        assertEquals("09:58:00", text(R.id.edit_zero));
        assertEquals(colour(R.color.ok_edittext), background(R.id.edit_time_zero));
        // After a step to number mode 2, number 7 leaves the zero unchanged, while number 2 puts
        // it 30 s before the start, at 09:59:30.
        click(R.id.right_number);
        type(R.id.edit_number_zero, "7");
        click(R.id.zero_calc);
        assertEquals("09:58:00", text(R.id.edit_zero));
        type(R.id.edit_number_zero, "2");
        click(R.id.zero_calc);
        assertEquals("09:59:30", text(R.id.edit_zero));
    }

    @Test
    public void calcZeroMarksAMissingFieldAndModeZeroDoesNothing() {
        board = new BoardStandIn("TABLO-075", "AA:BB:CC:DD:EE:75");
        board.mode = 2; board.number = 1;
        start(board.username(1));
        // A four-digit start time is incomplete and the number is empty; the number field is
        // checked first, so it takes the error colour and the focus.
        type(R.id.edit_time_zero, "1000");
        click(R.id.zero_calc);
        assertEquals(colour(R.color.error_edittext), background(R.id.edit_number_zero));
        assertTrue(activity.findViewById(R.id.edit_number_zero).isFocused());
        type(R.id.edit_number_zero, "4");
        // With the number filled in, the check moves on: the number field turns ok, the incomplete
        // time field takes the error colour and the focus, and the zero stays 00:00:00.
        click(R.id.zero_calc);
        assertEquals(colour(R.color.ok_edittext), background(R.id.edit_number_zero));
        assertEquals(colour(R.color.error_edittext), background(R.id.edit_time_zero));
        assertTrue(activity.findViewById(R.id.edit_time_zero).isFocused());
        assertEquals("00:00:00", text(R.id.edit_zero));

        // In number mode 0, even a complete start time leaves the zero untouched, so the
        // calculator does nothing in this mode.
        click(R.id.left_number);
        type(R.id.edit_time_zero, "100000");
        click(R.id.zero_calc);
        assertEquals("00:00:00", text(R.id.edit_zero));
    }

    @Test
    public void stopwatchButtonsAndItsMode() {
        board = new BoardStandIn("TABLO-075", "AA:BB:CC:DD:EE:75");
        // Mode 4 shows the stopwatch group; play, stop and clear must send w1@, w2@ and w0@ in
        // that order.
        board.mode = 4;
        start(board.username(1));
        assertEquals(View.VISIBLE, visibility(R.id.grup_timer));
        int n = board.frames.size();
        click(R.id.timer_play);
        click(R.id.timer_stop);
        click(R.id.timer_clear);
        assertEquals(List.of("w1@", "w2@", "w0@"), since(n));
    }

    @Test
    public void lightPresetsGoOutFiftyMillisecondsApart() {
        connect("TABLO-075", 1);
        openLights();
        assertEquals(View.GONE, visibility(R.id.Group_Job));
        assertEquals(View.VISIBLE, visibility(R.id.Group_Svet));
        activity.findViewById(R.id.svetofor1).performClick();
        int n = board.frames.size();
        click(R.id.set_svetofor);
        // Advances the main looper by 200 ms of fake time, enough for four 50 ms gaps after the
        // first frame, so all five preset frames arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = n + 1; i < n + 5; i++) assertTrue(board.arrivals.get(i) - board.arrivals.get(i - 1) >= 50);
        // Preset 1 sends the four light times and the sound offset, -3, -3, 3, 3 and -5, and the
        // screen then returns from the light group to the job group.
        assertEquals(List.of("a-3@", "b-3@", "v3@", "g3@", "d-5@"), since(n));
        assertEquals(View.VISIBLE, visibility(R.id.Group_Job));
        assertEquals(View.GONE, visibility(R.id.Group_Svet));
    }

    @Test
    public void lightSequenceOpensTheBoardNumber() {
        connect("TABLO-075", 1);
        openLights();
        // Lights 1, 2, 1 and 0 pressed in turn keep the naming group hidden; only the fifth press,
        // light 3, completes the sequence and opens it.
        for (int id : new int[] {R.id.svetofor1, R.id.svetofor2, R.id.svetofor1, R.id.svetofor0}) {
            activity.findViewById(id).performClick();
            assertEquals(View.GONE, visibility(R.id.grup_Name));
        }
        activity.findViewById(R.id.svetofor3).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.grup_Name));
        type(R.id.etNewName, "7");
        click(R.id.bt_setname);
        byte[] written = shadowOf(board.device).getBluetoothGatts().get(0)
                .getService(BoardStandIn.SERVICE).getCharacteristic(BoardStandIn.WRITE).getValue();
        assertEquals("n007@", new String(written, StandardCharsets.US_ASCII));
        assertEquals("n007@", last());
    }

    @Test
    public void steppersKeepTheirBoundsAndWrap() {
        board = new BoardStandIn("TABLO-075", "AA:BB:CC:DD:EE:75");
        // Starts interval, signal and line at their lower bounds, so each minus step below tests
        // the floor.
        board.interval = 5; board.signal = 0; board.line = 0;
        start(board.username(1));
        int n = board.frames.size();
        for (int id : new int[] {R.id.interval_minus, R.id.signal_minus, R.id.line_minus, R.id.left_regim, R.id.right_regim,
                R.id.left_number, R.id.right_number, R.id.zero_minus, R.id.zero_plus}) {
            click(id);
        }
        // A minus step at a lower bound resends the bound (i5, s0, l0); mode wraps left to 5 and
        // right back to 0, number to 2 and back to 0; zero steps by the 5 s interval, so 0 minus 5
        // wraps to 86395 (86400 - 5) and plus 5 wraps back to 0.
        assertEquals(List.of("i5@", "s0@", "l0@", "r5@", "r0@", "k2@", "k0@", "c86395@", "c0@"), since(n));
        // Six line steps up from 0 stop at 5.
        for (int i = 0; i < 6; i++) click(R.id.line_plus);
        assertEquals("l5@", last());
        // The typed 6000 is clamped to 60:00, so a plus step after it stays at the 3600 s ceiling;
        // the signal field behaves the same.
        type(R.id.edit_interval, "6000");
        click(R.id.interval_plus);
        assertEquals("i3600@", last());
        type(R.id.edit_signal, "6000");
        click(R.id.signal_plus);
        assertEquals("s3600@", last());
    }

    @Test
    public void typedFieldsAreClamped() {
        connect("TABLO-075", 1);
        int n = board.frames.size();
        // Typed values outside the range are clamped before they are sent: 3 s rises to 5 s, 99:99
        // falls to 3600 s, and 25:00:00 is past the end of the day and becomes 0.
        type(R.id.edit_interval, "0003");
        assertEquals("00:05", text(R.id.edit_interval));
        type(R.id.edit_interval, "9999");
        assertEquals("60:00", text(R.id.edit_interval));
        type(R.id.edit_signal, "9999");
        assertEquals("60:00", text(R.id.edit_signal));
        type(R.id.edit_zero, "250000");
        assertEquals("00:00:00", text(R.id.edit_zero));
        // 123 is an incomplete mm:ss, shown as 12:3 and not sent, so exactly four frames follow n.
        type(R.id.edit_signal, "123");
        assertEquals("12:3", text(R.id.edit_signal));
        assertEquals(List.of("i5@", "i3600@", "s3600@", "c0@"), since(n));
    }

    @Test
    public void boardsBelow70GetInvertedMuteAndClockDigits() throws Exception {
        // TABLO-012 uses the classic socket; its frames are read back only when readSocket drains
        // them, after both clicks.
        connect("TABLO-012", 0);
        click(R.id.mute_switch);
        click(R.id.current_time);
        board.readSocket(ReflectionHelpers.getStaticField(MainActivity.class, "clientSocket"));
        assertEquals(List.of("zy@", "m0@"), since(0).subList(0, 2));
        String time = board.text(2);
        assertTrue(time, time.matches("t\\d{9}@"));
        assertTrue(Math.abs(board.lagMillis) < 1000);
    }

    @Test
    public void boardsFrom80GetFourByteFramesWithOffsetLights() {
        connect("TABLO-081", 1);
        int n = board.frames.size();
        click(R.id.right_regim);
        // For boards from 80, a mode step is one four-byte frame, read back as command 10 with
        // value 1.
        assertArrayEquals(new int[] {10, 1}, board.command(n));
        assertEquals(4, board.frames.get(n).length);
        openLights();
        activity.findViewById(R.id.svetofor0).performClick();
        click(R.id.set_svetofor);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        int[][] expected = {{91, 14398}, {92, 14400}, {93, 14401}, {94, 14401}, {95, 14398}};
        for (int i = 0; i < 5; i++) assertArrayEquals(expected[i], board.command(n + 1 + i));
        assertEquals(-2, board.t1);
        click(R.id.mute_switch);
        // The mute switch uses command 40, and its first click sends 1 on this board.
        assertArrayEquals(new int[] {40, 1}, board.command(n + 6));
    }

    @Test
    public void nothingIsSentWithoutABoard() {
        // With no board, the line text still reads 2 after the plus click and the title stays OFF.
        start(null);
        click(R.id.line_plus);
        click(R.id.mute_switch);
        click(R.id.current_time);
        assertEquals("2", text(R.id.txt_line));
        assertEquals("OFF", activity.getTitle().toString());
    }
}
