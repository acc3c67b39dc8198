/*
 * Activity that finds LED tablo devices over Bluetooth and passes the chosen one to MainActivity.
 * onCreate checks a chain of prerequisites: adapter present, nearby-device permission, Bluetooth
 * on, fine and coarse location, and GPS on. For the first one missing it shows instructions and
 * asks the system to resolve it, and a successful answer restarts the activity so the chain runs
 * again from the top. When every check passes, scanBLE_BT starts a one-second countdown and
 * scanLeDevice, which lists bonded devices and then runs a three-second BLE scan whose callback
 * appends new matches. Three index-aligned lists (name, address, flag) are filled by both passes
 * and read by the list click, which sends one combined string to MainActivity.
 */
package com.example.led_tablo_30;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("HandlerLeak")
public class scanBLE extends AppCompatActivity {

    /**
     * Code 1 is shared by both location permission requests and the GPS settings dialog; code 2 is
     * used for the nearby-device permission request.
     */
    protected final static int REQUEST_CHECK_GPS = 1;
    protected final static int REQUEST_CHECK_BLUETOOTH = 2;
    protected final static int REQUEST_CHECK_BLUETOOTH3 = 3;
    /**
     * Whether this screen's scan is running; each instance, including the one started by
     * restart_activity, starts its own.
     */
    private boolean scanning;
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registerForActivityResult requires; onCreate uses it only to ask the user to switch
     * Bluetooth on.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Bluetooth was switched on by the user
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Restarting re-runs every onCreate check, so the next missing
                        // prerequisite is handled or the scan begins.
                        restart_activity();
                    }
                }
            });
    /**
     * Three seconds, matching sec so the on-screen countdown and the scan end at about the same
     * time.
     */
    private final long SCAN_PERIOD = 3*1000;
    private TextView error_scan_txt;
    private Group grup_progress;
    private TextView progress_txt;
    private Button btNewScan;
    /**
     * Null on hardware without Bluetooth, which is the first case onCreate reports.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothLeScanner bluetoothLeScanner;
    private Handler handler = new Handler();
    /**
     * count is the countdown value shown in progress_txt and is reset to sec before each scan and
     * when the countdown finishes.
     */
    private int sec=3, count = sec;
    /**
     * arr_name_bt and arr_name_bt_adr hold the name and address of the same device at the same
     * index.
     */
    private ArrayList<String> arr_name_bt = new ArrayList<>(),
            arr_name_bt_adr = new ArrayList<>();
    private ListView devices_list;
    /**
     * Per-device flag at the same index as the two lists above: 0 for a bonded device, 1 for one
     * found by the BLE scan.
     */
    private ArrayList<Integer> arr_bt_ble = new ArrayList<>();
    private ArrayAdapter<String> mArrayAdapter;
    /**
     * Number of listed devices, also used as the insertion index, which keeps all three lists
     * aligned.
     */
    private int n_device =0;
    private LocationManager locationManager;
    private Timer mTimer;
    private MyTimerTask mMyTimerTask;
    /**
     * Set to this in onCreate and used by the callbacks and anonymous classes that need a Context.
     */
    private Context context;

    @SuppressLint("MissingInflatedId")
    @RequiresApi(api = Build.VERSION_CODES.S)
    @Override
    protected void onCreate(Bundle arg) {
        super.onCreate(arg);
        setContentView(R.layout.activity_scan_ble);
        context=this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


    error_scan_txt=findViewById(R.id.error_search_txt);
    progress_txt = findViewById(R.id.count);
    grup_progress = findViewById(R.id.grup_progress);
    grup_progress.setVisibility(View.GONE);
    btNewScan = findViewById(R.id.scanNEW);
    devices_list = findViewById(R.id.listBLE);

        // Each branch handles only the first missing prerequisite and leaves a message on screen;
        // the scan starts only in the final else, when all checks pass.
        if (bluetoothAdapter == null) {
            error_scan_txt.setVisibility(View.VISIBLE);
            error_scan_txt.setText("устройство не поддерживает блютуз");

        }
        else if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        ActivityCompat.requestPermissions(scanBLE.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, REQUEST_CHECK_BLUETOOTH);
    }
    error_scan_txt.setVisibility(View.VISIBLE);
    error_scan_txt.setText("В параметрах телефона -> Настройки -> Приложения -> LED_Tablo 3.0 -> Разрешения -> (Разрешить)Устройства рядом");
        }

        else if (!bluetoothAdapter.isEnabled()) {
            // The user's answer goes to activityResultLauncher, not to onActivityResult.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activityResultLauncher.launch(enableBtIntent);
            error_scan_txt.setVisibility(View.VISIBLE);
            error_scan_txt.setText("Включите блютуз и перезагрузите приложение");
        }

        else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ){
            error_scan_txt.setVisibility(View.VISIBLE);
            error_scan_txt.setText("В параметрах телефона -> Настройки -> Приложения -> LED_Tablo 3.0 -> Разрешения -> (Разрешить)Местоположение (нужен для BLE)\r\n");
            ActivityCompat.requestPermissions(scanBLE.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CHECK_GPS);

        }
        else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ){
            error_scan_txt.setVisibility(View.VISIBLE);
            error_scan_txt.setText("В параметрах телефона -> Настройки -> Приложения -> LED_Tablo 3.0 -> Разрешения -> (Разрешить)Местоположение (нужен для BLE)\r\n");
            ActivityCompat.requestPermissions(scanBLE.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CHECK_GPS);

        }
        else if (!(locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // This request only describes the settings to check; no location updates are
                    // requested with it.
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setInterval(10000);
                    locationRequest.setFastestInterval(5000);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                    SettingsClient client = LocationServices.getSettingsClient(this);
                    Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
                    // If the settings can be fixed by the user, a system dialog opens and its
                    // result returns to onActivityResult with REQUEST_CHECK_GPS; a
                    // SendIntentException is ignored and the message below stays.
                    task.addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (e instanceof ResolvableApiException) {
                                try {
                                    ResolvableApiException resolvable = (ResolvableApiException) e;
                                    resolvable.startResolutionForResult(scanBLE.this, REQUEST_CHECK_GPS);
                                } catch (IntentSender.SendIntentException sendEx) { }
                            }
                        }
                    });
                    error_scan_txt.setVisibility(View.VISIBLE);
                    error_scan_txt.setText("Включите GPS (нужен для BLE)\r\n");
        }
        else {
            scanBLE_BT();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CHECK_GPS: {
                // Only the first grant result is read; for code 2 that is BLUETOOTH_CONNECT, the
                // first entry in the request. On denial nothing happens and the on-screen
                // instructions remain.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    restart_activity();
                }
            }
            break;

            case REQUEST_CHECK_BLUETOOTH:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    restart_activity();
                }
            break;
        }
    }

    public void scanBLE_BT () {
        error_scan_txt.setVisibility(View.GONE);
        btNewScan.setVisibility(View.GONE);
        // Cancelling any earlier timer keeps two tasks from decrementing count at once.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer();
        grup_progress.setVisibility(View.VISIBLE);
        count = sec;
        mMyTimerTask = new MyTimerTask();
        // First tick is immediate, then one per second: with sec = 3 the text shows 2, 1, 0, and
        // the fourth tick at about 3 s hides the progress group.
        mTimer.schedule(mMyTimerTask, 0, 1000);
        scanLeDevice();
    }

    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            int o=0;
            // The name is read only with BLUETOOTH_SCAN granted or below API 31, which lacks it.
            if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        String str_HEADER ="TABLO-";
            // Concatenation turns a null name into the text "null", which fails the header test
            // below, so o stays 0.
            String str = ""+result.getDevice().getName();
                // Accepts names containing "TABLO-" but not "TABLO-B": "TABLO-012" passes,
                // "TABLO-B01" does not.
                if (str.lastIndexOf(str_HEADER) !=-1 && str.lastIndexOf("TABLO-B")==-1) {
                    o=1;

                    // skip devices already in the list
                    if (result.getDevice().getName() != null && !result.getDevice().getName().equals("null")) {
                        // Addresses are compared against all n_device entries, which include
                        // bonded devices added before the scan, so a bonded tablo seen again over
                        // the air keeps its 0 flag and is not listed twice.
                        int i, ii = n_device;
                        String cur_b;
                        String str_b = result.getDevice().getAddress();
                        for (i = 0; i < ii; i++) {
                            cur_b = arr_name_bt_adr.get(i);
                            if (cur_b.equals(str_b)) {
                                o = 0;
                                break;
                            }
                        }
                    }
                    else {o=0;}
                }
                if (o==1) {
                    // Inserting at n_device in all three lists keeps them aligned for the item
                    // click, which reads them by position.
                    arr_name_bt.add(n_device,result.getDevice().getName());
                    arr_name_bt_adr.add(n_device,result.getDevice().getAddress());
                    arr_bt_ble.add(n_device,1);
                    n_device++;
                }
            }
        }
    };

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    count--;
                    // When count drops below zero it is reset to sec, so the final text shown is
                    // "3" while the group is hidden; the timer cancels itself here.
                    if(count<0) {count=sec; grup_progress.setVisibility(View.GONE); mTimer.cancel();  mTimer=null;}
                    progress_txt.setText(""+count);
                }
            });
        }
    }
    private void scanLeDevice() {
        // Only the name and address lists are replaced; the flag list is written by index, so its
        // first n_device entries always match.
        arr_name_bt = new ArrayList<>();
        arr_name_bt_adr = new ArrayList<>();
        n_device =0;
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // Without the scan permission on API 31 and above, neither the bonded pass nor the scan
        // runs.
        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // получаем список сопряжённых bt устройств
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            String name_device;
            // Если список сопряжённых устройств не пуст
            if (pairedDevices.size() > 0) {
                // проходимся в цикле по этому списку
                for (BluetoothDevice device : pairedDevices) {
                    name_device = device.getName();
                    // The name is checked for null before use, and matches() guarantees three
                    // digits at indices 6 to 8, so the substring and Integer.valueOf below cannot
                    // throw.
                    if (device.getName() != null && name_device.lastIndexOf("TABLO-") != -1 && name_device.lastIndexOf("TABLO-B") == -1
                            && name_device.matches("TABLO-\\d{3}.*")) {
                        // Only names with three digits after the "TABLO-" prefix are read: the
                        // characters at indices 6 to 8. For example, "TABLO-012" gives 12. Only
                        // numbers below 70 are listed from the bonded set.
                        int number_dev = Integer.valueOf(name_device.substring(6, 9));
                        if (number_dev < 70) {
                            Log.w("INDEXXXXXXXXXX",name_device+" "+number_dev);

                            arr_name_bt.add(n_device, name_device);
                            arr_name_bt_adr.add(n_device, device.getAddress());
                            arr_bt_ble.add(n_device, 0);
                            n_device++;
                        }

                    }
                }
            }


        if (!scanning) { // Stops scanning after a pre-defined scan period.
            // Posted before the scan starts; after SCAN_PERIOD it clears the flag, stops the scan
            // and shows either the device list or a "not found" message, then reveals the new-scan
            // button in both cases.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        bluetoothLeScanner.stopScan(leScanCallback);
                        if (n_device > 0) {
                            // The adapter shows only names, while the click uses the position to
                            // read the address and flag from the other lists.
                            mArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, arr_name_bt);
                            devices_list.setAdapter(mArrayAdapter);
                            devices_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, final View itemClicked,
                                                        int position, long id) {
                                    Intent i = new Intent(scanBLE.this, MainActivity.class);
                                    // The extra is the name, a newline, the device address, "#",
                                    // then 0 for bonded or 1 for scanned.
                                    i.putExtra("username", arr_name_bt.get(position) + "\n" + arr_name_bt_adr.get(position) + "#" + arr_bt_ble.get(position));
                                    // Finishing first removes this screen, so going back from
                                    // MainActivity does not return to it.
                                    finish();
                                    startActivity(i);
                                }
                            });
                        } else {
                            error_scan_txt.setVisibility(View.VISIBLE);
                            error_scan_txt.setText("Устройства не найдены");
                        }
                        btNewScan.setVisibility(View.VISIBLE);
                    }
                }
            }, SCAN_PERIOD);
            scanning = true;
            bluetoothLeScanner.startScan(leScanCallback);
        } else {
            // Reached only when a scan is already running; it stops that scan instead of starting
            // a second one.
            scanning = false;
            bluetoothLeScanner.stopScan(leScanCallback);
        }
        }
    }
    /*
    обработчик возврата
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 arrives here only from the GPS settings dialog; the Bluetooth-enable request
        // returns through activityResultLauncher instead.
        switch (requestCode) {
            case REQUEST_CHECK_GPS:
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        Log.w("TEST","__GPS________________________************************************************************************************");
                        restart_activity();
                        break;
                    }
                    default: {

                        break;
                    }
                }
                break;
        }
    }


    /**
     * A new scan restarts the activity rather than calling scanBLE_BT, so all prerequisites are
     * checked again and the lists start empty.
     */
    public void scan_new(View v) {
        restart_activity();
    }

    /**
     * Relaunches with the same intent after finishing, so onCreate's whole check chain runs in a
     * fresh instance.
     */
    private void restart_activity () {
        Intent i = getIntent();
        finish();
        startActivity(i);
    }
}
