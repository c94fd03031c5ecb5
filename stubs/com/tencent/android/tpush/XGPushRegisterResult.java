/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which is not served by Maven
 * Central. Replaces XGPushRegisterResult, the register result handed to
 * XGPushBaseReceiver.onRegisterResult; here a plain value holder.
 */
package com.tencent.android.tpush;

/**
 * Result of a registration.
 */
public class XGPushRegisterResult {

    private final String token;

    public XGPushRegisterResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "XGPushRegisterResult [token=" + token + "]";
    }
}
