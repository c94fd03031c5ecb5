/*
 * Measures how far the device clock is from network time, off the main thread. It asks the NTP
 * servers listed in resources in order, stops at the first that answers, and stores the offset in
 * SyncedTime. The Boolean result says whether any server replied.
 */
package com.quarevia.mobiletoken.common;

import android.content.Context;
import android.net.SntpClient;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.quarevia.mobiletoken.R;
import com.quarevia.utils.SyncedTime;

import java.util.Calendar;

public class SyncTimeTask extends AsyncTask<Integer, Integer, Boolean> {
	private Context context;

	public SyncTimeTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {
		boolean hasSucceed = false;
		String[] ntpServers = context.getResources().getStringArray(
				R.array.ntp_servers);
		for (String host : ntpServers) {
			SntpClient client = new SntpClient();
			// Each server gets up to 5000 ms before the next one is tried.
			if (client.requestTime(host, 5000)) {
				// This is the NTP time at the reference point plus the time elapsed since then.
				// For example, NTP 1,000,000 at reference 500, with elapsedRealtime 700, gives
				// 1,000,200. A positive drift means the device clock is behind.
				long now = client.getNtpTime() + SystemClock.elapsedRealtime()
						- client.getNtpTimeReference();
				long drift = now - Calendar.getInstance().getTimeInMillis();
				SyncedTime.getInstance().setDrift(drift);
				hasSucceed = true;
				break;
			}
		}

		return hasSucceed;
	}

	@Override
	protected void onPostExecute(Boolean isSucceed) {
		if (!isSucceed) {
			
		}else{
			
		}
	}
}
