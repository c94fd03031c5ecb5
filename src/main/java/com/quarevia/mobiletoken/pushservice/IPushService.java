package com.quarevia.mobiletoken.pushservice;

import android.app.Application;

public interface IPushService {

    void init(Application application, boolean debug);

    /**
     * onSuccess may receive an empty token. Callers treat that as no token.
     */
    interface RegisterCallback {
        void onSuccess(String token);

        void onFail(String errorMsg);
    }

    /**
     * 注册或获取deviceToken及设备Id等
     */
    void register(RegisterCallback callback);

    /**
     * clear all the notifications pushed manually
     */
    void clearPushNotifications();

    /**
     * handleDeviceToken relays tokens or errors that arrive asynchronously through these.
     */
    void callRegisterCallbackSuccess(String deviceToken);

    void callRegisterCallbackFail(String errorMsg);

    /**
     * 推送平台代码
     *
     * @return 各推送平台常量
     * @see PushPlatFormType#PUSH_PLATFORM_TYPE_GOOGLE
     * @see PushPlatFormType#PUSH_PLATFORM_TYPE_HUAWEI
     * @see PushPlatFormType#PUSH_PLATFORM_TYPE_IOS
     * @see PushPlatFormType#PUSH_PLATFORM_TYPE_XIAOMI
     * @see PushPlatFormType#PUSH_PLATFORM_TYPE_XINGE
     */
    int getPushPlatFormCode();

    String getPushReceiverId();

    String getPushPlatformName();
}
