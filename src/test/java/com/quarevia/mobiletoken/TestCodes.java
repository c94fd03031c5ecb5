package com.quarevia.mobiletoken;

import android.util.Base64;

import org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Builds activation codes in the formats the app reads, for the tests. */
public final class TestCodes {
    public static final String RFC_SEED_HEX = "3132333435363738393031323334353637383930";

    private TestCodes() {
    }

    /** A short code "%version,serviceId,serial,payload%" whose code expires in {@code codeDays} days from today. */
    public static String shortCode(String version, String serviceId, String serial, int step, int digits,
                                   long codeDays, String seedHex) {
        byte[] seed = Hex.decode(seedHex);
        byte[] payload = new byte[6 + seed.length];
        long day = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()) + codeDays;
        payload[0] = (byte) step;
        payload[1] = (byte) digits;
        payload[2] = (byte) (day >> 8);
        payload[3] = (byte) day;
        System.arraycopy(seed, 0, payload, 6, seed.length);
        return "%" + version + "," + serviceId + "," + serial + ","
                + Base64.encodeToString(payload, Base64.URL_SAFE | Base64.NO_WRAP) + "%";
    }

    /** A long code: URL-safe Base64 of the JSON text. */
    public static String longCode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
