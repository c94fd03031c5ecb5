/*
 * Adapts Tencent Xinge push to IPushService. init stores the application as the context and
 * configures the SDK: auto start, pulling up other apps, and logcat output switched by isDebug. It
 * must run before register and getPushReceiverId, which both use that context. register stores the
 * callback and registers with XGPushManager, whose callback relays success or failure through
 * callRegisterCallbackSuccess and callRegisterCallbackFail. getPushReceiverId reads the token the
 * SDK keeps in its config.
 */
package com.quarevia.mobiletoken.pushservice.adapter.xinge;

import android.app.Application;
import android.content.Context;

import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.pushservice.IPushService;
import com.quarevia.mobiletoken.pushservice.PushPlatFormType;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

public class XingePushService implements IPushService {

    private Context context;
    private RegisterCallback registerCallback;


    @Override
    public void callRegisterCallbackSuccess(String regToken) {
        if (registerCallback != null) {
            registerCallback.onSuccess(regToken);
        }
    }

    @Override
    public void callRegisterCallbackFail(String error) {
        if (registerCallback != null) {
            registerCallback.onFail(error);
        }
    }

    @Override
    public void init(Application application, boolean isDebug) {
        LogHelper.d("XGPushConfig init");
        this.context = application;
        //打开自启动功能
        XGPushConfig.enableAutoStart(application, true);
        //允许拉起其它应用
        XGPushConfig.enablePullUpOtherApp(application, true);
        // 按调试开关控制logcat输出
        XGPushConfig.enableDebug(application, isDebug);
    }

    @Override
    public void register(RegisterCallback registerCallback) {
        // The callback is stored before registerPush, so a result delivered right away still finds
        // it.
        this.registerCallback = registerCallback;
        XGPushManager.registerPush(context,
                new XGIOperateCallback() {
                    @Override
                    public void onSuccess(Object data, int flag) {
                        LogHelper.d("注册成功，设备token为：" + data);
                        // Concatenating with an empty string turns the data object into text,
                        // giving the string "null" when data is null.
                        XingePushService.this.callRegisterCallbackSuccess("" + data);
                    }
                    @Override
                    public void onFail(Object data, int errCode, String msg) {
                        LogHelper.d("注册失败，错误码：" + errCode + ",错误信息：" + msg);
                        // Only the SDK message reaches the callback; the error code and data are
                        // logged but not passed on.
                        XingePushService.this.callRegisterCallbackFail(msg);
                    }
                });
    }

    @Override
    public String getPushReceiverId() {
        return XGPushConfig.getToken(context);
    }

    @Override
    public void clearPushNotifications() {

    }

    @Override
    public int getPushPlatFormCode() {
        return PushPlatFormType.PUSH_PLATFORM_TYPE_XINGE;
    }

    @Override
    public String getPushPlatformName() {
        return "XINGE";
    }
}
