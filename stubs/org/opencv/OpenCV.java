/*
 * Stand-in for the OpenCV Android loader (org.opencv.OpenCV, as bundled with WeChatQRCode), which
 * is not served by Maven Central. Replaces OpenCV.initAsync; here there is no native library to
 * load, because the QR code detector stand-in decodes with com.google.zxing:core, so it only
 * checks its argument.
 */
package org.opencv;

import android.content.Context;

/**
 * Loader of the OpenCV native library.
 */
public final class OpenCV {

    private OpenCV() {
    }

    /**
     * Starts loading the library without blocking the caller; nothing needs loading here.
     */
    public static void initAsync(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
    }
}
