/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which is not served by Maven
 * Central. Replaces XGIOperateCallback, the answer of XGPushManager.registerPush; here it
 * receives the generated device token (see XGPushManager).
 */
package com.tencent.android.tpush;

/**
 * Result of an XG operation.
 */
public interface XGIOperateCallback {

    /**
     * @param data the device token for registerPush
     * @param flag 0
     */
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
