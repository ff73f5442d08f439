/*
 * Printer interface exposing the calls and status codes callers use, but no method here drives
 * hardware. getStatus always returns 0 (Ok), both widths are fixed at 384, and each print call
 * returns true, some of them only logging the text. The last error code is whatever setError
 * stored, 0 until then.
 */
package ru.quaralix.utrans.hw;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class PrinterWrapper {
    private Context mContext;
    private CountDownLatch mPrintLatch;
    private static String TAG = "PRINT";
    private int mLastErrorCode = 0;

    public PrinterWrapper(Context context) {
        mContext = context;
    }

    public boolean startDocument() {
        return true;
    }

    public boolean finishDocument() {
        return true;
    }

    public int getStatus() {
        return 0;
    }

    public int imgBlockSize() {
        return 384;
    }

    public int paperWidth() {
        return 384;
    }

    /**
     * Maps a driver result to a PrinterState code: 0 gives Ok, -1 gives OutOfPaper (2), any other
     * negative value gives Malfunction (5), and any positive value gives Unknown (8).
     */
    public int resToStatus(int res) {
        if (res == 0) return PrinterState.Ok.getCode();
        else if (res == -1) return PrinterState.OutOfPaper.getCode();
        else if (res < 0) return PrinterState.Malfunction.getCode();
        return PrinterState.Unknown.getCode();
    }

    /**
     * getStatus returns 0 here, so this always yields true.
     */
    public boolean ifHavePaper() {
        return printerState() != PrinterState.OutOfPaper;
    }

    /**
     * Unlisted codes come back as Unknown, which ifHavePaper treats as having paper.
     */
    PrinterState printerState() {
        int res = getStatus();
        Log.d(TAG, "printerState = " + res);
        return  PrinterState.getByCode(res);
    }

    public int lastErrorCode() {
        return mLastErrorCode;
    }

    public void setError(int err) {
        Log.d(TAG, "setError = " + err);
        mLastErrorCode = err;
    }

    private static final int LF_LEFT      = 0x01000000; // Align to left
    private static final int LF_RIGHT     = 0x02000000; // Align to right
    private static final int LF_CENTER    = 0x04000000; // Align to center
    private static final int LF_BOLD      = 0x08000000; // Bold
    private static final int LF_ITALIC    = 0x10000000; // Italic
    private static final int LF_INVERT    = 0x20000000; // Inverted printing

    /**
     * Routes every line through the bitmap path; an exception is logged and turned into false.
     */
    public boolean printLine(int attribute, final String text) {
        try {
        return printTextLineBmp(attribute, text);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    public boolean printTextLine(int attribute, final String text) {
        Log.d(TAG, text);
        return true;
    }

    /**
     * Only logs the text at error level and reports success.
     */
    public boolean printTextLineBmp(int attribute, final String text) {
        Log.e(TAG, "printTextLineBmp\n" + text);
        return true;
    }

    public boolean feed() {
        return true;
    }

    public boolean printQrCode(final String code, int width) {
        return true;
    }

    public boolean printBitMap(final byte[] value, int align) {
        return true;
    }

    public boolean printBarCode(final String code, int type, int align) {
        return true;
    }
}
