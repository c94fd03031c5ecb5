/*
 * Static helpers check a user's PIN or security code and detect a Chinese UI language. A PIN is
 * checked by turning it into an SM4 key through an SM3 hash, decrypting the master key, and
 * comparing a shortened digest. A security code is checked against an MD5 hex string stored in
 * preferences. The methods keep no state of their own.
 */
package com.quarevia.mobiletoken.util;

import android.text.TextUtils;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;

import java.util.Arrays;
import java.util.Locale;

public class CommonExt extends Common {
    /**
     * 校验用户输入的PIN码是否能解密服务器返回的masterKey
     *
     * 1、只支持pinType为2（固定PIN码方式），其他pinType抛出IllegalArgumentException
     * 2、PIN码不能为空
     * 3、解密密钥 = SM3(pinCode)的前16字节
     * 4、masterKey = SM4(ECB).decrypt(encryptedMK)
     * 5、SM3(masterKey)的前8字节与服务器返回的digest相同时，PIN码正确
     */
    public static boolean verifyUserPinWithMkInfo(MkInfo mkInfo, String pinCode) {
        Boolean result = false;
        final int pinType = mkInfo.getPinType();
        byte[] pinKeyBytes = null;
        // Any other pinType throws before any decryption is attempted.
        if (pinType == MkInfo.PIN_TYPE_USER_INPUT) {
            if (TextUtils.isEmpty(pinCode)) {
                throw new IllegalArgumentException("pinCode cannot be blank");
            }
            // getBytes() uses the platform default charset, so the derived key depends on it.
            byte[] passwordBytes = pinCode.getBytes();
            byte[] keyBytes = SM3Utils.digest(passwordBytes);
            // SM3 yields 32 bytes, and the first 16 form the 128-bit SM4 key.
            pinKeyBytes = Arrays.copyOf(keyBytes,16);//截取数组前16字节
        } else {
            throw new IllegalArgumentException("Unknown pinType:" + pinType);
        }
        byte[] encryptedMKInBytes = mkInfo.getEncryptedMKInBytes();
        byte[] masterKey = SM4Utils.decryptECB(encryptedMKInBytes, pinKeyBytes, false);
        byte[] masterKeyDigestInBytes = SM3Utils.digest(masterKey);
        masterKeyDigestInBytes = Arrays.copyOf(masterKeyDigestInBytes,8);//截取数组前8字节
        // The digest kept is 8 bytes long, so the server digest must also be 8 bytes to match.
        if(Arrays.equals(masterKeyDigestInBytes, mkInfo.getDigestInBytes())){
            result = true;
        }
        return result;
    }

    public static boolean checkSecurityCode(String securityCode) {
        // Any exception while reading or hashing is logged, and false is returned.
        try {
            final String localEncryptedPINHex = SharedPreferenceHelper.getLocalPINInMD5();
            final String clientEncryptedPINHex = StringUtils.getMD5String(securityCode);
            // The hex strings are compared case-sensitively, so both hashes must use the same
            // case.
            if (localEncryptedPINHex.equals(clientEncryptedPINHex)) {
                return true;
            }
        } catch (Exception e) {
            LogHelper.e(e);
        }
        return false;
    }

    public static boolean isZh() {
        final Locale locale = AppContext.getInstance().getResources().getConfiguration().locale;
        final String language = locale.getLanguage();
        // Locale language codes are lowercase, so this matches any "zh" locale.
        if (language.startsWith("zh"))
            return true;
        else
            return false;
    }
}
