/*
 * Stand-in for the Huawei HMS push SDK (com.huawei.hms.aaid, com.huawei.hms.push), which is not
 * served by Maven Central. Replaces HmsInstanceId.getInstance / getToken. Here getToken returns a push
 * token generated once per app and kept in the app's preferences.
 */
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.SecureRandom;

/**
 * Token of this app instance.
 */
public class HmsInstanceId {

    /** The only scope of push tokens. */
    public static final String SCOPE_HCM = "HCM";

    private static final String PREFS_NAME = "hms_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final SecureRandom sRandom = new SecureRandom();

    private final Context mContext;

    private HmsInstanceId(Context context) {
        mContext = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        return new HmsInstanceId(context);
    }

    /**
     * Returns the push token, creating it on first use. Blocking in the real SDK, so callers run
     * it off the main thread; fails for an empty app id or a scope other than "HCM".
     */
    public String getToken(String appId, String scope) {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId must not be empty");
        }
        if (!SCOPE_HCM.equals(scope)) {
            throw new IllegalArgumentException("unsupported scope: " + scope);
        }
        synchronized (HmsInstanceId.class) {
            String token = prefs().getString(KEY_TOKEN, "");
            if (token.isEmpty()) {
                token = renewToken();
            }
            return token;
        }
    }

    /**
     * Replaces the token of this app with a new one and returns it.
     */
    private String renewToken() {
        byte[] bytes = new byte[32];
        sRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        String token = sb.toString();
        synchronized (HmsInstanceId.class) {
            prefs().edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
