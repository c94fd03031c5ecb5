/*
 * Checks whether the app's signing-certificate MD5 digest, obtained once through Common and
 * cached, matches a fixed hex constant. The single shared instance serves all callers, and both
 * public methods are synchronized and fill the cache before reading it.
 */
package com.quarevia.mobiletoken.helper;

import android.content.Context;
import android.text.TextUtils;

import com.quarevia.mobiletoken.util.Common;

/**
 * app 验签助手
 */
public class AppSignChecker {

    private static final AppSignChecker INSTANCE = new AppSignChecker();

    private static final String SIGN_MD5_HEX = "E9C3862BBA8E06C5F053252495BDCDB3";

    /**
     * Stays null until the first lookup and is fetched again while null or empty.
     */
    private String mCurrentSignatureInM5withHex;

    public static AppSignChecker getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isSignRight(Context context) {
        initializeIfNeed(context);
        // Case is ignored, so a lowercase hex digest still matches, and a null cached value gives
        // false.
        return SIGN_MD5_HEX.equalsIgnoreCase(mCurrentSignatureInM5withHex);
    }

    private void initializeIfNeed(Context context) {
        if (TextUtils.isEmpty(mCurrentSignatureInM5withHex)) {
            mCurrentSignatureInM5withHex = Common.getSignatureWithMD5ByHex(context);
            LogHelper.d("Signature:" + mCurrentSignatureInM5withHex);
        }
    }

    public synchronized String getCurrentSignatureInM5withHex(Context context) {
        initializeIfNeed(context);
        return mCurrentSignatureInM5withHex;
    }
}
