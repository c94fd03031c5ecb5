package com.quarevia.mobiletoken.util;

import java.security.GeneralSecurityException;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OATH time-based one-time passwords (RFC 6238 over the HOTP truncation of RFC 4226), HMAC-SHA1.
 */
public class Oath {

    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * Raw HMAC of text under key, e.g. hmac_sha("HmacSHA1", key, text).
     *
     * @throws IllegalStateException if the algorithm is not available or the key is rejected
     */
    public static byte[] hmac_sha(String algorithm, byte[] key, byte[] text) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(text);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The TOTP value of key at the given time: the moving factor is
     * floor((unixSeconds - t0) / timeStep) as an 8-byte big-endian counter, and the result is the
     * dynamically truncated HMAC-SHA1 modulo 10^digits (kept whole from 10 digits on), left-padded
     * with zeros to digits characters.
     *
     * @param t0 start of the first step, in Unix seconds (normally 0)
     */
    public static String generateTOTP(byte[] key, Calendar time, int timeStep, long t0, int digits) {
        long unixSeconds = time.getTimeInMillis() / 1000L;
        long counter = (unixSeconds - t0) / timeStep;

        byte[] msg = new byte[8];
        for (int i = 7; i >= 0; i--) {
            msg[i] = (byte) (counter & 0xff);
            counter >>>= 8;
        }

        byte[] hash = hmac_sha(HMAC_SHA1, key, msg);

        // dynamic truncation (RFC 4226 5.3)
        int offset = hash[hash.length - 1] & 0xf;
        long binary = ((hash[offset] & 0x7fL) << 24)
                | ((hash[offset + 1] & 0xffL) << 16)
                | ((hash[offset + 2] & 0xffL) << 8)
                | (hash[offset + 3] & 0xffL);

        return zeroPad(Long.toString(truncate(binary, digits)), digits);
    }

    /** value modulo 10^digits; from 10 digits on, a 32-bit value is kept whole. */
    static long truncate(long value, int digits) {
        return digits >= 10 ? value : value % pow10(digits);
    }

    static long pow10(int digits) {
        long result = 1L;
        for (int i = 0; i < digits; i++) {
            result *= 10L;
        }
        return result;
    }

    static String zeroPad(String value, int digits) {
        StringBuilder sb = new StringBuilder(digits);
        for (int i = value.length(); i < digits; i++) {
            sb.append('0');
        }
        return sb.append(value).toString();
    }
}
