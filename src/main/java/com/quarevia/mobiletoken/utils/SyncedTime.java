/*
 * A single shared clock that adds a stored millisecond offset to the device time. getTime and
 * getCalendar both go through getTimeInMillis, so every reading carries the same offset.
 */
package com.quarevia.mobiletoken.utils;

import java.util.Calendar;
import java.util.Date;

public class SyncedTime {
    private static SyncedTime instance = null;

    /**
     * A value of 0 leaves device time unchanged; for example, with drift -1500 a device reading of
     * 10000 becomes 8500.
     */
    private long drift = 0;

    private SyncedTime() {}

    public static synchronized SyncedTime getInstance(){
        if(instance == null){
            instance = new SyncedTime();
        }

        return instance;
    }

    /**
     * Replaces the offset rather than adding to it.
     */
    public void setDrift(long milliseconds) {
        drift = milliseconds;
    }

    /**
     * return current time in milliseconds, adjusted by the drift
     */
    public long getTimeInMillis() {
        return Calendar.getInstance().getTimeInMillis() + drift;
    }

    public Date getTime() {
        return new Date(getTimeInMillis());
    }

    public Calendar getCalendar() {
        // A new Calendar is built on each call.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTimeInMillis());
        return calendar;
    }
}
