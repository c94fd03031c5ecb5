/*
 * Body for the cloud backupToken call, pairing a PIN code with the CloudToken to be stored.
 */
package com.quarevia.mobiletoken.api.data.request;

import com.quarevia.mobiletoken.bean.CloudToken;

public class BackupTokenRequest {

    private String pinCode;
    private CloudToken tokenInfo;

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public CloudToken getTokenInfo() {
        return tokenInfo;
    }

    public void setTokenInfo(CloudToken tokenInfo) {
        this.tokenInfo = tokenInfo;
    }

    /**
     * Embeds tokenInfo through its own string conversion and writes pinCode into the text as is.
     */
    @Override
    public String toString() {
        return "{" +
                "\"pinCode\":'" + pinCode + '\'' +
                ", \"tokenInfo\":" + tokenInfo +
                '}';
    }
}
