/*
 * Stand-in for BGAQRCode-Android (cn.bingoogolapple.qrcode), which is not served by Maven Central.
 * Replaces BGAQRCodeUtil; here it only holds the debug switch that makes the scanner stand-in log
 * what it does.
 */
package cn.bingoogolapple.qrcode.core;

import android.util.Log;

/**
 * Debug switch of the QR code views.
 */
public class BGAQRCodeUtil {

    private static final String TAG = "BGAQRCode";

    private static volatile boolean sDebug = false;

    private BGAQRCodeUtil() {
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    /**
     * Logs only while debug is on.
     */
    static void d(String msg) {
        if (sDebug) {
            Log.d(TAG, msg);
        }
    }
}
