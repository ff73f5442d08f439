/*
 * Qt-based main activity that, when created, either asks for the manifest permissions not yet
 * granted or, if all are held, takes a partial wake lock and subscribes a MyLocationListener to
 * GPS and network location updates. When a request is made, onRequestPermissionsResult performs
 * the same setup. Public methods that take no activity argument (toasts, launching another
 * package, bringing itself forward, restarting, the BLE beacon) act through the static smInstance
 * set in the constructor or through this instance. Beacon state is held in the advertiser and
 * advertiseCallback fields, so destroyBeacon stops what the latest setupBeacon started. onDestroy
 * releases the wake lock and the location listener set up on the permission path.
 */
package ru.quaralix.utrans;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

public class UtransMainActivity extends QtActivity  {

    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult does
     * not compare against it.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * Every new instance overwrites the static smInstance, so showToast and setRestartCode work
     * through the most recently constructed activity.
     */
    public UtransMainActivity() {
        smInstance = this;
    }

    /**
     * Acts only when code equals the single fixed value below; any other code is just logged. On a
     * match it starts this activity in a fresh task, clearing the current one, and then ends the
     * whole process with System.exit(0), so nothing after the call runs.
     */
    public void setRestartCode(int code) {
        Log.d("UTRANS", " ___ " + code);
        if (code == 1916076031) {
            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, which is added
            // on the next line together with CLEAR_TASK.
            Intent in = new Intent(smInstance.getApplicationContext(), UtransMainActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(in);
            System.exit(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("UTRANS", "onCreate");
        // The boolean result is ignored; if a request was sent, setup continues in
        // onRequestPermissionsResult.
        checkAndRequestPermissions();
    }

    @Override
    public void onDestroy()  {
        super.onDestroy();
        // Releases what the permission setup started, so a recreated activity holds only its own.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (locationListener != null)
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CASHBOXJ", "onResume");
    }

    /**
     * Tests the GRANTED bit of each requestedPermissionsFlags entry and collects the permission at
     * the same index of requestedPermissions. Any exception, such as an unknown package name, is
     * swallowed and the list gathered so far is returned, which may be empty.
     */
    List<String> getNotGrantedPermissions(String packageName) {
        List<String> permList = new ArrayList<String>();
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            for (int i = 0; i < pi.requestedPermissions.length; i++)
                if((pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0) {
                    permList.add(pi.requestedPermissions[i]);
                    Log.d("CB.NOT_GRANTED", pi.requestedPermissions[i]);
                }
        } catch (Exception e) {}
        return permList;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Posts to the UI thread so callers on other threads, such as the Qt side, can use it; the
     * toast is bound to smInstance, not to this.
     */
    public void showToast(final String txt, final boolean isLong) {
        smInstance.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(smInstance, txt, isLong? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Null or empty names do nothing; any exception from looking up the launch intent or starting
     * it is swallowed, so a missing package fails silently.
     */
    public void startApp(String packageName) {
        if (packageName != null && !packageName.isEmpty())
            try {
                UtransMainActivity.this.startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
            } catch (Exception e) {
            }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing instance of this activity to the front,
     * dropping activities above it, and delivers the intent to onNewIntent instead of creating
     * another instance.
     */
    public void showMe() {
        Intent in = new Intent(UtransMainActivity.this, UtransMainActivity.class);
        in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(in);
    }

    /**
     * Returns false and leaves setup to onRequestPermissionsResult when any permission is missing;
     * otherwise it does the wake lock and location setup itself and returns true.
     */
    private boolean checkAndRequestPermissions() {
        List<String> permissionsNeeded = getNotGrantedPermissions(getPackageName());
        if(!permissionsNeeded.isEmpty()){
            ActivityCompat.requestPermissions(UtransMainActivity.this,
                permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(powerManager == null) {
            Log.e("ddd","POWER_MANAGER_IS_NULL");
        } else {
            // A partial wake lock keeps the CPU running with the screen off. acquire() with no
            // timeout holds it until onDestroy releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"UmarshCard");
            if(wakeLock == null) {
                Log.e("ddd","WAKE_LOCK_IS_NULL");
            } else {
                wakeLock.acquire();
            }
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener(this);
        // Both providers feed the same listener, each at most once per 5000 ms and only after a
        // move of at least 10 metres.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 1000, 10, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5 * 1000, 10, locationListener);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Repeats the setup from checkAndRequestPermissions without looking at requestCode or
        // grantResults; location updates are asked for only once location is granted.
        Log.d("UTRANS", "Permission callback called-------");
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(powerManager == null) {
            Log.e("ddd","POWER_MANAGER_IS_NULL");
        } else {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"UmarshCard");
            if(wakeLock == null) {
                Log.e("ddd","WAKE_LOCK_IS_NULL");
            } else {
                wakeLock.acquire();
            }
        }

        // Without coarse location the method stops here, after the wake lock but before any
        // location updates are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener(this);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 1000, 10, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5 * 1000, 10, locationListener);
    }

    /**
     * Non-positive ids do nothing. The advertisement is non-connectable, low-latency, high power
     * and has timeout 0, so it runs until stopped. The payload carries a fixed service UUID plus
     * service data holding the id as 8 big-endian bytes, ByteBuffer's default order; for example
     * id 5 becomes 00 00 00 00 00 00 00 05. Any exception, including a device with no Bluetooth
     * adapter, is caught and printed.
     */
    public void setupBeacon(long cashboxId) {
        if (cashboxId <= 0) return;
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!bluetoothAdapter.isMultipleAdvertisementSupported()) {
                Log.e("UTRANS", "BLE Advertising is not supported");
                return;
            }
            // Each call replaces advertiser, and advertiseCallback a few lines below, so
            // destroyBeacon can stop only the most recent advertisement.
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(0)
                .build();

            ParcelUuid serviceUuid = ParcelUuid.fromString("41292dd4-10ac-45b5-b743-0b7cf1b66a02");
            ParcelUuid serviceDataUuid = ParcelUuid.fromString("00002A25-0000-1000-8000-00805F9B34FB");

            byte[] cashboxIdBytes = ByteBuffer.allocate(8).putLong(cashboxId).array();

            advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settings) {
                    Log.w("UTRANS", "Beacon started");
                }

                @Override
                public void onStartFailure(int errorCode) {
                    Log.e("UTRANS", "Error: " + errorCode);
                }
            };

            AdvertiseData data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(serviceUuid)
                .addServiceData(serviceDataUuid, cashboxIdBytes)
                .build();

            advertiser.startAdvertising(settings, data, advertiseCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stopAdvertising needs the same callback object that was given to startAdvertising; before
     * setupBeacon has stored both fields, this does nothing.
     */
    public void destroyBeacon() {
        try {
            if(advertiser != null && advertiseCallback != null) {
                advertiser.stopAdvertising(advertiseCallback);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private PowerManager.WakeLock wakeLock;
    private MyLocationListener locationListener;
    private AdvertiseCallback advertiseCallback;
    private BluetoothLeAdvertiser advertiser;
    private static UtransMainActivity smInstance;
}
