/*
 * Eagerly built singleton holding two process-wide flags: whether the app is locked and whether an
 * MkInfo check is pending. Volatile fields give lock-free reads and the setters are synchronized.
 * The public answers also consult SharedPreferenceHelper, so each stored flag only counts while
 * its matching setting allows it.
 */
package com.quarevia.mobiletoken.service;

import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;

public final class AppRuntimeState implements IAppLockService, IMkInfoCheckService {

    private volatile boolean mAppCurrentLocked;

    private volatile boolean mNeedCheckMkInfo;

    private static volatile AppRuntimeState sInstance = new AppRuntimeState();

    public static AppRuntimeState getInstance() {
        return sInstance;
    }

    private AppRuntimeState() {
        // Starts locked only when a local PIN exists.
        mAppCurrentLocked = isOpenAppLockInSettings();
        mNeedCheckMkInfo = false;
    }

    @Override
    public boolean isAppCurrentLocked() {
        // Without a local PIN this reports unlocked whatever the raw flag holds; getAppLockState
        // returns the raw flag unchanged.
        return isOpenAppLockInSettings() ? mAppCurrentLocked : false;
    }

    boolean isOpenAppLockInSettings() {
        return SharedPreferenceHelper.hasLocalPIN();
    }

    @Override
    public void setAppUnlocked() {
        setAppLockState(false);
    }

    @Override
    public boolean getAppLockState() {
        return mAppCurrentLocked;
    }

    @Override
    public synchronized void setAppLockState(boolean lockState) {
        mAppCurrentLocked = lockState;
    }

    @Override
    public boolean needCheck() {
        return getNeedCheck() && SharedPreferenceHelper.isCloudTokenServiceEnabled();
    }

    @Override
    public boolean getNeedCheck() {
        return mNeedCheckMkInfo;
    }

    @Override
    public synchronized void setNeedCheck(boolean needCheck) {
        mNeedCheckMkInfo = needCheck;
    }
}
