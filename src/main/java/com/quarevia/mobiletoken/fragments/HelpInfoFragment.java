/*
 * Shows the token serial, its expiry, the device clock and a network-synced time, with the clock
 * values refreshed about once per second. onViewCreated binds the views, fills the serial and
 * expiry from SQLiteHelper config rows, starts a one-second Timer and launches a SyncTimeTask.
 * Each timer tick runs on the Timer's own thread, so it only posts an UPDATE_PHONE_TIME message
 * carrying the device time to the handler, which rewrites the views on the thread the handler is
 * bound to. onDestroyView cancels the timer so ticks stop with the view.
 */
package com.quarevia.mobiletoken.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.common.MessageHelper;
import com.quarevia.mobiletoken.common.SQLiteHelper;
import com.quarevia.mobiletoken.common.SyncTimeTask;
import com.quarevia.utils.SyncedTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class HelpInfoFragment extends Fragment implements View.OnClickListener {
	public static final int UPDATE_PHONE_TIME = 201;
	/**
	 * Shared by the expiry, phone-time and internet-time displays, and used only from
	 * initExpireTime and the handler, not from the timer thread.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd  HH:mm:ss ");
	private LinearLayout llInternetTime;
	private LinearLayout llPhoneTime;
	private LinearLayout llSerial;
	private LinearLayout llExpireTime;
	private TextView mInternetTime;
	private TextView mPhoneTime;
	private TextView mTokenSerial;
	private TextView mExpireTime;
	private Timer timer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_helpinfo, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		new SyncTimeTask(getActivity()).execute();
	}

	private void initViews(View view) {
		llInternetTime = (LinearLayout) view.findViewById(R.id.ll_internettime);
		llPhoneTime = (LinearLayout) view.findViewById(R.id.ll_phonetime);
		llSerial = (LinearLayout) view.findViewById(R.id.ll_serial);
		llExpireTime = (LinearLayout) view.findViewById(R.id.ll_expiretime);
		llSerial.setOnClickListener(this);
		llPhoneTime.setOnClickListener(this);
		llInternetTime.setOnClickListener(this);
		llExpireTime.setOnClickListener(this);
		mInternetTime = (TextView) view.findViewById(R.id.tv_internet_time);
		mPhoneTime = (TextView) view.findViewById(R.id.tv_phone_time);
		mTokenSerial = (TextView) view.findViewById(R.id.tv_token_serial);
		mExpireTime = (TextView) view.findViewById(R.id.tv_expire_time);
		String serial = SQLiteHelper.getInstance(getActivity()).queryRowByConfigKey(
				"serial");
		mTokenSerial.setText(serial);
		initExpireTime();
		startRefreshTime();
	}

	public void initExpireTime() {
		// The row holds the expiry as epoch milliseconds in text form; a null or empty value means
		// the token never expires, and non-numeric text makes Long.valueOf throw
		// NumberFormatException.
		String expireTime = SQLiteHelper.getInstance(getActivity()).queryRowByConfigKey("expireTime");
		if (expireTime != null && !"".equals(expireTime)) {
			long expireTimeMillis = Long.valueOf(expireTime);
			// The expiry is compared with the device clock, not the synced time, so a wrong phone
			// clock can change which message is shown.
			if(expireTimeMillis < Calendar.getInstance().getTimeInMillis()){
				mExpireTime.setText(R.string.expiredTime_message);
			}else{
				String message = formatter.format(new Date(expireTimeMillis));
				mExpireTime.setText(message);
			}
		} else {
			mExpireTime.setText(R.string.never_expires_message);
		}
	}

	private void startRefreshTime() {
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so the views are not touched here; the handler
				// receives the timestamp as msg.obj.
				MessageHelper.sendMessage(handler, UPDATE_PHONE_TIME, getPhoneTime());
			}
		};
		// onDestroyView cancels this timer, so it stops ticking with the view.
		timer.schedule(timerTask, 0L, 1000L);
	}

	@Override
	public void onDestroyView() {
		// Cancelling stops future ticks; without it the task would keep posting to a handler whose
		// views belong to a destroyed view.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroyView();
	}

	private long getPhoneTime() {
		return System.currentTimeMillis();
	}

	@Override
	public void onClick(View v) {
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case UPDATE_PHONE_TIME:
				String sDateTime;
				// getPhoneTime returns System.currentTimeMillis, so zero is the only value treated
				// as "time unavailable".
				if ((Long) msg.obj == 0) {
					sDateTime = getString(R.string.can_not_get_phone_time);
				} else {
					Date date = new Date((Long) msg.obj);
					sDateTime = formatter.format(date);
				}
				mPhoneTime.setText(sDateTime);
				mInternetTime.setText(formatter.format(SyncedTime.getInstance().getTime()));
				// The serial is read again on every tick, so a value changed elsewhere, such as by
				// reactivation, appears within about a second.
				String serial = SQLiteHelper.getInstance(getActivity()).queryRowByConfigKey(
						"serial");
				mTokenSerial.setText(serial);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
}
