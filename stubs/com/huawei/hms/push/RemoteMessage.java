/*
 * Stand-in for the Huawei HMS push SDK (com.huawei.hms.aaid, com.huawei.hms.push), which is not
 * served by Maven Central. Replaces RemoteMessage; here it carries the data of one message sent by
 * HmsMessageService.deliverMessage.
 */
package com.huawei.hms.push;

/**
 * A data (pass-through) message.
 */
public class RemoteMessage {

    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    /**
     * The app's own payload.
     */
    public String getData() {
        return data;
    }
}
