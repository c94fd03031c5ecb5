/*
 * Holds the fields of an activation response and recovers the raw seed from it. getSeed
 * hex-decodes encryptedSeed and decrypts it with AES in ECB mode with PKCS5 padding, keyed by the
 * bytes of a caller-supplied string.
 */
package com.quarevia.mobiletoken.api.data.response;

import com.quarevia.mobiletoken.helper.LogHelper;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

public class ActivateResult {
    private String serial;
    private int crypto;
    private String encryptedSeed;
    private int timeStep;
    private int passwordLength;
    private long expireTime;
    private String tenantId;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getCrypto() {
        return crypto;
    }

    public void setCrypto(int crypto) {
        this.crypto = crypto;
    }

    public String getEncryptedSeed() {
        return encryptedSeed;
    }

    public void setEncryptedSeed(String encryptedSeed) {
        this.encryptedSeed = encryptedSeed;
    }

    public int getTimeStep() {
        return timeStep;
    }

    public void setTimeStep(int timeStep) {
        this.timeStep = timeStep;
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    public void setPasswordLength(int passwordLength) {
        this.passwordLength = passwordLength;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * The key string's bytes in the platform default charset become the AES key as they are, so
     * their length must be a valid AES key size (16, 24 or 32 bytes). Inside the try, a failure
     * such as a bad key size, non-hex text or a padding error from a wrong key is logged, and null
     * is returned, so callers must check for null.
     */
    public byte[] getSeed(String key) {
        SecretKeySpec aesKey = new SecretKeySpec(key.getBytes(), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            return cipher.doFinal(Hex.decode(encryptedSeed));
        } catch (Exception e) {
            LogHelper.e(e);
        }
        return null;
    }
}
