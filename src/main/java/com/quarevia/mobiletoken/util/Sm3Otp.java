package com.quarevia.mobiletoken.util;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3-based one-time passwords in the layout of GM/T 0021-2012:
 * ID = T (8 bytes) || C (4 bytes, if a counter is used) || Q (ASCII, if a challenge is used),
 * zero-padded to at least 16 bytes; S = SM3(seed || ID); OD = sum of the eight big-endian
 * 32-bit words of S modulo 2^32; the password is OD modulo 10^digits (OD whole from 10 digits on),
 * left-padded with zeros.
 */
public class Sm3Otp {

    private static final int MIN_ID_LENGTH = 16;

    /**
     * @param timeStep  seconds per step; T = floor(unixSeconds / timeStep)
     * @param counter   event counter C, 0 when not used (0..2^32-1)
     * @param challenge challenge Q, null or empty when not used
     */
    public static String generateTOTP(byte[] seed, Calendar time, int timeStep, long counter,
                                      String challenge, int digits) {
        long t = (time.getTimeInMillis() / 1000L) / timeStep;

        byte[] q = (challenge == null) ? new byte[0] : challenge.getBytes(StandardCharsets.US_ASCII);
        int cLength = (counter != 0) ? 4 : 0;
        byte[] id = new byte[Math.max(MIN_ID_LENGTH, 8 + cLength + q.length)];
        putBigEndian(id, 0, t, 8);
        if (cLength > 0) {
            putBigEndian(id, 8, counter, 4);
        }
        System.arraycopy(q, 0, id, 8 + cLength, q.length);

        SM3Digest digest = new SM3Digest();
        digest.update(seed, 0, seed.length);
        digest.update(id, 0, id.length);
        byte[] s = new byte[digest.getDigestSize()];
        digest.doFinal(s, 0);

        long od = 0;
        for (int i = 0; i < s.length; i += 4) {
            od += ((s[i] & 0xffL) << 24) | ((s[i + 1] & 0xffL) << 16)
                    | ((s[i + 2] & 0xffL) << 8) | (s[i + 3] & 0xffL);
        }
        od &= 0xffffffffL;

        return Oath.zeroPad(Long.toString(Oath.truncate(od, digits)), digits);
    }

    private static void putBigEndian(byte[] dest, int offset, long value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            dest[offset + i] = (byte) (value & 0xff);
            value >>>= 8;
        }
    }
}
