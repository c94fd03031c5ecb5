/*
 * Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which is not served by Maven
 * Central. Replaces XGPushManager.registerPush. Here registering generates a device token
 * once per app (kept in the app's preferences, so later registrations return the same one) and
 * hands it to the XGIOperateCallback on the main thread. deliverTextMessage plays the XG server:
 * it broadcasts a message to this app's XGPushBaseReceiver the way the SDK does.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;

/**
 * Registration and message delivery.
 */
public class XGPushManager {

    private static final String TAG = "XGPush";
    private static final SecureRandom sRandom = new SecureRandom();

    private XGPushManager() {
    }

    /**
     * Registers this device; the token arrives later through callback.onSuccess(token, 0).
     */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            String token;
            synchronized (XGPushManager.class) {
                token = XGPushConfig.getToken(appContext);
                if (token.isEmpty()) {
                    token = newToken();
                    XGPushConfig.prefs(appContext).edit().putString(XGPushConfig.KEY_TOKEN, token).apply();
                }
            }
            if (XGPushConfig.isDebug(appContext)) {
                Log.d(TAG, "registerPush token=" + token);
            }
            if (callback != null) {
                callback.onSuccess(token, 0);
            }
        });
    }

    /**
     * Delivers a pass-through message to this app, as the XG service would: a broadcast with
     * XGPushBaseReceiver.ACTION_PUSH_MESSAGE that ends in onTextMessage.
     */
    public static void deliverTextMessage(Context context, String title, String content, String customContent) {
        Intent intent = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(XGPushBaseReceiver.EXTRA_TITLE, title);
        intent.putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content);
        intent.putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent);
        if (XGPushConfig.isDebug(context)) {
            Log.d(TAG, "deliverTextMessage customContent=" + customContent);
        }
        context.sendBroadcast(intent);
    }

    private static String newToken() {
        byte[] bytes = new byte[20];
        sRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
