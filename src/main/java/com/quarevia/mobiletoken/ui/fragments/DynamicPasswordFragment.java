/*
 * Shows the current one-time password, a countdown bar to the next password change, the company
 * logo and a token-expiry notice. onViewCreated runs initViews first, because initExpireTime,
 * checkLogo and startRefreshPassword all use the view fields it sets. The logo comes either from
 * the stored bitmap or from a background download. A Timer thread produces a new password and the
 * seconds remaining every second. Worker threads never touch views: they post what-coded messages
 * to the handler, which does every UI update. onDestroyView cancels the Timer.
 */
package com.quarevia.mobiletoken.ui.fragments;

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
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.helper.ImageHelper;
import com.quarevia.mobiletoken.helper.MessageHelper;
import com.quarevia.mobiletoken.helper.NetHelper;
import com.quarevia.mobiletoken.helper.SQLiteHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.MobileTokenManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class DynamicPasswordFragment extends Fragment{
	private final static String TAG = DynamicPasswordFragment.class.getSimpleName();
	
	private Timer timer;
	private static final int MSG_FAIL_CONNECT_INTERNET = 0;
	private static final int MSG_UPDATE_LOGO_IMAGE_VIEW = 1;
	private static final int MSG_FAIL_CHECK_UPDATE= 2;
	private static final int MST_CHANGETO_DEFAULT_LOGO = 3;
	private static final int MSG_UPDATE_PASSWORD_TEXT = 4;
	private static final int MSG_UPDATE_TIME_PROGRESS = 5;

	private SimpleDateFormat formatterDay = new SimpleDateFormat("yyyy-MM-dd");
	
	private TextView tvPassword;
	private ImageView ivLogo;
	private ProgressBar pbTimer;
	private TextView tvExpireAlert;
	private LinearLayout linearLogo;
	private LinearLayout linearPassword;
	private LinearLayout linearExpire;
	
	private Button btnReactivate;
	
	/**
	 * Resolved once when the fragment is constructed, from the AppContext singleton; every
	 * password, step, expiry and logo value below comes from this manager.
	 */
	private MobileTokenManager mobileTokenManager = AppContext.getInstance().getMobileTokenManager();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the layout root's own layout_* attributes are not
		// applied.
		return inflater.inflate(R.layout.fragment_dynamicpassword, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		initExpireTime();
		
		checkLogo();
		startRefreshPassword();
	}
	
	private void checkLogo(){
		// A valid stored logo is posted through the handler, like the downloaded one, so both
		// paths share the same UI update.
		if(mobileTokenManager.isCompanyLogoValid()){
			Bitmap logoBitmap = mobileTokenManager.getCompanyLogoBitmap();
			MessageHelper.sendMessage(handler, MSG_UPDATE_LOGO_IMAGE_VIEW, logoBitmap);
		}else{
			startDownloadImageLogoTask();
		}
	}
	
	/**
	 * Starts from the default state (password box shown, expire box and alert hidden), then
	 * switches to the expire box when expired. Otherwise the alert shows for 0 to 7 remaining
	 * days: 0 gives the "today" text and 3 gives part1 + "3" + part2; more than 7 days hides it.
	 */
	public void initExpireTime(){
		linearExpire.setVisibility(View.GONE);
		linearPassword.setVisibility(View.VISIBLE);
		
		tvExpireAlert.setVisibility(View.GONE);
		if(mobileTokenManager.isMobileExpired()){
			linearExpire.setVisibility(View.VISIBLE);
			linearPassword.setVisibility(View.GONE);
		}else{
			tvExpireAlert.setVisibility(View.VISIBLE);
			int intervalDays = mobileTokenManager.getMobileTokenExpiredIntervalDays();
			if(0 == intervalDays){
				tvExpireAlert.setText(getString(R.string.expire_alert_today));
			}else if(intervalDays <= 7){
				StringBuffer buffer = new StringBuffer();
				buffer.append(getString(R.string.expire_alert_part1));buffer.append(Long.toString(intervalDays));buffer.append(getString(R.string.expire_alert_part2));
				String alertMessage = buffer.toString();
				tvExpireAlert.setText(alertMessage);
			}else{
				tvExpireAlert.setVisibility(View.GONE);
			}
		}
	}
	
	private void initViews(View view){
		// Sizes the logo area from the screen height and looks up every view the other methods
		// use, so it must run before them.
		WindowManager wm = getActivity().getWindowManager();
		// 获取屏幕当前分辨率的高度
		int screenHeight = wm.getDefaultDisplay().getHeight();
		
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();  
		  if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){  
			  actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());  
		  }  
		
		// The logo area takes 38.2% of the screen height minus the action bar. For example, 1920
		// px with a 168 px bar gives 1920*382/1000 = 733, minus 168 = 565 px.
		int logoImageLayoutHeight = screenHeight * 382 / 1000 - actionBarHeight;
		linearLogo = (LinearLayout)view.findViewById(R.id.ll_logo_field);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,logoImageLayoutHeight);
		linearLogo.setLayoutParams(params);
		
		linearPassword = (LinearLayout)view.findViewById(R.id.ll_password_box);
		linearPassword.setVisibility(View.VISIBLE);
		linearExpire = (LinearLayout)view.findViewById(R.id.ll_expiretime_box);
		linearExpire.setVisibility(View.GONE);
		btnReactivate = (Button)view.findViewById(R.id.btn_reactivate);
		btnReactivate.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(v.getId() == R.id.btn_reactivate){
					// App state is set to 4 before the choose-way activity opens.
					AppContext.getInstance().setAppstate(4);
					UIHelper.startChooseWayActivity(getActivity());
				}
			}
		});
		
		tvPassword = (TextView)view.findViewById(R.id.tv_password);
		Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fzltcxhjt.TTF");
		tvPassword.setTypeface(typeFace);
		ivLogo = (ImageView)view.findViewById(R.id.iv_logo);
		
		pbTimer = (ProgressBar)view.findViewById(R.id.progressbar_timer);
		// The bar's maximum equals the time step, so the progress value posted each second is the
		// seconds left in the current step.
		pbTimer.setMax((int)mobileTokenManager.getTimeStep());
		
		tvExpireAlert = (TextView)view.findViewById(R.id.tv_expire_alert);
		tvExpireAlert.setVisibility(View.GONE);
	}
	
	@Deprecated
	private MobileToken mobileToken;
	@Deprecated
	private void initToken(){
		boolean logoDownloadFlag = false;
		Cursor c = SQLiteHelper.getInstance(getActivity()).queryAllRows();
		ActivateConfigs tempActivateConfigs = AppContext.getInstance().getActivateConfigs();
		mobileToken = AppContext.getInstance().getToken();
		
		while (c.moveToNext()) {
			String tmpKey = c.getString(c.getColumnIndex("conf_key"));
			String tmpValue = c.getString(c.getColumnIndex("conf_value"));
			
			if(tmpKey.equals("companyName")){
				byte[] picData = c.getBlob(c.getColumnIndex("conf_blob_value"));
				if (picData == null) {
					logoDownloadFlag = true;
				} else {
					logoDownloadFlag = false;
					Bitmap logoBitmap = BitmapFactory.decodeByteArray(picData, 0, picData.length);
					MessageHelper.sendMessage(handler, MSG_UPDATE_LOGO_IMAGE_VIEW, logoBitmap);
				}
			}else if(tmpKey.equals("serviceId")){
				tempActivateConfigs.setServiceId(tmpValue);
			}else if(tmpKey.equals("seed")){
				mobileToken.setSeed(tmpValue);
			}else if(tmpKey.equals("timeStep")){
				// Empty numeric values are skipped so parseInt is not called on "" and the
				// existing value is kept.
				if (!tmpValue.isEmpty()) {
					mobileToken.setTimeStep(Integer.parseInt(tmpValue));
				}
			}else if(tmpKey.equals("serial")){
				mobileToken.setSerial(tmpValue);
			}else if(tmpKey.equals("passwordLength")){
				if (!tmpValue.isEmpty()) {
					mobileToken.setPasswordLength(Integer.parseInt(tmpValue));
				}
			}
		}
		c.close();
		
		// start refreshing the password
		if (mobileToken.getSerial() != null && mobileToken.getSeed() != null) {
			startRefreshPassword();
		}
		if(logoDownloadFlag) {
			startDownloadImageLogoTask();
		}
	}
	
	private void startRefreshPassword(){
		// Runs on the Timer's own thread, which is why results go to the handler instead of
		// straight to the views.
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				String newPassword = mobileTokenManager.generatePassword();
				
				Calendar nowCalendar = Calendar.getInstance();
				// 秒数取余
				long differTime = mobileTokenManager.getTimeStep() - (nowCalendar.getTimeInMillis() / 1000) % mobileTokenManager.getTimeStep();
				MessageHelper.sendMessage(handler, MSG_UPDATE_PASSWORD_TEXT, newPassword);
				MessageHelper.sendMessage(handler, MSG_UPDATE_TIME_PROGRESS, (int)differTime);
			}
		};
		// A zero delay fills the password immediately; after that it repeats every 1000 ms.
		timer.schedule(timerTask, 0, 1000);
	}
	
	@Override
	public void onDestroyView(){
		// Cancelling stops the task from posting updates for views that are being destroyed. timer
		// stays null if onViewCreated never ran.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroyView();
	}
	
	private void startDownloadImageLogoTask() {
		// The network fetch runs on a plain thread. On success the bytes are saved through the
		// manager and the bitmap is read back from it. A null result posts the connection-failure
		// toast, while exceptions are only printed.
		new Thread() {
			public void run() {
				super.run();
				String serviceId = mobileTokenManager.getServiceId();
				String url = ImageHelper.getFullImageDownloadURL(serviceId);
				try {
					byte[] logoData = NetHelper.getBitmapBytesFormWeb(url);
					if (logoData != null) {
						mobileTokenManager.updateLogoImageData(logoData);
						Bitmap logoBitmap = mobileTokenManager.getCompanyLogoBitmap();
						MessageHelper.sendMessage(handler, MSG_UPDATE_LOGO_IMAGE_VIEW, logoBitmap);
					} else {
						MessageHelper.sendMessage(handler, MSG_FAIL_CONNECT_INTERNET);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * A Handler built with no arguments binds to the looper of the thread constructing the
	 * fragment, and handleMessage runs there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_FAIL_CONNECT_INTERNET:
				// The download can finish after the fragment has left its activity, so the toast
				// is shown only while isAdded() is true.
				if (isAdded()) {
					Toast.makeText(getActivity(), getString(R.string.fail_connect_internet), Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_FAIL_CHECK_UPDATE:
				Toast.makeText(getActivity(), getString(R.string.fail_check_update), Toast.LENGTH_SHORT).show();
				break;
			case MST_CHANGETO_DEFAULT_LOGO:
				ivLogo.setImageResource(R.mipmap.default_logo);
				break;
			case MSG_UPDATE_LOGO_IMAGE_VIEW:
				ivLogo.setImageBitmap((Bitmap) msg.obj);
				break;
			case MSG_UPDATE_PASSWORD_TEXT:
				tvPassword.setText((String) msg.obj);
				break;
			case MSG_UPDATE_TIME_PROGRESS:
				pbTimer.setProgress((Integer) msg.obj);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
}
