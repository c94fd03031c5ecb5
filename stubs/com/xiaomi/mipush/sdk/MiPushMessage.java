/*
 * Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk, com.xiaomi.channel.commonutils),
 * which is not served by Maven Central. Replaces MiPushMessage; here it carries the content of one message sent by
 * MiPushClient's deliver methods.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * A push message.
 */
public class MiPushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String content;

    public MiPushMessage(String content) {
        this.content = content;
    }

    /**
     * The app's own payload.
     */
    public String getContent() {
        return content;
    }
}
