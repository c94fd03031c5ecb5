/*
 * Counts activities that are started but not yet stopped to tell when the app as a whole moves
 * between foreground and background, and passes each move to a fixed list of listeners. The start
 * that lifts the count from zero fires onAppInFront on every listener, and the stop that brings it
 * back to zero fires onAppInBackground. Both listeners are built in the constructor around the
 * shared AppRuntimeState instance.
 */
package com.quarevia.mobiletoken.service.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.quarevia.mobiletoken.service.AppRuntimeState;

import java.util.ArrayList;
import java.util.List;

public class AppActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Number of activities between onActivityStarted and onActivityStopped; when the new activity
     * starts before the old one stops, a switch between them goes 1, 2, 1 and fires nothing.
     */
    private int mActivityCount = 0;


    private List<IAppFrontBackSwitchListener> services = new ArrayList<>();

    public AppActivityLifecycleCallbacks() {

        // Listeners are called in insertion order, so the lock listener always runs before the key
        // check listener.
        services.add(new AppLockListener(AppRuntimeState.getInstance()));
        services.add(new MkInfoCheckListener(AppRuntimeState.getInstance()));
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Tested before the increment so that only the move out of zero counts as coming to the
        // front.
        if (mActivityCount == 0) {
            for (IAppFrontBackSwitchListener service : services) {
                service.onAppInFront();
            }
        }
        mActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decremented before the test so that the last stop sees zero.
        mActivityCount--;
        if (mActivityCount == 0) {
            for (IAppFrontBackSwitchListener service : services) {
                service.onAppInBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
