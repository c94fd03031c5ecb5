package com.quarevia.mobiletoken.api.data.request;

/**
 * Body of modifyPin: pinCode is the new PIN, oldPinCode the current one.
 */
public class ModifyPinRequest extends CloudTokenCommonRequest {

    private String oldPinCode;

    public void setOldPinCode(String oldPinCode) {
        this.oldPinCode = oldPinCode;
    }
}
