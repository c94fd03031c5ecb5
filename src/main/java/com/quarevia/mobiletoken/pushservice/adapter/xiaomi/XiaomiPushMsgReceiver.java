/*
 * Receives Xiaomi push broadcasts and routes them to PushServiceCenter. Pass-through messages and
 * clicked notifications both forward their content string to handlePushMsgContent, while a
 * notification that merely arrives is only logged. Registration results come in through
 * onReceiveRegisterResult, which reports the registration id or the failure reason through
 * handleDeviceToken.
 */
package com.quarevia.mobiletoken.pushservice.adapter.xiaomi;

import android.content.Context;

import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.pushservice.PushServiceCenter;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaomiPushMsgReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        LogHelper.d("onReceivePassThroughMessage:" + message.getContent());

        handlePushMessage(context, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        LogHelper.d("onNotificationMessageClicked:" + message.getContent());

        handlePushMessage(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        LogHelper.d("onNotificationMessageArrived:" + message.getContent());
    }

    private void handlePushMessage(Context context, MiPushMessage pushMessage){
        if (pushMessage != null){
            PushServiceCenter.getInstance().handlePushMsgContent(context, pushMessage.getContent());
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {

    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Each argument is null when the list is null or too short, e.g. a one-element list gives
        // cmdArg1 its value and cmdArg2 null, so no index error is thrown.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Only the register command is handled; results for any other command are ignored here.
        if ("register".equals(command)) {
            // A result code of zero means success and the first argument is reported as the token;
            // any other code reports an empty token with the SDK's reason text.
            if (message.getResultCode() == 0L) {
                PushServiceCenter.getInstance().handleDeviceToken(cmdArg1, "");
            } else {
                PushServiceCenter.getInstance().handleDeviceToken("", message.getReason());
            }
        }
    }
}
