/*
 * Locks the app again when it comes back to the foreground after more than three minutes in the
 * background, and never clears a lock that is already set. onAppInBackground stamps the time, and
 * onAppInFront compares that stamp with the current time.
 */
package com.quarevia.mobiletoken.service.lifecycle;

import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.service.IAppLockService;

public final class AppLockListener implements IAppFrontBackSwitchListener {

    /**
     * 3 * 60 * 1000 = 180000 ms.
     */
    private static final long REACTIVATE_APP_LOCK_TIME_INTERVAL_IN_MILLS = 3 * 60 * 1000;

    private IAppLockService mService;
    private long mLatestInBackgroundTime;


    public AppLockListener(IAppLockService mService) {
        this.mService = mService;
        mLatestInBackgroundTime = 0;
    }

    private boolean isAppInBackgroundTooLongTime() {
        long duration = System.currentTimeMillis() - mLatestInBackgroundTime;
        return duration > REACTIVATE_APP_LOCK_TIME_INTERVAL_IN_MILLS;
    }

    @Override
    public void onAppInFront() {

        LogHelper.d("onAppInFront");

        // Zero means the app has not gone to the background since this listener was built, so the
        // first foreground event at launch leaves the lock state alone.
        if (mLatestInBackgroundTime > 0) {
            boolean oldState = mService.getAppLockState();
            // The OR keeps an existing lock. For example, an unlocked app away for 200000 ms gets
            // locked because 200000 > 180000, while after 60000 ms away it stays unlocked.
            boolean shouldLock = oldState || isAppInBackgroundTooLongTime();
            mService.setAppLockState(shouldLock);
        }
    }

    @Override
    public void onAppInBackground() {
        LogHelper.d("onAppInBackground");
        mLatestInBackgroundTime = System.currentTimeMillis();
    }

}
