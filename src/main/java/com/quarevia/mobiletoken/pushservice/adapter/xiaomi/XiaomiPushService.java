/*
 * Adapts Xiaomi push to IPushService. init stores the application context and routes the SDK's log
 * output into LogHelper. register calls MiPushClient.registerPush only when the code runs in the
 * app's main process, and only then stores the callback. getPushReceiverId asks the SDK for its
 * registration id, which needs the context set by init.
 */
package com.quarevia.mobiletoken.pushservice.adapter.xiaomi;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.pushservice.IPushService;
import com.quarevia.mobiletoken.pushservice.PushPlatFormType;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class XiaomiPushService implements IPushService {
    // 小米推送注册的APPID和APPKey
    public static final String APP_ID = "YOUR_XIAOMI_APP_ID";
    /**
     * Passed to registerPush together with APP_ID on every registration.
     */
    public static final String APP_KEY = "YOUR_XIAOMI_APP_KEY";

    public static final String TAG = "MIPUSH";
    private Context context;
    private RegisterCallback registerCallback;

    @Override
    public void init(Application application, boolean isDebug) {
        context = application.getApplicationContext();
        // 打开Log
        Logger.setLogger(application, new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                // Only the content text is logged as an error; the throwable handed over by the
                // SDK is not included.
                LogHelper.e(content);
            }

            @Override
            public void log(String content) {
                LogHelper.d(content);
            }
        });
    }

    @Override
    public void register(RegisterCallback registerCallback) {
        // In any other process, such as a separate service process, registration is skipped and
        // the new callback is not stored, so that callback is never notified.
        if (shouldInit()) {
            LogHelper.d("xiaomi register --> called");
            MiPushClient.registerPush(context, APP_ID, APP_KEY);
            this.registerCallback = registerCallback;
        }
    }

    /**
     * Returns true only when a running-process entry has both this process's pid and the
     * application's main process name from ApplicationInfo; otherwise, including when no entry
     * matches, it returns false.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        // Matching on pid and name together keeps another process of the same app from passing the
        // check.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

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
    public String getPushReceiverId() {
        return MiPushClient.getRegId(context);
    }

    @Override
    public void clearPushNotifications() {

    }

    @Override
    public int getPushPlatFormCode() {
        return PushPlatFormType.PUSH_PLATFORM_TYPE_XIAOMI;
    }

    @Override
    public String getPushPlatformName() {
        return "XIAOMI";
    }
}
