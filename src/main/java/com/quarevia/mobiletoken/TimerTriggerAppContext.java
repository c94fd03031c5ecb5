package com.quarevia.mobiletoken;

import android.app.Application;
import android.os.Handler;

import com.google.common.eventbus.EventBus;
import com.quarevia.mobiletoken.thread.TimeTriggerHandlerThread;

/**
 * Application base that owns the global event bus and a timer posting one {@link TimeoutEvent}
 * per second on it. Subscribers (notification and app widget updaters) are called on the timer
 * thread, not on the main thread.
 */
public abstract class TimerTriggerAppContext extends Application {

    private static final long TIMEOUT_INTERVAL_MILLIS = 1000L;

    /**
     * Posted once per timer tick; it carries no data, subscribers read the current time themselves.
     */
    public static class TimeoutEvent {
    }

    private final EventBus mGlobalEventBus = new EventBus("global");

    private TimeTriggerHandlerThread mTimerThread;
    private volatile Handler mTimerHandler;

    private final Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            mGlobalEventBus.post(new TimeoutEvent());
            // Rescheduled after each post, so a slow subscriber delays the next tick instead of
            // piling ticks up. A null handler means the timer was stopped meanwhile.
            Handler handler = mTimerHandler;
            if (handler != null) {
                handler.postDelayed(this, TIMEOUT_INTERVAL_MILLIS);
            }
        }
    };

    public EventBus getGlobalEventBus() {
        return mGlobalEventBus;
    }

    /**
     * Starts the one-second timer on its own handler thread. Calling it again while it runs does
     * nothing.
     */
    protected synchronized void startTimer() {
        if (mTimerThread != null) {
            return;
        }
        mTimerThread = new TimeTriggerHandlerThread("TimeTriggerHandlerThread");
        mTimerThread.start();
        mTimerHandler = new Handler(mTimerThread.getLooper());
        mTimerHandler.postDelayed(mTimeoutTask, TIMEOUT_INTERVAL_MILLIS);
    }

    /**
     * Stops the timer and its thread; no further event is posted.
     */
    protected synchronized void stopTimer() {
        if (mTimerThread == null) {
            return;
        }
        mTimerHandler.removeCallbacks(mTimeoutTask);
        mTimerThread.quitSafely();
        mTimerThread = null;
        mTimerHandler = null;
    }

    @Override
    public void onTerminate() {
        stopTimer();
        super.onTerminate();
    }
}
