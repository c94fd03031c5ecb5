/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which is not served by Maven
 * Central. Replaces XGPushConfig; here it keeps the switches in the app's own preferences
 * and returns the device token that XGPushManager.registerPush generated for this app.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the XG client.
 */
public class XGPushConfig {

    static final String PREFS_NAME = "xg_push_stand_in";
    static final String KEY_TOKEN = "token";
    private static final String KEY_AUTO_START = "auto_start";
    private static final String KEY_PULL_UP_OTHER_APP = "pull_up_other_app";
    private static final String KEY_DEBUG = "debug";

    private XGPushConfig() {
    }

    public static void enableAutoStart(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_AUTO_START, enable).apply();
    }

    public static void enablePullUpOtherApp(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_PULL_UP_OTHER_APP, enable).apply();
    }

    /**
     * With debug on, XGPushManager logs what it does.
     */
    public static void enableDebug(Context context, boolean debug) {
        prefs(context).edit().putBoolean(KEY_DEBUG, debug).apply();
    }

    static boolean isDebug(Context context) {
        return prefs(context).getBoolean(KEY_DEBUG, false);
    }

    /**
     * The device token of this app, or "" before the first successful registerPush.
     */
    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
