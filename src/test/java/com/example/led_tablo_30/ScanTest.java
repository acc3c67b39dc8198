/*
 * Tests the scan screen scanBLE without the shared BoardTest base. Setup grants the four Bluetooth
 * and location permissions and enables the adapter, and each test takes away what it needs to
 * fail. Boards are fake devices made from a name and an address, either bonded or added as BLE
 * scan results; scanned advances the main looper three seconds so the scan ends, then reads the
 * list. The tests cover the order of the startup checks, which answers restart the screen, the
 * countdown, which found names are listed, and the hand-off to MainActivity.
 */
package com.example.led_tablo_30;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String[] ALL = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private scanBLE activity;

    @Before
    public void readyToScan() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stopCountdown() {
        // Only the most recently launched screen's Timer is reached here; if launch was never
        // called, nothing is cancelled.
        Timer timer = activity == null ? null : ReflectionHelpers.getField(activity, "mTimer");
        if (timer != null) timer.cancel();
    }

    private scanBLE launch() {
        activity = Robolectric.buildActivity(scanBLE.class).setup().get();
        return activity;
    }

    private String message() {
        TextView t = activity.findViewById(R.id.error_search_txt);
        // A hidden message counts as empty, so an empty string means no error is shown.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    private BluetoothDevice board(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void advertise(BluetoothDevice device) {
        // Adds a result with RSSI -60 to the shadow scanner, to be reported once the screen starts
        // a scan.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0L));
    }

    private String[] scanned() {
        // Three seconds of fake main-looper time let the scan finish; a list with no adapter yet
        // counts as empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ListAdapter list = ((ListView) activity.findViewById(R.id.listBLE)).getAdapter();
        String[] names = new String[list == null ? 0 : list.getCount()];
        for (int i = 0; i < names.length; i++) names[i] = (String) list.getItem(i);
        return names;
    }

    /** Whether the screen finished and started itself again; drains what it started. */
    private boolean restarted() {
        boolean again = false;
        // Drains every started intent and returns true only if one targets scanBLE and the screen
        // is finishing.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            again |= next.getComponent() != null && scanBLE.class.getName().equals(next.getComponent().getClassName());
        }
        return again && activity.isFinishing();
    }

    @Test
    public void noAdapterIsReported() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launch();
        assertEquals("устройство не поддерживает блютуз", message());
    }

    @Test
    public void checksRunInOrderAndOnlyTheFirstFailingOneShows() {
        // With only BLUETOOTH_SCAN granted and the adapter off, the adapter message is the one
        // shown, and an OK result to the enable request restarts the screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ALL);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(false);
        launch();
        assertEquals("Включите блютуз и перезагрузите приложение", message());
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(restarted());

        shadowOf(adapter).setEnabled(true);
        // With the adapter on, the next failing check is location: FINE is asked for first under
        // REQUEST_CHECK_GPS, and COARSE only once FINE is granted.
        launch();
        assertTrue(message().startsWith("В параметрах телефона") && message().contains("Местоположение"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(scanBLE.REQUEST_CHECK_GPS, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // With every permission granted but the GPS provider off, the GPS message shows and the
        // progress group stays hidden.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        assertEquals("Включите GPS (нужен для BLE)\r\n", message());
        assertEquals(View.GONE, activity.findViewById(R.id.grup_progress).getVisibility());
    }

    @Test
    public void grantedAnswersRestartTheScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ALL);
        launch();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // A denied first answer leaves the screen as it is even though the second answer is 0
        // (PERMISSION_GRANTED); a granted first answer restarts it.
        activity.onRequestPermissionsResult(scanBLE.REQUEST_CHECK_BLUETOOTH, asked, new int[] {PackageManager.PERMISSION_DENIED, 0});
        assertFalse(restarted());
        activity.onRequestPermissionsResult(scanBLE.REQUEST_CHECK_BLUETOOTH, asked, new int[] {PackageManager.PERMISSION_GRANTED, 0});
        assertTrue(restarted());

        launch();
        activity.onRequestPermissionsResult(scanBLE.REQUEST_CHECK_GPS, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(restarted());

        launch();
        // For the GPS request code, only RESULT_OK restarts the screen.
        activity.onActivityResult(scanBLE.REQUEST_CHECK_GPS, Activity.RESULT_CANCELED, null);
        assertFalse(restarted());
        activity.onActivityResult(scanBLE.REQUEST_CHECK_GPS, Activity.RESULT_OK, null);
        assertTrue(restarted());
    }

    @Test
    public void scanCountsDownAndListsBondedAndAdvertisingBoards() throws Exception {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(board("TABLO-012", "AA:BB:CC:DD:EE:01"))));
        advertise(board("TABLO-081", "AA:BB:CC:DD:EE:02"));
        launch();
        TextView count = activity.findViewById(R.id.count);
        // Polls for up to about a second of real time for the count to reach 2, then cancels the
        // real Timer and runs its task by hand, so each step is counted exactly.
        for (int i = 0; i < 100 && !count.getText().toString().equals("2"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((Timer) ReflectionHelpers.getField(activity, "mTimer")).cancel();
        TimerTask countdown = ReflectionHelpers.getField(activity, "mMyTimerTask");
        StringBuilder shown = new StringBuilder(count.getText());
        for (int i = 0; i < 2; i++) {
            countdown.run();
            shadowOf(Looper.getMainLooper()).idle();
            shown.append(count.getText());
        }
        // Two runs by hand take the count from 2 to 1 to 0; the progress group stays visible until
        // a third run hides it.
        assertEquals("210", shown.toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grup_progress).getVisibility());
        countdown.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.grup_progress).getVisibility());

        // The new-scan button stays hidden while scanning and appears once the list is filled with
        // the bonded TABLO-012 and the advertised TABLO-081.
        assertEquals(View.GONE, activity.findViewById(R.id.scanNEW).getVisibility());
        assertArrayEquals(new String[] {"TABLO-012", "TABLO-081"}, scanned());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanNEW).getVisibility());
        assertEquals("", message());
    }

    @Test
    public void boardsAreFilteredAndListedOnce() {
        BluetoothDevice bonded = board("TABLO-012", "AA:BB:CC:DD:EE:01");
        // The bonded TABLO-012 is also advertised and TABLO-090 is advertised twice, yet each
        // appears once; the bonded-only TABLO-075 and the advertised TABLO-B05 are left out.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bonded, board("TABLO-075", "AA:BB:CC:DD:EE:03"))));
        advertise(bonded);
        advertise(board("TABLO-B05", "AA:BB:CC:DD:EE:04"));
        advertise(board("TABLO-090", "AA:BB:CC:DD:EE:05"));
        advertise(board("TABLO-090", "AA:BB:CC:DD:EE:05"));
        launch();
        assertArrayEquals(new String[] {"TABLO-012", "TABLO-090"}, scanned());
    }

    @Test
    public void api30ScansWithoutTheNearbyDevicesPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        advertise(board("TABLO-081", "AA:BB:CC:DD:EE:01"));
        int sdk = Build.VERSION.SDK_INT;
        // Sets SDK_INT to 30 by reflection, a level that has no nearby-devices permissions;
        // finally restores it, because the static field would otherwise carry into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            launch();
            assertArrayEquals(new String[] {"TABLO-081"}, scanned());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void reopeningDuringAScanScansAgain() {
        advertise(board("TABLO-081", "AA:BB:CC:DD:EE:01"));
        ((Timer) ReflectionHelpers.getField(launch(), "mTimer")).cancel();
        // The first screen's Timer was cancelled above, because this launch replaces activity and
        // the cleanup reaches only the newest screen.
        launch();
        assertArrayEquals(new String[] {"TABLO-081"}, scanned());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanNEW).getVisibility());
    }

    @Test
    public void noBoardFoundIsReported() {
        // A device named Phone is not listed, so the not-found message shows together with the
        // new-scan button.
        advertise(board("Phone", "AA:BB:CC:DD:EE:06"));
        launch();
        assertEquals(0, scanned().length);
        assertEquals("Устройства не найдены", message());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanNEW).getVisibility());
    }

    @Test
    public void pickingABoardStartsTheMainScreen() {
        advertise(board("TABLO-081", "AA:BB:CC:DD:EE:01"));
        launch();
        scanned();
        shadowOf((ListView) activity.findViewById(R.id.listBLE)).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The extra carries the name, a newline, the address and #1; BoardTest.start matches this
        // form against the title.
        assertEquals("TABLO-081\nAA:BB:CC:DD:EE:01#1", next.getStringExtra("username"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newScanRestartsTheScreen() {
        launch();
        scanned();
        // The new-scan button finishes the screen and starts it again.
        activity.findViewById(R.id.scanNEW).performClick();
        assertTrue(restarted());
    }
}
