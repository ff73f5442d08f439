/*
 * Drives UtransMainActivity through Robolectric and checks its effects via shadows: the permission
 * request at launch, the partial wake lock and location updates set up once permissions are in,
 * their teardown on destroy, and the activity's public calls for restart, toasts, launching apps,
 * coming to the front and a Bluetooth LE beacon. start() gives a launched activity with its
 * started-activity queue emptied, and assertSetUp is the shared check of what a fully permitted
 * activity holds. The restart test swaps in a SecurityManager so that process exit becomes a
 * catchable exception.
 */
package ru.quaralix.utrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.widget.Toast;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtransMainActivityTest {

    /**
     * Order matters: the activity is expected to request exactly these, in this order, and to
     * report the same list as not granted before any answer.
     */
    private static final String[] MANIFEST_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WAKE_LOCK, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.NFC, Manifest.permission.BLUETOOTH_ADVERTISE};

    private static UtransMainActivity start() {
        UtransMainActivity activity = Robolectric.buildActivity(UtransMainActivity.class).setup().get();
        // Drops the permission request, so only what a job starts is left to look at.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        return activity;
    }

    /**
     * Shared check that set-up ran exactly once: a second set-up would leave two location requests
     * per provider and fail the size check.
     */
    private static void assertSetUp(UtransMainActivity activity) {
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("UmarshCard", shadowOf(wakeLock).getTag());
        // WakeLock has no public getter for its level flags, so the private mFlags field is read
        // by reflection.
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(wakeLock, "mFlags"));
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            List<LocationRequest> requests = shadowOf(locationManager).getLocationRequests(provider);
            assertEquals(1, requests.size());
            assertEquals(5000, requests.get(0).getIntervalMillis());
            assertEquals(10f, requests.get(0).getMinUpdateDistanceMeters(), 0f);
        }
    }

    @Test
    public void startAsksForPermissionsThenHoldsWakeLockAndLogsFixes() {
        UtransMainActivity activity = start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(MANIFEST_PERMISSIONS, asked);
        assertEquals(Arrays.asList(MANIFEST_PERMISSIONS), activity.getNotGrantedPermissions(activity.getPackageName()));
        // Nothing may be set up before the permission request is answered.
        assertNull(ShadowPowerManager.getLatestWakeLock());

        shadowOf(activity.getApplication()).grantPermissions(asked);
        // A fresh int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so this
        // reports every permission as granted.
        activity.onRequestPermissionsResult(UtransMainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, asked, new int[asked.length]);
        assertSetUp(activity);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7558);
        fix.setLongitude(37.6173);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Runs the queued listener call on the main looper, which writes the fix to the
        // POSITIONING log.
        shadowOf(Looper.getMainLooper()).idle();
        // Joins every message for the tag into one string, so one assertion can look for all three
        // parts and print them all on failure.
        String logged = ShadowLog.getLogsForTag("POSITIONING").stream()
                .map(l -> l.msg).reduce("", (a, b) -> a + "\n" + b);
        assertTrue(logged, logged.contains("Latitude: 55.7558") && logged.contains("Longitude: 37.6173")
                && logged.contains("My Current City is: null"));
    }

    @Test
    public void startWithAllPermissionsGrantedSetsUpWithoutAsking() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo("ru.quaralix.utrans");
        // Marks every requested permission granted in the package info before launch, so the
        // activity finds them already held and never asks.
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);

        ActivityController<UtransMainActivity> controller = Robolectric.buildActivity(UtransMainActivity.class).setup();
        UtransMainActivity activity = controller.get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.getNotGrantedPermissions(activity.getPackageName()).isEmpty());
        assertSetUp(activity);

        // Tearing the activity down must release the wake lock and remove the GPS location
        // request.
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(activity.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void deniedLocationAsksForNoUpdates() {
        UtransMainActivity activity = start();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        // With every answer denied, no GPS update request may be made.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(UtransMainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, asked, denied);
        assertTrue(shadowOf(activity.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void restartCodeRelaunchesBeforeExitAndOtherCodesOnlyLog() {
        UtransMainActivity activity = start();
        // A code other than the relaunch code starts nothing.
        activity.setRestartCode(42);
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // checkPermission is overridden empty so that installing and removing this manager, and
        // everything else the test does, is allowed; only checkExit throws, turning System.exit
        // into a SecurityException that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // This code is expected to start the relaunch and then call System.exit(0); reaching
            // fail means exit was never called.
            activity.setRestartCode(1916076031);
            fail("the process should exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removes the manager whether or not exit happened, so later tests run without it.
            System.setSecurityManager(null);
        }
        // The relaunch is started before the exit, so its intent is still on the queue after the
        // exception.
        Intent relaunch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(UtransMainActivity.class.getName(), relaunch.getComponent().getClassName());
        // Masks the flags so only NEW_TASK and CLEAR_TASK are checked; other flags may be present
        // too.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, relaunch.getFlags() & flags);
    }

    @Test
    public void showToastFromAnyThread() throws InterruptedException {
        UtransMainActivity activity = start();
        // Calls showToast off the main thread; the toast only shows once the main looper has run
        // what the worker posted.
        Thread worker = new Thread(() -> activity.showToast("long one", true));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("long one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // From the main thread as well; false gives LENGTH_SHORT.
        activity.showToast("short one", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("short one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void startAppLaunchesOtherPackageAndShowMeBringsThisForward() {
        UtransMainActivity activity = start();
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        // Registers a MAIN/LAUNCHER activity for the other package so that a launch intent for it
        // can be resolved.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = activity.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(other);
        shadowOf(pm).addIntentFilterForActivity(other, launcher);

        // An empty package name starts nothing.
        activity.startApp("");
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.startApp("com.example.other");
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());

        // SINGLE_TOP with CLEAR_TOP brings the existing instance of this activity to the front
        // instead of stacking a new one.
        activity.showMe();
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(UtransMainActivity.class.getName(), front.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(flags, front.getFlags() & flags);
    }

    @Test
    public void beaconAdvertisesCashboxIdAndStops() {
        UtransMainActivity activity = start();
        BluetoothLeAdvertiser advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        // A zero id advertises nothing.
        activity.setupBeacon(0);
        assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());

        // 258 is 0x0102, sent as an eight-byte big-endian value under the service-data UUID: six
        // zero bytes, then 1 and 2.
        activity.setupBeacon(258);
        assertEquals(1, shadowOf(advertiser).getAdvertisementRequestCount());
        AdvertiseData data = shadowOf(advertiser).getLastAdvertisingData();
        assertEquals(Arrays.asList(ParcelUuid.fromString("41292dd4-10ac-45b5-b743-0b7cf1b66a02")), data.getServiceUuids());
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 1, 2},
                data.getServiceData().get(ParcelUuid.fromString("00002A25-0000-1000-8000-00805F9B34FB")));

        // Stopping must withdraw the advertisement, bringing the request count back to zero.
        activity.destroyBeacon();
        assertEquals(0, shadowOf(advertiser).getAdvertisementRequestCount());
    }
}
