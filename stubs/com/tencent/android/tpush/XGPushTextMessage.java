/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which is not served by Maven
 * Central. Replaces XGPushTextMessage; here it carries one message of
 * XGPushManager.deliverTextMessage.
 */
package com.tencent.android.tpush;

/**
 * A pass-through (not shown) message.
 */
public class XGPushTextMessage {

    private final String title;
    private final String content;
    private final String customContent;

    public XGPushTextMessage(String title, String content, String customContent) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    /**
     * The app's own payload, a JSON text.
     */
    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return "XGPushTextMessage [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
    }
}
