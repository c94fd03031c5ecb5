/*
 * Reports whether a gesture lock pattern has been saved by checking the "lock_key" entry of the
 * private "lock" shared preferences, through a lazily created single instance.
 */
package com.quarevia.mobiletoken.service;

import android.content.Context;
import android.content.SharedPreferences;

public class GestureManager {

	
	private static GestureManager instance;
	private static Context mContext = null;

	/**
	 * The first caller's context is kept; contexts passed on later calls are ignored.
	 */
	public static GestureManager getInstance(Context context) {
		if (instance == null) {
			instance = new GestureManager(context);
		} 
		return instance;
	}

	private GestureManager() {

	}

	private GestureManager(Context context) {
		mContext = context;
	}
	


	public boolean isGestPasswordValid(){
		SharedPreferences settings = mContext.getSharedPreferences("lock",Context.MODE_PRIVATE);
		String lockPattenString = settings.getString("lock_key", null);
		
		if(lockPattenString==null){
			return false;
		}
		return true;
	}


	
}
