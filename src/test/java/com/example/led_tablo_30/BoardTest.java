package com.example.led_tablo_30;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;

/** Starts MainActivity as the scan screen does, with a board stand-in, and stops its Timer after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class BoardTest {
    protected PausedExecutorService tasks;
    protected MainActivity activity;

    @Before
    public void setUpHost() {
        tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void stopTimer() {
        if (activity != null) ((Timer) ReflectionHelpers.getField(activity, "mTimer")).cancel();
        tasks.shutdownNow();
    }

    protected MainActivity start(String username) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (username != null) intent.putExtra("username", username);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        tick();
        // A classic board connects on a thread of its own: wait until the title names the board.
        for (int i = 0; i < 20 && username != null && !username.startsWith(activity.getTitle() + "\n"); i++) tick();
        return activity;
    }

    /** Lets one run of MainActivity's 100 ms Timer reach the main looper. */
    protected void tick() {
        sleep(110);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
