/*
 * Contract for reading and changing the app's lock state.
 */
package com.quarevia.mobiletoken.service;

public interface IAppLockService {

    boolean isAppCurrentLocked();

    void setAppUnlocked();

    boolean getAppLockState();

    void setAppLockState(boolean lockState);
}
