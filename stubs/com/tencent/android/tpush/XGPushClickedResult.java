/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which is not served by Maven
 * Central. Replaces XGPushClickedResult, handed to
 * XGPushBaseReceiver.onNotificationClickedResult; here a plain value holder.
 */
package com.tencent.android.tpush;

/**
 * A notification that was opened or cleared.
 */
public class XGPushClickedResult {

    /** The notification was opened. */
    public static final long NOTIFACTION_CLICKED_TYPE = 0L;
    /** The notification was cleared. */
    public static final long NOTIFACTION_DELETED_TYPE = 2L;

    private final long actionType;
    private final String customContent;

    public XGPushClickedResult(long actionType, String customContent) {
        this.actionType = actionType;
        this.customContent = customContent;
    }

    public long getActionType() {
        return actionType;
    }

    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [actionType=" + actionType + ", customContent=" + customContent + "]";
    }
}
