/*
 * Hashes a whole byte array with a new Bouncy Castle SM3 digest on each call, so calls share no
 * state.
 */
package com.quarevia.mobiletoken.util;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * SM3 hash (GB/T 32905), 32-byte result.
 */
public class SM3Utils {

    public static byte[] digest(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }
}
