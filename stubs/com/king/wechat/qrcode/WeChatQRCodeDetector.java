/*
 * Stand-in for WeChatQRCode (com.king.wechat.qrcode, the OpenCV wechat_qrcode detector), which is
 * not served by Maven Central. Replaces WeChatQRCodeDetector.init / detectAndDecode; here the
 * Bitmap is decoded with com.google.zxing:core instead of the native detector, finding every QR
 * code in the picture.
 */
package com.king.wechat.qrcode;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * QR code detector for still pictures; init must be called once before detectAndDecode.
 */
public final class WeChatQRCodeDetector {

    private static volatile Map<DecodeHintType, Object> sHints;

    private WeChatQRCodeDetector() {
    }

    /**
     * Prepares the detector. The native one loads its models here; this one only sets up the
     * decoding hints. Calling it again is harmless.
     */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        sHints = hints;
    }

    /**
     * Returns the texts of all QR codes found in the picture, empty when there is none (or no
     * picture). The local-contrast binarizer is tried first and the global one second.
     */
    public static List<String> detectAndDecode(Bitmap bitmap) {
        Map<DecodeHintType, Object> hints = sHints;
        if (hints == null) {
            throw new IllegalStateException("WeChatQRCodeDetector.init(Context) must be called first");
        }
        List<String> texts = new ArrayList<>();
        if (bitmap == null) {
            return texts;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap[] candidates = {
                new BinaryBitmap(new HybridBinarizer(source)),
                new BinaryBitmap(new GlobalHistogramBinarizer(source))
        };
        for (BinaryBitmap candidate : candidates) {
            try {
                Result[] results = new QRCodeMultiReader().decodeMultiple(candidate, hints);
                for (Result result : results) {
                    if (result.getText() != null && !texts.contains(result.getText())) {
                        texts.add(result.getText());
                    }
                }
                if (!texts.isEmpty()) {
                    break;
                }
            } catch (NotFoundException e) {
                // try the next binarizer
            }
        }
        return texts;
    }
}
