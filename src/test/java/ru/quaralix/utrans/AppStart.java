package ru.quaralix.utrans;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does, with Robolectric as Android: launches UtransMainActivity, grants
 * every permission it asks for, then gives the GPS provider the fixes of -Dfixes ("lat,lon lat,lon").
 * Not a test: it asserts nothing, and the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        UtransMainActivity activity = Robolectric.buildActivity(UtransMainActivity.class)
                .create().start().resume().get();

        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(UtransMainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, asked, results);

        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        for (String fix : System.getProperty("fixes", "").trim().split("\\s+")) {
            if (fix.isEmpty()) continue;
            String[] latLon = fix.split(",");
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(latLon[0]));
            location.setLongitude(Double.parseDouble(latLon[1]));
            // The listener's 5 s minimum interval is measured between the fixes' own times.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            // Past the listener's 5 s minimum interval, so the next fix is delivered too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
    }
}
