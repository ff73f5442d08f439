/*
 * Exercises AndroidApiHelper inside a Robolectric-started UtransMainActivity, checking each call
 * against what Robolectric's shadows record: system properties, started and broadcast intents,
 * sticky battery broadcasts, audio volumes, media players and wake locks. Each test gets a fresh
 * activity and helper from startApp, and started() pops the activities the helper launched, newest
 * first. Some checks depend on the build environment: apkFileFacts reads target/utrans.apk, and
 * the barcode test renders real QR and Code 128 images with ZXing and the desktop ImageIO encoder.
 */
package ru.quaralix.utrans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

/** The helper as the native side makes it: with the started activity as its Context. */
@RunWith(RobolectricTestRunner.class)
public class AndroidApiHelperTest {

    private UtransMainActivity activity;
    private AndroidApiHelper helper;

    @Before
    public void startApp() {
        // setup() runs the activity's whole launch lifecycle, so the helper is built on an
        // activity that has already run its start-up code, including its permission request.
        activity = Robolectric.buildActivity(UtransMainActivity.class).setup().get();
        // Without this, the permission request the activity starts at launch would share the queue
        // that started() reads.
        shadowOf(activity.getApplication()).clearNextStartedActivities();
        helper = new AndroidApiHelper(activity);
    }

    /**
     * Takes the most recent started activity off the application's queue, so callers must pop in
     * the reverse order of the helper calls.
     */
    private Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void deviceIdentity() {
        // A property that is not set gives the supplied default.
        assertEquals("fallback", AndroidApiHelper.getProperties("no.such.property", "fallback"));
        // With both serial properties set, ro.serialno is expected to win; clearing it to "" makes
        // getDsn fall through to sys.serialnumber.
        ShadowSystemProperties.override("ro.serialno", "SN-1");
        ShadowSystemProperties.override("sys.serialnumber", "SN-4");
        assertEquals("SN-1", helper.getDsn());
        ShadowSystemProperties.override("ro.serialno", "");
        assertEquals("SN-4", helper.getDsn());

        // With both properties empty and the Build serial reported as "unknown", the secure
        // ANDROID_ID setting is expected to be the next source.
        ShadowSystemProperties.override("sys.serialnumber", "");
        ShadowBuild.setSerial("unknown");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", helper.getDsn());

        // READ_PHONE_STATE is granted before the IMEI is asked for; only slot 1 is given one, so
        // slot 0 is expected to give "" rather than null.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setImei(1, "356938035643809");
        assertEquals("356938035643809", helper.getIMEIForSlot(1));
        assertEquals("", helper.getIMEIForSlot(0));
    }

    @Test
    public void ownPackageFacts() {
        assertEquals("ru.quaralix.utrans", helper.packageName());
        assertEquals("1.0", helper.versionName());
        assertEquals(1, helper.versionCode());
        // packagePath is only checked to name an existing file.
        assertTrue(new File(helper.packagePath()).isFile());
    }

    @Test
    public void apkFileFacts() throws Exception {
        // Needs the app's APK built at target/utrans.apk before the run; the helper reads the
        // manifest facts from it by path.
        String apk = new File("target/utrans.apk").getAbsolutePath();
        assertEquals("ru.quaralix.utrans", helper.filePackageName(apk));
        assertEquals("1.0", helper.fileVersionName(apk));
        assertEquals(1, helper.fileVersionCode(apk));

        // A file with the .apk suffix but no archive inside: each name lookup gives "" and the
        // version code gives -1, so callers can tell a failed parse from a real version.
        File notApk = File.createTempFile("not", ".apk");
        Files.write(notApk.toPath(), "plain text".getBytes());
        assertEquals("", helper.filePackageName(notApk.getPath()));
        assertEquals("", helper.fileVersionName(notApk.getPath()));
        assertEquals(-1, helper.fileVersionCode(notApk.getPath()));
    }

    @Test
    public void installAndUninstallStartTheirScreens() {
        assertTrue(helper.installPackage("/sdcard/update.apk"));
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/update.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The whole flag word is compared, so the install intent must carry NEW_TASK and no other
        // flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());

        assertTrue(helper.uninstallPackage("com.example.old"));
        Intent uninstall = started();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.old"), uninstall.getData());
    }

