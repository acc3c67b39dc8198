/*
 * Covers the screens with no board linked: MainActivity started without a username extra,
 * MainActivity after it is destroyed, and the scan screen when BoardTest's setup grants no
 * permissions. The tests check only visible results: the title, group visibility, layout order,
 * the status text over time and the permission request.
 */
package com.example.led_tablo_30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class LaunchTest extends BoardTest {
    @Test
    public void mainScreenWithoutBoard() {
        start(null);
        assertEquals("OFF", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_scan).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.grup_time).getVisibility());
        // The mode row must start below the scan icon, so the two do not overlap.
        assertTrue(activity.findViewById(R.id.left_regim).getTop() >= activity.findViewById(R.id.img_scan).getBottom());
    }

    @Test
    public void leavingTheMainScreenStopsItsClock() {
        // Built directly instead of through start; activity is still set so that BoardTest's
        // cleanup cancels the timer.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        screen.destroy();
        tick();
        // Once the screen is destroyed, its status text must not change across two ticks, which
        // shows the timer stopped.
        String shown = text(R.id.hellow);
        tick();
        assertEquals(shown, text(R.id.hellow));
    }

    @Test
    public void scanScreenWithNothingGrantedAsksForNearbyDevices() {
        scanBLE scan = Robolectric.buildActivity(scanBLE.class).setup().get();
        TextView message = scan.findViewById(R.id.error_search_txt);
        assertTrue(message.getText().toString().endsWith("(Разрешить)Устройства рядом"));
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(scanBLE.REQUEST_CHECK_BLUETOOTH, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                asked.requestedPermissions);
    }
}
