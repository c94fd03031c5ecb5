/*
 * Answers whether a PIN must be verified, which happens only when an MkInfo exists and its PIN
 * type is the user-input type.
 */
package com.quarevia.mobiletoken.bean.wrapper;

import com.quarevia.mobiletoken.api.data.response.MkInfo;

public class MKInfoWrapper {
    MkInfo target;

    public MKInfoWrapper(MkInfo target) {
        this.target = target;
    }

    public boolean shouldVerifyPIN() {
        return (null != target) && (MkInfo.PIN_TYPE_USER_INPUT == target.getPinType());
    }
}
