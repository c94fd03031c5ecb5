/*
 * Holds a pin type plus a hex-encoded encrypted MK and digest, and gives both hex values back as
 * decoded bytes. It also compares two instances field by field.
 */
package com.quarevia.mobiletoken.api.data.response;

import com.quarevia.mobiletoken.helper.LogHelper;

import org.bouncycastle.util.encoders.Hex;

public class MkInfo {
    public static final int PIN_TYPE_USER_INPUT = 2;
    private int pinType;
    private String encryptedMK;
    private String digest;

    public int getPinType() {
        return pinType;
    }

    public void setPinType(int pinType) {
        this.pinType = pinType;
    }

    public String getEncryptedMK() {
        return encryptedMK;
    }

    public void setEncryptedMK(String encryptedMK) {
        this.encryptedMK = encryptedMK;
    }

    public byte[] getEncryptedMKInBytes() {
        return Hex.decode(encryptedMK);
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public byte[] getDigestInBytes() {
        return Hex.decode(digest);
    }

    /**
     * A null argument gives false. Otherwise the pin types must be equal and both hex strings must
     * match ignoring case, so "AB01" equals "ab01". Both instances are logged first through
     * toString.
     */
    public boolean checkEqual(MkInfo otherInfo) {
        boolean result = false;
        if(otherInfo != null) {
            LogHelper.d("otherInfo: " +otherInfo);
            LogHelper.d("thisInfo: " +this);
            result = this.pinType == otherInfo.pinType
                    && encryptedMK.equalsIgnoreCase(otherInfo.encryptedMK)
                    && digest.equalsIgnoreCase(otherInfo.digest);
        }
        return result;
    }

    @Override
    public String toString() {
        // Values are in single quotes; used for the debug logging in checkEqual.
        return "{\"pinType\":'"+pinType+"', \"encryptedMK\":'"+encryptedMK+"', \"digest\":'"+digest+"'}";
    }
}
