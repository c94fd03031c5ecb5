/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to PushServiceCenter. Each new
 * registration token goes to handleDeviceToken with an empty error string. A message with a
 * non-empty data map has its "payload" entry passed to handlePushMsgContent, with this service as
 * the context.
 */
package com.quarevia.mobiletoken.pushservice.adapter.google;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.pushservice.PushServiceCenter;

public class GoogleFirebaseMessagingService extends FirebaseMessagingService {
    public GoogleFirebaseMessagingService() {
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushServiceCenter.getInstance().handleDeviceToken(token, "");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        LogHelper.d("From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            LogHelper.d("Message data payload: " + remoteMessage.getData());
            // Only the "payload" key is forwarded; if the data map lacks it, Map.get yields null,
            // and that null is what handlePushMsgContent receives.
            String payload = remoteMessage.getData().get("payload");
            PushServiceCenter.getInstance().handlePushMsgContent(this, payload);
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            LogHelper.d("Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }
}
