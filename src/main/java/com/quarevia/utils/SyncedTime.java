/*
 * Gives a shared clock that adds a signed millisecond offset to device time. All three getters go
 * through getTimeInMillis, so they agree after setDrift.
 */
package com.quarevia.utils;

import java.util.Calendar;
import java.util.Date;

public class SyncedTime {
	private static SyncedTime instance = null;
	private long drift = 0;

	private SyncedTime() {

	}

	/**
	 * 延迟创建的单例,synchronized线程同步原语
	 */
	public static synchronized SyncedTime getInstance() {
		if (instance == null) {
			instance = new SyncedTime();
		}
		return instance;
	}

	/**
	 * A positive drift moves reported time ahead: 1500 adds 1.5 seconds.
	 */
	public void setDrift(long signedDriftInMilliseconds) {
		drift = signedDriftInMilliseconds;
	}

	public long getTimeInMillis() {
		return Calendar.getInstance().getTimeInMillis() + drift;
	}

	public Date getTime() {
		return new Date(getTimeInMillis());
	}

	public Calendar getCalendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getTimeInMillis());
		return calendar;
	}
}
