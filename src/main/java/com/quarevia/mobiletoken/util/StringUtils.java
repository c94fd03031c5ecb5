package com.quarevia.mobiletoken.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of str (32 characters). The value is stored for the
     * local PIN and compared with later digests, so its form must not change.
     */
    public static String getMD5String(String str) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        return Hex.toHexString(md5.digest(str.getBytes(StandardCharsets.UTF_8)));
    }
}
