package com.quarevia.mobiletoken;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.pushservice.PushServiceCenter;
import com.quarevia.mobiletoken.service.TimeTickBroadcastReceiver;
import com.quarevia.mobiletoken.service.lifecycle.AppActivityLifecycleCallbacks;

/**
 * The application: holds the process-wide singleton and flags, wires the lifecycle callbacks and
 * the time tick receiver, and starts the one-second timer of the base class.
 */
public class AppContext extends TimerTriggerAppContext {

    private static AppContext sInstance;

    /**
     * Process-wide, so the update check runs once per process, not once per activity.
     */
    private boolean mHasCheckedForUpdate = false;

    /**
     * Set when a token has been added.
     */
    private boolean mNewTokenFlag = false;

    public static AppContext getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // LogHelper logs through Logger, which prints nothing without an adapter. Cleared first so
        // a second onCreate in the same process does not print every line twice.
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter());

        registerActivityLifecycleCallbacks(new AppActivityLifecycleCallbacks());

        // ACTION_TIME_TICK is only delivered to receivers registered at runtime.
        registerReceiver(new TimeTickBroadcastReceiver(), new IntentFilter(Intent.ACTION_TIME_TICK));

        // Before the user accepts the privacy policy, the SDKs are initialised from
        // IntroductionActivity instead.
        if (!SharedPreferenceHelper.isNeedShowUserPrivacyPolicy()) {
            initThirdPartSDK(this);
        }

        startTimer();
    }

    /**
     * Initialises the push SDK chosen for this device. Debug mode follows the debuggable flag of
     * the installed app.
     */
    public static void initThirdPartSDK(Application app) {
        boolean debug = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        PushServiceCenter.getInstance().setContext(app);
        PushServiceCenter.getInstance().getPushServiceInstance().init(app, debug);
    }

    public boolean hasCheckedForUpdate() {
        return mHasCheckedForUpdate;
    }

    public void setHasCheckedForUpdate(boolean hasCheckedForUpdate) {
        mHasCheckedForUpdate = hasCheckedForUpdate;
    }

    public boolean isNewTokenFlag() {
        return mNewTokenFlag;
    }

    public void setNewTokenFlag(boolean newTokenFlag) {
        mNewTokenFlag = newTokenFlag;
    }
}
