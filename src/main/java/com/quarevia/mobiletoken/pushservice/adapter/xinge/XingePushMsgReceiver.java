/*
 * Receives Tencent Xinge push callbacks. Registration results and text messages reach
 * PushServiceCenter: onRegisterResult passes the token, or an empty token with an error text, to
 * handleDeviceToken. onTextMessage extracts a "payload" field from the message's custom JSON and
 * forwards it to handlePushMsgContent. The shown-notification and click callbacks build or inspect
 * notification data and log it, and the shown one also sends a fixed broadcast. Tag and unregister
 * results are only logged, and the account, attribute and tag-query callbacks do nothing.
 */
package com.quarevia.mobiletoken.pushservice.adapter.xinge;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.quarevia.mobiletoken.bean.XGNotification;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.pushservice.PushServiceCenter;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class XingePushMsgReceiver extends XGPushBaseReceiver {

    public static final String LogTag = "TPushReceiver";

    /**
     * One intent instance per receiver, sent unchanged on every shown notification; it carries
     * only its fixed action and no extras.
     */
    private Intent intent = new Intent("com.qq.xgdemo.activity.UPDATE_LISTVIEW");
    // 通知展示
    @Override
    public void onNotificationShowedResult(Context context,
                                           XGPushShowedResult notifiShowedRlt) {
        // Returns early on a missing context or result, so nothing is built or broadcast.
        if (context == null || notifiShowedRlt == null) {
            return;
        }
        // The record copies id, title, content, action type and activity from the result and is
        // stamped with the current local time formatted down to seconds.
        XGNotification notific = new XGNotification();
        notific.setMsg_id(notifiShowedRlt.getMsgId());
        notific.setTitle(notifiShowedRlt.getTitle());
        notific.setContent(notifiShowedRlt.getContent());
        notific.setNotificationActionType(notifiShowedRlt
                .getNotificationActionType());
        notific.setActivity(notifiShowedRlt.getActivity());
        notific.setUpdate_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(Calendar.getInstance().getTime()));

        // The broadcast goes out after the record is built, and its intent holds none of the
        // record's fields.
        context.sendBroadcast(intent);
        LogHelper.d("+++++++++++++++++++++++++++++" + "展示通知的回调");
    }
    // 反注册的回调
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }

        String text = "";
        // Zero means the unregister succeeded; any other code is appended to the logged failure
        // text.
        if (errorCode == 0) {
            text = "反注册成功";

        } else {
            text = "反注册失败" + errorCode;
        }
        LogHelper.d(text);
    }
    // 设置tag的回调
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }

        String text = "";
        // Zero means success; the tag name is quoted in the log, and on failure the error code
        // follows it.
        if (errorCode == 0) {
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
        LogHelper.d(text);
    }
    // 删除tag的回调
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        // Same convention as tag setting: zero is success, otherwise the error code is appended to
        // the log text.
        if (errorCode == 0) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
        LogHelper.d(text);
    }

    @Override
    public void onDeleteAccountResult(Context context, int errorCode,
                                      String accountName) {
    }

    @Override
    public void onDeleteAttributeResult(Context context, int errorCode,
                                        String attributeName) {
    }

    @Override
    public void onQueryTagsResult(Context context, int errorCode,
                                  String tagName, String serialNumber) {
    }
    // 通知点击回调
    @Override
    public void onNotificationClickedResult(Context context,
                                            XGPushClickedResult message) {
        LogHelper.d("+++++++++++++++ " + "通知被点击 " + "跳转到指定页面。");

        // 此处删除掉所有的通知
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of this app's notifications, not only the clicked one, whatever the action
        // type turns out to be.
        nm.cancelAll();

        if (context == null || message == null) {
            return;
        }

        String text = "";

        // Only the clicked and deleted action types set a log text; any other type logs an empty
        // string.
        if (message.getActionType() == XGPushClickedResult.NOTIFACTION_CLICKED_TYPE) {
            // 通知在通知栏被点击
            text = "通知被打开 :" + message;
        } else if (message.getActionType() == XGPushClickedResult.NOTIFACTION_DELETED_TYPE) {
            // 通知被清除
            text = "通知被清除 :" + message;
        }

        String customContent = message.getCustomContent();

        LogHelper.d(text);
    }

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        LogHelper.d("收到消息:" + message.toString());
        String customContent = message.getCustomContent();
        // A message without custom content is ignored, as is one whose content has no payload
        // field or a JSON null there. For example, {"payload":"abc"} forwards abc, while
        // {"other":1} forwards nothing.
        if (customContent == null || customContent.length() == 0) {
            return;
        }
        try {
            JSONObject object = new JSONObject(customContent);
            if (!object.isNull("payload")) {
                String contentStr = object.getString("payload");
                LogHelper.d("contentStr: " + contentStr);
                PushServiceCenter.getInstance().handlePushMsgContent(context, contentStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 注册
    @Override
    public void onRegisterResult(Context context, int errorCode,
                                 XGPushRegisterResult message) {
        if (context == null || message == null) {
            return;
        }
        // A zero error code means success and the token is reported. Otherwise an empty token goes
        // out with a text combining the result object and the code, the same
        // empty-token-plus-reason shape the Xiaomi receiver uses.
        if (errorCode == 0) {
            String token = message.getToken();
            LogHelper.d("deviceToken: " + token);
            PushServiceCenter.getInstance().handleDeviceToken(token, "");
        } else {
            String text = message + "注册失败" + "错误码：" + errorCode;
            PushServiceCenter.getInstance().handleDeviceToken("",  text);
            LogHelper.d(text);
        }
    }

    @Override
    public void onSetAccountResult(Context context, int errorCode,
                                   String accountName) {
    }

    @Override
    public void onSetAttributeResult(Context context, int errorCode,
                                     String attrName) {
    }

    /**
     * toast
     */
    @Deprecated
    private void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

}