    @Test
    public void systemScreens() {
        // Six screens are opened in a row; the checks below pop them newest first, from mobile
        // data back to the first date screen.
        helper.showDateTimeSettings();
        helper.showDateTimeConfig();
        helper.showWifiConfig();
        helper.showGsmConfig();
        helper.goToDesktop();
        helper.showMobileDataConfig();

        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", started().getComponent().getClassName());
        Intent home = started();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // In pop order these are showGsmConfig, showWifiConfig, showDateTimeConfig and
        // showDateTimeSettings; the last two are expected to open the same date settings screen.
        String[] actions = {Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_DATE_SETTINGS, Settings.ACTION_DATE_SETTINGS};
        for (String action : actions) {
            Intent screen = started();
            assertEquals(action, screen.getAction());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, screen.getFlags());
        }
    }

    @Test
    public void batteryLevelInPercent() {
        // A sticky broadcast stays available as the current battery state after it is sent; level
        // 45 of scale 50 gives 45 * 100 / 50 = 90 percent.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(90f, helper.getAccumLevel(), 0.001f);
        // With no level extra at all, scale 50 is expected to give 50 percent, so the default the
        // helper uses for a missing level must keep that result.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(50f, helper.getAccumLevel(), 0.001f);
    }

    @Test
    public void networkInterfaceAndStorage() throws Exception {
        // An empty name is accepted, as the host running the test may have no suitable interface;
        // otherwise the named interface must be up and neither loopback nor point-to-point.
        String name = helper.currentNetworkInterfaceName();
        if (!name.isEmpty()) {
            NetworkInterface intf = NetworkInterface.getByName(name);
            assertTrue(intf.isUp() && !intf.isLoopback() && !intf.isPointToPoint());
        }

        // Builds the expected string: every external files directory, each prefixed with ":::", so
        // one directory /x gives ":::/x" and two give ":::/x:::/y".
        StringBuilder folders = new StringBuilder();
        for (File dir : activity.getExternalFilesDirs(null)) folders.append(":::").append(dir.getAbsolutePath());
        assertTrue(folders.length() > 0);
        assertEquals(folders.toString(), helper.sdcardStorage());
    }

    /**
     * Renders a ZXing matrix as PNG bytes, set modules black on white, the raw form scanBarcode
     * takes.
     */
    private static byte[] png(BitMatrix matrix) throws Exception {
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    @Test
    public void scanBarcodeReadsQrAndLinearCodes() throws Exception {
        MultiFormatWriter writer = new MultiFormatWriter();
        // Both a 2D QR code and a linear Code 128 must decode to their text; bytes that hold no
        // image give "" rather than an exception.
        assertEquals("ticket:42", helper.scanBarcode(png(writer.encode("ticket:42", BarcodeFormat.QR_CODE, 200, 200))));
        assertEquals("UTRANS-128", helper.scanBarcode(png(writer.encode("UTRANS-128", BarcodeFormat.CODE_128, 300, 80))));
        assertEquals("", helper.scanBarcode("no image".getBytes()));
    }

    @Test
    public void soundAtMaximumVolumeAndPlayback() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        int[] streams = {AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_ALARM,
                AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION};
        // Every stream starts at zero, so reaching the maximum afterwards can only come from
        // initSound.
        for (int stream : streams) audio.setStreamVolume(stream, 0, 0);
        AndroidApiHelper.initSound(activity);
        for (int stream : streams) assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));

        String sound = "beep.wav";
        // Registers half a second of media for the asset URI that sound() is expected to build
        // from "beep.wav"; ShadowMediaPlayer needs media it knows before a player can prepare and
        // play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse("file:///android_asset/beep.wav")),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the test can check that sound() made exactly one
        // and started it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AndroidApiHelper.sound(activity, sound);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void aboutIsBroadcastToLauncher() {
        assertTrue(helper.sendAboutToLouncher("CB-0001", "Model X", 7));
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, since the list may also hold broadcasts sent
        // before this call.
        Intent about = sent.get(sent.size() - 1);
        assertEquals("org.ru.quaralix.QUARALIX_PACKAGE_INFO", about.getAction());
        assertEquals("CB-0001", about.getStringExtra("cashboxSerial"));
        assertEquals(7, about.getIntExtra("cashboxModel", -1));
        assertEquals("Model X", about.getStringExtra("cashboxModelName"));
        assertEquals("ru.quaralix.utrans", about.getStringExtra("package"));
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in packages that were
        // never started or were force-stopped.
        assertTrue((about.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
    }

    @Test
    public void turnOnScreenHoldsWakeLockThatEnds() {
        helper.turnOnScreen();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // The lock must end by itself within six seconds of the clock moving on, with no release
        // call from the test.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void terminalHooksKeepTheirBodies() {
        helper.initApp(activity.getFilesDir().getPath());
        // apdu is expected to answer this two-byte command with one zero byte; initApp and
        // releaseApp only have to return without throwing.
        assertArrayEquals(new byte[1], helper.apdu(new byte[] {0x00, (byte) 0xA4}));
        helper.releaseApp();
    }
}
