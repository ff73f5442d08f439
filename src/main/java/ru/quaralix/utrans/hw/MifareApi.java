/*
 * Thin wrapper that passes connection, sector authentication and block reads to one MifareClassic.
 * A null tag or a caught exception becomes false or an empty array, and the exception is only
 * printed.
 */
package ru.quaralix.utrans.hw;

import android.content.Context;
import android.nfc.tech.MifareClassic;
import android.util.Log;

public class MifareApi {
    private MifareClassic mMifare = null;
    private Context mContext;

    public MifareApi() {}

    public MifareApi(MifareClassic mifare, Context context) {
        mMifare = mifare;
        mContext = context;
    }

    public void connect() {
        try {
        if (mMifare != null)
        mMifare.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
        if (mMifare != null)
        mMifare.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        try {
            return mMifare != null ? mMifare.isConnected() : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * False when there is no tag, when authentication fails, or when an exception is thrown; a
     * null key throws on key.length and also gives false.
     */
    public boolean authenticateSectorWithKeyA(int sector, byte[] key){
        if (mMifare == null) return false;
        boolean res = false;
        try {
            Log.d("MIFARE", "SECTOR: " + sector + " KEY LENGTH: " + key.length);
            res = mMifare.authenticateSectorWithKeyA(sector, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Works like the key A variant and also logs the card geometry, the result and whether the
     * device reports the feature string checked below.
     */
    public boolean authenticateSectorWithKeyB(int sector, byte[] key){
        if (mMifare == null) return false;
        boolean res = false;
        try {
            Log.d("MIFARE", "SECTOR: " + sector + " KEY LENGTH: " + key.length);
            Log.d("MIFARE", "TYPE: " + mMifare.getType() + " BC " + mMifare.getBlockCount() + " SC " + mMifare.getSectorCount());

            res = mMifare.authenticateSectorWithKeyB(sector, key);

            Log.d("MIFARE", "AUTH RES: " + res + " SUPPORTED: " + mContext.getPackageManager().hasSystemFeature("com.nxp.mifare"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * An empty array marks no tag or a failed read, so callers should check the length.
     */
    public byte[] readBlock(int blockIndex) {
        if (mMifare == null) return new byte[0];
        try {
            return mMifare.readBlock(blockIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * Writes each byte as two uppercase hex digits, high nibble first. Masking with 0xff avoids
     * sign extension; for example (byte)0xA5 is -91, becomes 165 and gives "A5". Empty input gives
     * "".
     */
    public static String ByteArrayToHexString(byte[] inArray) {
        int i, j, in;
        String[] hex = {"0", "1", "2", "3", "4", "5",
                "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
        String out = "";
        for(j = 0 ; j < inArray.length ; ++j)
        {
            in = (int) inArray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }
}
