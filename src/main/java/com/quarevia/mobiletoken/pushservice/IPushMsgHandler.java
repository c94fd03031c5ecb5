/*
 * Contract for consuming push payloads, clearing shown notifications and reporting a device token;
 * PushServiceCenter implements it.
 */
package com.quarevia.mobiletoken.pushservice;

import android.content.Context;

/**
 * 用于处理推送消息的内容接口，在接收到推送后，会调用此方法处理消息内容，核心实现逻辑在PushServiceCenter的handlePushMsgContent里完成。
 */
public interface IPushMsgHandler {
    void handlePushMsgContent(Context context, String payload);

    void clearNotifications();

    String getDeviceToken();
}
