/*
 * Wraps Android platform calls behind plain methods that return strings, numbers or booleans and
 * mostly swallow failures. Results include a device serial, app and APK metadata, an IMEI, battery
 * percentage, network interface name, storage paths and barcode text. Other methods only fire
 * intents for settings screens, the home screen, install and uninstall, or a broadcast. Instance
 * methods all go through the Context passed to the constructor. The static helpers getProperties,
 * initSound and sound take their inputs as arguments, and getDsn builds on getProperties. Failure
 * paths log and return an empty string, -1, false or a fixed default instead of throwing.
 */
package ru.quaralix.utrans;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AndroidApiHelper {

    /**
     * Used by every instance method for system services, package info and starting activities; it
     * is set once in the constructor and never replaced.
     */
    private Context mContext;

    public AndroidApiHelper(Context context) {
        this.mContext = context;
    }

    /** @noinspection JavaReflectionMemberAccess */
    public static String getProperties(String name, String defaultValue) {
        // Reads a system property through the hidden SystemProperties class by reflection. If the
        // lookup or call throws, the result is an empty string rather than defaultValue, so
        // callers should test for empty either way.
        String value;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // get is static, so the receiver passed to invoke is ignored; the class object just
            // fills the slot.
            value = (String) (get.invoke(c, name, defaultValue));
        } catch (Exception e) {
            e.printStackTrace();
            value = "";
        }
        return value;
    }

    @SuppressLint("MissingPermission")
    public String getDsn() {
        String serial = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serial = Build.SERIAL;
        } else {
            serial = getProperties("ro.serialno", "");
            Log.d("UTRANS", "getDsn1: " + serial);

            if (serial.isEmpty()) {
                serial = getProperties("gsm.sn1", "");
            }
            Log.d("UTRANS", "getDsn2: " + serial);

            if (serial.isEmpty()) {
                serial = getProperties("ril.serialnumber", "");
            }
            Log.d("UTRANS", "getDsn3: " + serial);

            if (serial.isEmpty()) {
                serial = getProperties("sys.serialnumber", "");
            }
            Log.d("UTRANS", "getDsn4: " + serial);

            if (serial.isEmpty()) {
                serial = getProperties("ro.boot.serialno", "");
            }
            Log.d("UTRANS", "getDsn5: " + serial);

            if (serial.isEmpty()) {
                try {
                    // Can throw when the app lacks the phone-state permission; the exception is
                    // caught so the chain continues to Build.SERIAL.
                    serial = Build.getSerial();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (serial.isEmpty()) {
                serial = Build.SERIAL;
            }
            Log.d("UTRANS", "getDsn6: " + serial);

            // Only this last step also treats the literal "unknown" as missing, so an earlier
            // source returning "unknown" skips the remaining property and getSerial steps and goes
            // straight to ANDROID_ID.
            if (serial.isEmpty() || serial.equals("unknown")) {
                serial = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            Log.d("UTRANS", "getDsn7: " + serial);
        }
        return serial;
    }

    /**
     * Unlike showDateTimeConfig, which opens the same screen, this variant swallows any exception
     * from startActivity.
     */
    public void showDateTimeSettings(){
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        try  {
            // NEW_TASK is needed because mContext may be a non-activity context, from which
            // startActivity requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (Exception e) {}
    }

    public byte[] apdu(byte[] data) {
        return new byte[1];
    }

    public void initApp(String dataDir) {
    }

    public void releaseApp() {}

    public String packageName() {
        try {
            return mContext.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String();
    }

    public String versionName() {
        try {
            // Any failure (package not found) yields an empty string rather than null.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new String();
    }

    public long versionCode() {
        try {
            // The int version code is widened to long; -1 marks the package lookup failing.
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the absolute path of this app's installed APK, or an empty string when the file is
     * not present or any lookup throws.
     */
    public String packagePath() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            Log.w("TEST", packageInfo.packageName + "/" + mContext.getPackageName());
            ApplicationInfo info = packageInfo.applicationInfo;
            Log.w("TEST", info.publicSourceDir + "/" + info.packageName);
            File file = new File(info.publicSourceDir);
            if (file.exists()) {

                Log.w("TEST", file.getAbsolutePath() + "/" + info.packageName);
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String();
    }

    /**
     * getPackageArchiveInfo returns null for a file it cannot parse; the resulting
     * NullPointerException is caught, so an unreadable path yields an empty string. The two
     * methods after it follow the same pattern.
     */
    public String filePackageName(String apkFilePath) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, 0);
            return info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String();
    }

    public String fileVersionName(String apkFilePath) {
        try {
            return mContext.getPackageManager().getPackageArchiveInfo(apkFilePath, 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String();
    }

    public long fileVersionCode(String apkFilePath) {
        try {
            return mContext.getPackageManager().getPackageArchiveInfo(apkFilePath, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    @SuppressLint("MissingPermission")
    public String getIMEIForSlot(int slot) {
        String imei = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                try {
                    imei = telephonyManager.getImei(slot);
                } catch (Exception e) {
                }
            }

            if (imei == null || imei.length() == 0) {
                imei = "";
            }

        } catch (Exception e) {
        }
        return imei;
    }

    /**
     * Decodes an encoded image (any format BitmapFactory accepts) and returns the text of one
     * barcode found in it, trying all listed ZXing formats. It returns an empty string when the
     * bytes are not a decodable image, because the null bitmap throws on getWidth. It also returns
     * empty when ZXing finds no barcode, because decode throws NotFoundException.
     */
    public String scanBarcode(byte[] imageData) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            // One ARGB int per pixel in row-major order. A 640x480 image gives 307200 entries, and
            // the stride equals the width, so rows are packed without gaps.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(5);
            Vector<BarcodeFormat> formats = new Vector<BarcodeFormat>();
            formats.add(BarcodeFormat.AZTEC);
            formats.add(BarcodeFormat.CODABAR);
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.CODE_93);
            formats.add(BarcodeFormat.DATA_MATRIX);
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.ITF);
            formats.add(BarcodeFormat.MAXICODE);
            formats.add(BarcodeFormat.PDF_417);
            formats.add(BarcodeFormat.QR_CODE);
            formats.add(BarcodeFormat.RSS_14);
            formats.add(BarcodeFormat.RSS_EXPANDED);
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.UPC_EAN_EXTENSION);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF8");
            hints.put(DecodeHintType.ALLOWED_EAN_EXTENSIONS, false);
            hints.put(DecodeHintType.PURE_BARCODE, false);
            // TRY_HARDER trades speed for accuracy, and PURE_BARCODE false lets the barcode sit
            // anywhere in a larger photo.
            hints.put(DecodeHintType.TRY_HARDER, true);
            MultiFormatReader multiFormatReader = new MultiFormatReader();
            multiFormatReader.reset();
            multiFormatReader.setHints(hints);
            Result result = multiFormatReader.decode(binaryBitmap);
            Log.d("ZXING", "scanBarcode " + result.getBarcodeFormat().toString() + " " + result.getTimestamp() + " " + result.toString());
            return result.getText();
        } catch (Exception e) {
            Log.e("ZXING", e.toString());
        }
        return "";
    }

    /**
     * Returns battery charge as a percentage from the sticky ACTION_BATTERY_CHANGED intent, read
     * by registering a null receiver. For example, level 37 with scale 100 gives 37.0 and level 3
     * with scale 4 gives 75.0. Missing extras or a non-positive scale give a neutral 50.0.
     */
    public float getAccumLevel() {

        Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        Log.w("ACCUM", "LEVEL: " + level + ", SCALE: " + scale);

        if (level >= 0 && scale > 0)
            return (float) level / (float) scale * 100.0f;
        return 50.0f;
    }

    public void showDateTimeConfig() {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void showWifiConfig() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void showGsmConfig() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Targets a specific Settings activity by class name, and unlike the other screen launchers it
     * sets no NEW_TASK flag.
     */
    public void showMobileDataConfig() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
        mContext.startActivity(intent);
    }

    /**
     * Returns the display name of the first interface in enumeration order that is up, not
     * loopback and not point-to-point, or an empty string when none qualifies or enumeration
     * fails.
     */
    public String currentNetworkInterfaceName() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp()
                        && !intf.isLoopback()
                        && !intf.isPointToPoint()) {
                    return intf.getDisplayName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new String();
    }

    /**
     * Joins every app-specific external files directory, each prefixed with ":::", so two volumes
     * give ":::/path/a:::/path/b" and the string starts with the separator. Entries can be null
     * for unavailable storage; the resulting exception makes the whole call return an empty
     * string.
     */
    public String sdcardStorage() {
        try {
            File[] paths = ContextCompat.getExternalFilesDirs(mContext, null);
            String result = "";
            for (int i = 0; i < paths.length; ++i) {
                result += ":::" + paths[i].getAbsolutePath();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new String();
    }

    public void goToDesktop() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * Only hands the request to the system uninstaller; true means the activity was started, not
     * that removal happened, and a failure to start propagates as an exception.
     */
    public boolean uninstallPackage(String packageName) {
        Log.d("INSTALLER", "Uninstalling package " + packageName);
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent uninstallIntent =
                new Intent(Intent.ACTION_DELETE, packageUri);
        mContext.startActivity(uninstallIntent);
        return true;
    }

    public boolean installPackage(String path) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(install);
        return true;
    }

    /**
     * Raises the music, ring, alarm, system and notification streams to their maximum. The flag
     * suppresses the feedback sound and vibration that volume changes would otherwise trigger, and
     * any failure is silently ignored.
     */
    static void initSound(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch (Exception e) {}
    }

    /**
     * Plays a file from the app's assets folder, with sound as the path relative to it.
     * MediaPlayer.create returns null when the asset cannot be opened, and the resulting exception
     * is swallowed silently.
     */
    static void sound(Context context, String sound) {

        try {
            String audioRes = "file:///android_asset/" + sound;
            Log.d("SOUND", sound);
            Log.d("SOUND", audioRes);
            Log.d("SOUND", Uri.parse(audioRes).toString());
            MediaPlayer mp = MediaPlayer.create(context, Uri.parse(audioRes));
            // Releasing on completion frees each player once playback ends, since no reference to
            // it is kept elsewhere.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        } catch (Exception e) {}
    }

    /**
     * Broadcasts the cashbox serial, model name, the baudrate value and this app's package name
     * under a custom action. It returns false only if building or sending the broadcast throws.
     */
    public boolean sendAboutToLouncher(String serial, String modelName, int baudrate) {
        try {
            Intent broadcastIntent = new Intent();
            // Without this flag, receivers in apps that were never started or were force-stopped
            // would not get the broadcast.
            broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            broadcastIntent.setAction("org.ru.quaralix.QUARALIX_PACKAGE_INFO");
            broadcastIntent.putExtra("cashboxSerial", serial);
            broadcastIntent.putExtra("cashboxModel", baudrate);
            broadcastIntent.putExtra("cashboxModelName", modelName);
            broadcastIntent.putExtra("package", mContext.getPackageName());
            mContext.sendBroadcast(broadcastIntent);
            Log.d("CASHBOX", serial + " / " + modelName + " / " + baudrate + " / " + mContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void turnOnScreen() {
        try {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
            // ON_AFTER_RELEASE keeps it lit briefly after release.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "NanoTrans  :ScreenWakeLock");
            // The timeout releases the lock automatically after 5 seconds, since no reference to
            // wl is kept to release it manually.
            wl.acquire(5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
