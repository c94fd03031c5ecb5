/*
 * Shows the current one-time password, a countdown bar and the issuer logo, with either an expiry
 * notice or a reactivate button. On view creation it sizes the layout and uses the stored
 * expireTime to pick which box is visible. It then loads token settings and the logo from the
 * SQLite config table into the Token and ActivateConfigs shared through AppContext. A Timer
 * ticking every second and a logo download thread both post results to the Handler, so views
 * change on the thread that created the fragment. The timer is cancelled in onDestroyView.
 */
package com.quarevia.mobiletoken.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.bean.ActivateConfigs;
import com.quarevia.mobiletoken.bean.Token;
import com.quarevia.mobiletoken.common.ImageHelper;
import com.quarevia.mobiletoken.common.MessageHelper;
import com.quarevia.mobiletoken.common.NetHelper;
import com.quarevia.mobiletoken.common.SQLiteHelper;
import com.quarevia.mobiletoken.ui.ActivateActivity;
import com.quarevia.utils.Common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class DynamicPasswordFragment extends Fragment {

	private static final String TAG = DynamicPasswordFragment.class
			.getSimpleName();

	private Token token;

	private TextView passwordTV;
	private TextView expireAlertTV;
	private ImageView logoIV;
	private ProgressBar timerPB;
	private Button btnReactivate;
	private Timer timer;
	private LinearLayout ll_expire;
	private LinearLayout ll_logo;
	private LinearLayout ll_password;

	private SimpleDateFormat formatterDay = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * This is the progress bar's scale, not a time step: the remaining part of each step is mapped
	 * onto 0 to 60.
	 */
	private static final int MAX_SECOND = 60;
	private static final int FAIL_CONNECT_INTERNET = 0;
	private static final int UPDATE_IMAGE_VIEW = 1;
	private static final int FAIL_CHECK_UPDATE = 2;
	private static final int CHANGE_DEFAULT_COM_LOGO = 3;
	private static final int UPDATE_PASSWORD_TEXT = 4;
	private static final int UPDATE_LEFT_TIME = 5;

	/**
	 * Receives work posted from the timer and download threads, with msg.obj carrying the password
	 * text, progress Integer or Bitmap as the code requires.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case UPDATE_PASSWORD_TEXT:
				passwordTV.setText((String)msg.obj);
				break;
			case UPDATE_LEFT_TIME:
				timerPB.setProgress((Integer)msg.obj);
				break;
			case UPDATE_IMAGE_VIEW:
				logoIV.setImageBitmap((Bitmap) msg.obj);
				break;
			case FAIL_CONNECT_INTERNET:
				// The toast needs an attached activity, and this message comes from a background
				// download that may finish after the fragment is detached.
				if (isAdded()) {
					Toast.makeText(getActivity(),
							getString(R.string.fail_connect_internet),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case FAIL_CHECK_UPDATE:
				Toast.makeText(getActivity(),
						getString(R.string.fail_check_update),
						Toast.LENGTH_SHORT).show();
				break;
			case CHANGE_DEFAULT_COM_LOGO:
				logoIV.setImageResource(R.mipmap.default_logo);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_dynamicpassword,
				null);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// initViews must run first because it looks up the views that initExpireTime and initToken
		// change.
		initViews(view);
		initExpireTime();
		initToken();
	}

	/**
	 * The expiry is stored as epoch milliseconds. A missing or empty value leaves the password
	 * shown and both notices hidden. A past time swaps the password box for the expire box.
	 * Otherwise an alert is shown only when 7 or fewer days remain.
	 */
	public void initExpireTime() {

		SQLiteHelper sharedHelper = SQLiteHelper.getInstance(getActivity());
		String expiryTimeString = sharedHelper
				.queryRowByConfigKey("expireTime");

		ll_expire.setVisibility(View.GONE);
		ll_password.setVisibility(View.VISIBLE);
		expireAlertTV.setVisibility(View.GONE);

		if (expiryTimeString != null && !"".equals(expiryTimeString)) {
			
			// Non-numeric text makes Long.valueOf throw NumberFormatException, which is not caught
			// here.
			long expriyTimeLong = Long.valueOf(expiryTimeString);

			if (expriyTimeLong < Calendar.getInstance().getTimeInMillis()) {
				ll_expire.setVisibility(View.VISIBLE);
				ll_password.setVisibility(View.GONE);
			} else {
				expireAlertTV.setVisibility(View.VISIBLE);
				try {
					int intervalDays = Common.daysBetween(Calendar
							.getInstance().getTime(), new Date(expriyTimeLong));
					// With 3 days left by Common.daysBetween, the text is part1 + "3" + part2;
					// with 8 or more, the alert is hidden again.
					if (intervalDays == 0)
						expireAlertTV
								.setText(getString(R.string.expire_alert_today));
					else if (intervalDays <= 7) {
						StringBuffer stringBuffer = new StringBuffer();
						stringBuffer.append(getString(R.string.expire_alert_part1));
						stringBuffer.append(Long.toString(intervalDays));
						stringBuffer.append(getString(R.string.expire_alert_part2));
						String text = stringBuffer.toString();
						expireAlertTV.setText(text);
					} else {
						expireAlertTV.setVisibility(View.GONE);
					}
				} catch (ParseException e) {
					expireAlertTV.setText("error in cal");
				}
			}
		}
	}

	private void initViews(View view) {
		WindowManager wm = this.getActivity().getWindowManager();
		int height = wm.getDefaultDisplay().getHeight();
		int actionBarHeight = 0;

		TypedValue tv = new TypedValue();
		if (this.getActivity().getTheme()
				.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
		}

		// The logo area is 38.2% of screen height minus the action bar. For example, a height of
		// 1920 and a bar of 168 give 733 (733.44 truncated) minus 168, which is 565 px.
		int logoImageLayoutHeight = height * 382 / 1000 - actionBarHeight;

		ll_logo = (LinearLayout) view.findViewById(R.id.ll_logo_field);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, logoImageLayoutHeight);
		ll_logo.setLayoutParams(params);
		ll_password = (LinearLayout) view.findViewById(R.id.ll_password_box);
		ll_password.setVisibility(View.VISIBLE);
		ll_expire = (LinearLayout) view.findViewById(R.id.ll_expiretime_box);
		ll_expire.setVisibility(View.GONE);

		btnReactivate = (Button) view.findViewById(R.id.btn_reactivate);
		btnReactivate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(),
						ActivateActivity.class);

				Bundle bundle = new Bundle();
				bundle.putBoolean("isInitialized", true);
				bundle.putString("parentActivity", "dynamicPassword");
				intent.putExtras(bundle);
				// The activity is started through the host activity, so the result arrives in that
				// activity's onActivityResult, not in this fragment.
				getActivity().startActivityForResult(intent, 0);
			}
		});

		passwordTV = (TextView) view.findViewById(R.id.tv_password);
		Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(),
				"fzltcxhjt.TTF");
		passwordTV.setTypeface(typeFace);

		logoIV = (ImageView) view.findViewById(R.id.iv_logo);

		timerPB = (ProgressBar) view.findViewById(R.id.progressbar_timer);
		timerPB.setMax(MAX_SECOND);

		expireAlertTV = (TextView) view.findViewById(R.id.tv_expire_alert);
		expireAlertTV.setVisibility(View.GONE);
	}

	/**
	 * Walks every config row and writes values into the Token and ActivateConfigs objects held by
	 * AppContext, changing that shared state. timeStep and passwordLength are skipped when empty
	 * because parseInt would throw on them.
	 */
	private void initToken() {
		boolean isDownloadImage = false;
		SQLiteHelper sharedHelper = SQLiteHelper.getInstance(getActivity());
		Cursor cursor = sharedHelper.queryAllRows();

		ActivateConfigs tempActivateConfigs = AppContext.getInstance()
				.getActivateConfigs();
		token = AppContext.getInstance().getToken();

		while (cursor.moveToNext()) {
			String tmpKey = cursor.getString(cursor
					.getColumnIndex("conf_key"));
			String tmpValue = cursor.getString(cursor
					.getColumnIndex("conf_value"));

			if (tmpKey.equals("companyName")) {
				byte[] logoBytes = cursor.getBlob(cursor
						.getColumnIndex("conf_blob_value"));
				// A null blob means no cached logo. The download waits until after the loop
				// because downloadImage reads serviceId from AppContext, which this loop sets.
				if (logoBytes == null) {
					isDownloadImage = true;
				} else {
					isDownloadImage = false;
					Bitmap bp = BitmapFactory.decodeByteArray(logoBytes, 0,
							logoBytes.length);
					MessageHelper.sendMessage(handler, UPDATE_IMAGE_VIEW, bp);

				}
			} else if (tmpKey.equals("serviceId")) {
				tempActivateConfigs.setServiceId(tmpValue);
			} else if (tmpKey.equals("seed")) {
				token.setSeed(tmpValue);
			} else if (tmpKey.equals("timeStep")) {
				if (!tmpValue.isEmpty()) {
					token.setTimeStep(Integer.parseInt(tmpValue));
				}
			} else if (tmpKey.equals("serial")) {
				token.setSerial(tmpValue);
			} else if (tmpKey.equals("passwordLength")) {
				if (!tmpValue.isEmpty()) {
					token.setPasswordLength(Integer.parseInt(tmpValue));
				}
			}
		}

		cursor.close();

		// The refresh timer starts only when both serial and seed were filled in from the table.
		if (token.getSerial() != null && token.getSeed() != null) {
			startRefreshPassword();
		}

		if (isDownloadImage)
			downloadImage();
	}

	private void startRefreshPassword() {

		timer = new Timer();

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {

				String password = token.getNewPassword();

				// With a time step of 30 and the clock at 1,000,000,015 s, the remainder is 15, so
				// leftTime is 15 and progress is 60*15/30 = 30. A time step of 0 would throw
				// ArithmeticException on the timer thread.
				long tempTime = Calendar.getInstance().getTimeInMillis() / 1000;
				long leftTime = token.getTimeStep() - tempTime
						% token.getTimeStep();
				long processTime = MAX_SECOND * leftTime / token.getTimeStep();
				MessageHelper
						.sendMessage(handler, UPDATE_PASSWORD_TEXT, password);
				MessageHelper.sendMessage(handler, UPDATE_LEFT_TIME, (int)processTime);
			}
		};

		// Runs at once and then every 1000 ms on the Timer's own thread, which is why results go
		// through the handler.
		timer.schedule(timerTask, 0, 1000);

	}

	@Override
	public void onDestroyView() {
		// The timer is null when the refresh was never started because the token was incomplete.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroyView();
	}

	/**
	 * Fetches the logo on a new thread. Null data posts the connection-failure toast. Success
	 * shows the bitmap and caches the bytes in the companyName row, so the next start skips the
	 * download. Exceptions are only printed.
	 */
	private void downloadImage() {

		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				String serviceId = AppContext.getInstance()
						.getActivateConfigs().getServiceId();
				String downloadURL = ImageHelper
						.getFullImageDownloadURL(serviceId);

				try {
					byte[] data = NetHelper.getBitmapBytesFormWeb(downloadURL);
					if (data != null) {
						Bitmap bp = BitmapFactory.decodeByteArray(data, 0,
								data.length);
						MessageHelper.sendMessage(handler, UPDATE_IMAGE_VIEW,
								bp);
						SQLiteHelper sharedHelper = SQLiteHelper
								.getInstance(getActivity());
						sharedHelper.updateLogoImageData(data);
					} else {
						MessageHelper.sendMessage(handler,
								FAIL_CONNECT_INTERNET);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();
	}
}
