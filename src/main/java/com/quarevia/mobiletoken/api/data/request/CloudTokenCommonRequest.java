package com.quarevia.mobiletoken.api.data.request;

/**
 * Body of the cloud calls that only need the cloud PIN (verify/enable/disable PIN, token infos).
 */
public class CloudTokenCommonRequest {

    private String pinCode;

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }
}
