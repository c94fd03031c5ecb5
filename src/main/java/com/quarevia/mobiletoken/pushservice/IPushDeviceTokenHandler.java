/*
 * Receives a push device token or, when none was obtained, an error message.
 */
package com.quarevia.mobiletoken.pushservice;

/**
 * 处理推送deviceToken的接口。
 */
public interface IPushDeviceTokenHandler {
    void handleDeviceToken(String deviceToken, String errorMsg);
}
