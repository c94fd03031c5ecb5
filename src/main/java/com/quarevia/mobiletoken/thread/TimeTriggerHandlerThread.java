package com.quarevia.mobiletoken.thread;

import android.os.HandlerThread;

/**
 * @see HandlerThread
 *
 */
public class TimeTriggerHandlerThread extends HandlerThread {

    /**
     * @param threadName
     *            Name for the handler thread
     */
    public TimeTriggerHandlerThread(String threadName) {
        super(threadName);
    }

}
