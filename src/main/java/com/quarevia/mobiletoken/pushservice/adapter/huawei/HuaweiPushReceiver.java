/*
 * Receives Huawei push callbacks. Both onNewToken overloads store the token in
 * HuaweiPushService.deviceToken, so getPushReceiverId can return it, and pass it to
 * PushServiceCenter.handleDeviceToken with an empty error. Pass-through messages have their raw
 * data string forwarded to handlePushMsgContent.
 */
package com.quarevia.mobiletoken.pushservice.adapter.huawei;

import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.pushservice.PushServiceCenter;

public class HuaweiPushReceiver extends HmsMessageService {

    @Override
    public void onNewToken(String token, Bundle bundle) {
        super.onNewToken(token, bundle);
        HuaweiPushService.deviceToken = token;
        PushServiceCenter.getInstance().handleDeviceToken(token, "");
    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        HuaweiPushService.deviceToken = token;
        PushServiceCenter.getInstance().handleDeviceToken(token, "");
    }

    /**
     * 接收透传消息方法。
     *
     */
    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Any exception while reading or forwarding the message is printed and swallowed, so the
        // message is dropped rather than thrown back into the service.
        try {
            String data = msg.getData();
            String logMsg = "收到PUSH透传消息,消息内容为:" + data;
            LogHelper.i(logMsg);
            PushServiceCenter.getInstance().handlePushMsgContent(this, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
