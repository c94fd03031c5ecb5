/*
 * Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk, com.xiaomi.channel.commonutils),
 * which is not served by Maven Central. Replaces MiPushClient.registerPush / getRegId. Here registering generates a
 * regId once per app (kept in the app's preferences) and reports it, as the SDK does, by a
 * broadcast that reaches the app's PushMessageReceiver.onReceiveRegisterResult and
 * onCommandResult. deliverPassThroughMessage plays the MiPush server and sends a message to that
 * receiver.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Collections;

/**
 * Registration and message delivery.
 */
public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";

    private static final String PREFS_NAME = "mipush_stand_in";
    private static final String KEY_REG_ID = "reg_id";
    /** Result code of a registration with an empty app id or key. */
    private static final long ERROR_INVALID_APP = 70000001L;
    private static final String REG_ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final SecureRandom sRandom = new SecureRandom();

    private MiPushClient() {
    }

    /**
     * Registers this app; the result arrives later at the app's PushMessageReceiver.
     */
    public static void registerPush(Context context, String appId, String appKey) {
        Context appContext = context.getApplicationContext();
        MiPushCommandMessage result;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            result = new MiPushCommandMessage(COMMAND_REGISTER, Collections.emptyList(),
                    ERROR_INVALID_APP, "invalid appId or appKey");
        } else {
            String regId;
            synchronized (MiPushClient.class) {
                regId = getRegId(appContext);
                if (regId.isEmpty()) {
                    regId = newRegId();
                    prefs(appContext).edit().putString(KEY_REG_ID, regId).apply();
                }
            }
            result = new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId), 0L, null);
        }
        Logger.log("registerPush resultCode=" + result.getResultCode());
        send(appContext, PushMessageReceiver.ACTION_RECEIVE_MESSAGE, PushMessageReceiver.KIND_COMMAND, result);
    }

    /**
     * The regId of this app, or "" before the first successful registerPush.
     */
    public static String getRegId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    /**
     * A pass-through message: ends in onReceivePassThroughMessage.
     */
    public static void deliverPassThroughMessage(Context context, String content) {
        send(context, PushMessageReceiver.ACTION_RECEIVE_MESSAGE, PushMessageReceiver.KIND_PASS_THROUGH,
                new MiPushMessage(content));
    }

    private static void send(Context context, String action, String kind, Serializable payload) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_KIND, kind);
        intent.putExtra(PushMessageReceiver.EXTRA_PAYLOAD, payload);
        context.sendBroadcast(intent);
    }

    private static String newRegId() {
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < 64; i++) {
            sb.append(REG_ID_CHARS.charAt(sRandom.nextInt(REG_ID_CHARS.length())));
        }
        return sb.toString();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
