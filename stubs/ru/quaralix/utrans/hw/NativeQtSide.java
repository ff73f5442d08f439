// Stand-in for the native Qt side, which is not here. Under Robolectric it takes
// CardEmulator.nativeTagDiscovered in place of the JNI library: it logs each call and keeps it,
// so a test can read what the native side was told.
package ru.quaralix.utrans.hw;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CardEmulator.class)
public class NativeQtSide {

    /** One call of nativeTagDiscovered. */
    public record Discovered(byte[] uid, boolean mifare) {}

    public static final List<Discovered> discovered = new ArrayList<>();

    @Implementation
    protected static void nativeTagDiscovered(byte[] uid, boolean mifare) {
        Log.d("NATIVE", "tag " + MifareApi.ByteArrayToHexString(uid) + (mifare ? " as Mifare" : " as IsoDep"));
        discovered.add(new Discovered(uid, mifare));
    }
}
