package com.quarevia.mobiletoken.service;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the activities that registered themselves, so the whole app can be closed at once.
 * Activities never unregister, so they are held weakly and dropped once collected or finishing.
 */
public class AppManager {

    private static volatile AppManager sInstance;

    private final List<WeakReference<Activity>> mActivities = new ArrayList<>();

    private AppManager() {
    }

    public static AppManager getInstance() {
        if (sInstance == null) {
            synchronized (AppManager.class) {
                if (sInstance == null) {
                    sInstance = new AppManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Adding the same activity twice keeps a single entry.
     */
    public synchronized void addActivity(Activity activity) {
        Iterator<WeakReference<Activity>> iterator = mActivities.iterator();
        while (iterator.hasNext()) {
            Activity held = iterator.next().get();
            if (held == null || held.isFinishing()) {
                iterator.remove();
            } else if (held == activity) {
                return;
            }
        }
        mActivities.add(new WeakReference<>(activity));
    }

    /**
     * Finishes every held activity, the most recently added first, and forgets them all.
     *
     * @param context the caller's context; the activities to close are the held ones
     */
    public synchronized void AppExit(Context context) {
        for (int i = mActivities.size() - 1; i >= 0; i--) {
            Activity activity = mActivities.get(i).get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        mActivities.clear();
    }
}
