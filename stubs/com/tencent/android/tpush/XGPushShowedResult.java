/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which is not served by Maven
 * Central. Replaces XGPushShowedResult, handed to
 * XGPushBaseReceiver.onNotificationShowedResult; here a plain value holder.
 */
package com.tencent.android.tpush;

/**
 * A notification that was shown.
 */
public class XGPushShowedResult {

    private final long msgId;
    private final String title;
    private final String content;
    private final int notificationActionType;
    private final String activity;

    public XGPushShowedResult(long msgId, String title, String content, int notificationActionType, String activity) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.notificationActionType = notificationActionType;
        this.activity = activity;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getNotificationActionType() {
        return notificationActionType;
    }

    /**
     * Activity opened by a click on the notification.
     */
    public String getActivity() {
        return activity;
    }
}
