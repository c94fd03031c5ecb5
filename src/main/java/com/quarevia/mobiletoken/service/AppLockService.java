/*
 * Keeps one process-wide flag saying whether the app must be unlocked before use, and the lock
 * exists only while a local PIN is stored. The flag starts set when a PIN exists and is cleared by
 * setAppUnlocked. onAppInFront sets it again when the app spent more than three minutes in the
 * background, measured from the time onAppInBackground recorded.
 */
package com.quarevia.mobiletoken.service;

import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;

/**
 * 应用锁服务(单例模式)
 */

public final class AppLockService {

    private static volatile AppLockService sInstance;
    private boolean mAppCurrentLocked;
    /**
     * Zero until the first onAppInBackground, which keeps onAppInFront from locking on the very
     * first start.
     */
    private long mLatestInBackgroundTime;
    private final static long REACTIVATE_APP_LOCK_TIME_INTERVAL_IN_MILLS = 3 * 60 * 1000;


    public static AppLockService getInstance() {
        if (sInstance == null) {
            synchronized (AppLockService.class) {
                if (sInstance == null) {
                    sInstance = new AppLockService();
                }
            }
        }
        return sInstance;
    }

    private AppLockService() {
        mAppCurrentLocked = isOpenAppLockInSettings();
        mLatestInBackgroundTime = 0;
    }

    public boolean isAppCurrentLocked() {
        if (!isOpenAppLockInSettings()) {
            return false;
        }
        return mAppCurrentLocked;
    }

    private boolean isAppInBackgroundTooLongTime() {
        return System.currentTimeMillis() - mLatestInBackgroundTime > REACTIVATE_APP_LOCK_TIME_INTERVAL_IN_MILLS;
    }

    public void setAppUnlocked() {
        mAppCurrentLocked = false;
    }

    public void onAppInFront() {
        LogHelper.d("onAppInFront");
        if (mLatestInBackgroundTime > 0) {
            // The OR keeps an existing lock, so only setAppUnlocked can clear it.
            mAppCurrentLocked = mAppCurrentLocked || isAppInBackgroundTooLongTime();
        }
    }

    public void onAppInBackground() {
        LogHelper.d("onAppInBackground");
        mLatestInBackgroundTime = System.currentTimeMillis();
    }

    public boolean isOpenAppLockInSettings() {
        return SharedPreferenceHelper.hasLocalPIN();
    }

}
