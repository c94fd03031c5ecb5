/*
 * Callbacks for whole-app foreground and background moves, sent by AppActivityLifecycleCallbacks.
 */
package com.quarevia.mobiletoken.service.lifecycle;

public interface IAppFrontBackSwitchListener {

    void onAppInFront();

    void onAppInBackground();
}
