/*
 * Sets up the launcher activity under Robolectric while holding AsyncTask work in a paused
 * executor. It then runs that work and idles the main looper, so the screen reflects its results
 * before printing. The print method walks the decor view tree depth first and prints only the
 * visible, non-empty TextViews that have an id.
 */
package com.example.led_tablo_30;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Paths;

/**
 * The start command (see README): launches the activity that the manifest names as the launcher,
 * as Android does, with the update-server stand-in serving stubs/updates, and prints the title and
 * the texts on the screen. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        PausedExecutorService tasks = new PausedExecutorService();
        // From here on, AsyncTasks queue in this executor instead of running, until tasks.runAll()
        // runs them after setup.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        try (UpdateServerStandIn server = new UpdateServerStandIn(Paths.get("stubs/updates"))) {
            Context app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Loads the class named by the launch intent's component, so buildActivity starts the
            // same activity with the same intent that the launcher would use.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            tasks.runAll();
            Thread.sleep(150);
            // Runs the callbacks that finished background work posted to the main thread, so the
            // printed texts include their results.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Title: " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // isShown is false if this view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        // Views without an id are skipped because getResourceEntryName needs a real resource id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getId() != View.NO_ID) {
            String name = view.getResources().getResourceEntryName(view.getId());
            // Newlines become spaces so each view prints on one line.
            System.out.println(name + ": " + ((TextView) view).getText().toString().replace("\n", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
