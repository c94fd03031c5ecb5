/*
 * Shows the favorite token from MultiTokensManager as a card with its logo, label, serial, current
 * password, a countdown bar, and either an expiry notice or a reactivate button. onStart fills the
 * card once through updateTokenLogo, updateDataToView and updateTokenStateToView. After
 * startRefreshUIWithTimes, the MSG_UPDATE_UI handler loop repeats those three calls about once per
 * second. Each refresh asks the manager for the favorite token again, so a change of favorite
 * shows on the next tick. The two arrow animators are built in onViewCreated, started in onResume
 * and cancelled in onPause and onDestroyView.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.ImageHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.widget.NumberProgressBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.Calendar;

public class TopTokenDetailFragment extends BaseHandlerFragment implements View.OnClickListener {

	/**
	 * Only MSG_UPDATE_UI drives the refresh loop; in handleMessage, MSG_FAIL_CONNECT_INTERNET is
	 * consumed with no visible effect and MSG_FAIL_CHECK_UPDATE shows a toast.
	 */
	private static final int MSG_FAIL_CHECK_UPDATE = 2;
	private static final int MSG_FAIL_CONNECT_INTERNET = 0;
	private static final int MSG_UPDATE_UI = 4;

	QMUIRoundButton mReactivateBtn;
	ImageView mTopTokenLogo;
	TextView mTopTokenSerial;
	TextView mTopTokenLabel;
	TextView mTopTokenPassword;
	NumberProgressBar mTopTokenProgressBar;
	TextView mTopTokenExpireAlert;
	ImageView iconUp1;
	ImageView iconUp2;
	TextView mFlipUpAlert;
	Animator mAnimatorUpIcon;
	Animator mAnimatorBottomIcon;

	/**
	 * Token whose logo was last requested; updateTokenLogo compares it by reference with the
	 * current favorite, so a different object for the same token still triggers a reload.
	 */
	private MobileToken mLastTokenRef = null;
	private MultiTokensManager mobileTokenManager;

	public TopTokenDetailFragment() {
		super();
		mobileTokenManager = MultiTokensManager.getInstance(AppContext.getInstance());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_top_token_detial, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mReactivateBtn = view.findViewById(R.id.top_token_btn_reactivate);
		mTopTokenLogo = view.findViewById(R.id.top_token_logo);
		mTopTokenSerial = view.findViewById(R.id.top_token_serial);
		mTopTokenLabel = view.findViewById(R.id.top_token_label);
		mTopTokenPassword = view.findViewById(R.id.top_token_password);
		mTopTokenProgressBar = view.findViewById(R.id.top_token_progress_bar);
		mTopTokenExpireAlert = view.findViewById(R.id.top_token_expire_alert);

		iconUp1 = view.findViewById(R.id.top_token_icon_up_one);
		iconUp2 = view.findViewById(R.id.top_token_icon_up_two);
		mFlipUpAlert = view.findViewById(R.id.top_token_up_alert);
		initViewProperties(view);
	}

	@Override
	public void onStart() {
		super.onStart();
		updateTokenLogo();
		// updateTokenStateToView must run after updateDataToView: for an expired token it
		// overwrites the password text that updateDataToView just wrote with the expired message.
		updateDataToView();
		updateTokenStateToView();
	}

	@Override
	public void onResume() {
		super.onResume();
		startFlipAnimation();
	}

	@Override
	public void onPause() {
		// Animations run only while resumed; startFlipAnimation restarts them on the next
		// onResume.
		stopFlipAnimation();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		stopFlipAnimation();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void updateTokenLogo() {
		// The same favorite object means its logo is already loaded. On the first call with no
		// favorite, both sides are null, so no load is made and the layout's own image stays.
		if (mLastTokenRef == mobileTokenManager.findFavoriteMobileToken()) {
			return;
		}
		mLastTokenRef = mobileTokenManager.findFavoriteMobileToken();
		// default_logo is shown while loading, after a failed load, and when the loaded model is
		// null.
		Glide.with(this)
				.load(getTokenLogoImageDownloadUrl())
                .error(R.mipmap.default_logo)
				.placeholder(R.mipmap.default_logo)
                .fallback(R.mipmap.default_logo)
                .into(mTopTokenLogo);
	}

	private void initViewProperties(View view) {
		Typeface typeface = Typeface.createFromAsset(getContextComp().getAssets(), "fzltcxhjt.TTF");
		mReactivateBtn.setOnClickListener(this);
		mTopTokenPassword.setOnClickListener(this);
		mTopTokenPassword.setTypeface(typeface);
		mTopTokenProgressBar.setSuffix(" s");
		mTopTokenExpireAlert.setVisibility(View.GONE);

		mAnimatorUpIcon = AnimatorInflater.loadAnimator(getContextComp(), R.animator.fade_animator);
		mAnimatorBottomIcon = AnimatorInflater.loadAnimator(getContextComp(), R.animator.fade_reverse_animator);
		mAnimatorUpIcon.setTarget(iconUp1);
		mAnimatorBottomIcon.setTarget(iconUp2);
	}

	private void stopFlipAnimation() {
		if (mAnimatorUpIcon != null && mAnimatorUpIcon.isRunning()) {
			mAnimatorUpIcon.cancel();
		}
		if (mAnimatorBottomIcon != null && mAnimatorBottomIcon.isRunning()) {
			mAnimatorBottomIcon.cancel();
		}
	}

	private void startFlipAnimation() {
		// The isRunning checks keep a running animation from being restarted from its beginning,
		// and the null checks cover calls made before onViewCreated created the animators.
		if (mAnimatorUpIcon != null && !mAnimatorUpIcon.isRunning()) {
			mAnimatorUpIcon.start();
		}
		if (mAnimatorBottomIcon != null && !mAnimatorBottomIcon.isRunning()) {
			mAnimatorBottomIcon.start();
		}
	}

	private void updateDataToView() {
		// With no favorite token the text fields keep their previous content; only the flip-up
		// hint is updated.
		MobileTokenWrapper tokenWrapper = new MobileTokenWrapper(mobileTokenManager.findFavoriteMobileToken());
		if (tokenWrapper.getTarget() != null) {
			// Bar max is the time step plus 5, so a 30 s step gives 35, and the remaining time is
			// truncated to an int for the progress, e.g. 12 of 35.
			mTopTokenProgressBar.setMax(tokenWrapper.getTarget().getTimeStep() + 5);
			mTopTokenProgressBar.setProgress((int) tokenWrapper.getLeftTime());
			mTopTokenLabel.setText(tokenWrapper.getReadableLabel(getContextComp()));
			mTopTokenSerial.setText(tokenWrapper.getReadableSerial());
			mTopTokenPassword.setText(tokenWrapper.getNewPassword());
		}
		if (AppContext.getInstance().isNewTokenFlag()) {
			mFlipUpAlert.setVisibility(View.VISIBLE);
		} else {
			mFlipUpAlert.setVisibility(View.GONE);
		}
	}

	public void updateTokenStateToView(){
		MobileTokenWrapper tokenWrapper = new MobileTokenWrapper(mobileTokenManager.findFavoriteMobileToken());
		if(tokenWrapper.getTarget() == null){
			return;
		}
		// Each call first resets to the non-expired layout, so a token renewed since the last tick
		// loses its reactivate button and regains the bar.
		mReactivateBtn.setVisibility(View.GONE);
        mTopTokenExpireAlert.setVisibility(View.GONE);
        mTopTokenProgressBar.setVisibility(View.VISIBLE);
		// 过期了
        if (tokenWrapper.isTokenExpired()) {
            mReactivateBtn.setVisibility(View.VISIBLE); //显示重新激活按钮
            mTopTokenPassword.setText(R.string.expired_time_message_short); //显示已经过期的提示语
			mTopTokenProgressBar.setVisibility(View.GONE);  //隐藏进度条
        }else {
            mTopTokenExpireAlert.setVisibility(View.VISIBLE);
			int expiredDays = tokenWrapper.getMobileTokenExpiredIntervalDays();
			// Days left choose the notice: 0 shows the "today" text; 1 to 7, and any negative
			// value, are formatted into expire_alert, e.g. 3 gives that string filled with 3; 8 or
			// more hides the notice.
			if(expiredDays == 0){
                mTopTokenExpireAlert.setText(getString(R.string.expire_alert_today));
            }else if(expiredDays <= 7){
                String tip = String.format(getString(R.string.expire_alert), expiredDays);
                mTopTokenExpireAlert.setText(tip);
            }else{
                mTopTokenExpireAlert.setVisibility(View.GONE);
            }
        }
	}

	@Override
	protected boolean handleMessage(Message msg) {
		switch (msg.what) {
			case MSG_UPDATE_UI:
				// Delay to the next whole second: at a clock time ending in 250 ms the delay is
				// 1000 - 250 = 750 ms, so ticks stay on second boundaries instead of drifting by
				// the cost of each update.
				long next = 1000 - Calendar.getInstance().getTimeInMillis() % 1000;
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_UI, next);
				updateTokenLogo();
				updateDataToView();
				updateTokenStateToView();
				return true;
			case MSG_FAIL_CONNECT_INTERNET:
				return true;
			case MSG_FAIL_CHECK_UPDATE:
				Toast.makeText(getContextComp(), getString(R.string.msg_error_check_update_fail), Toast.LENGTH_SHORT).show();
				return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Tapping the password reads the favorite token again, so the copied code is the one
		// current at tap time.
		switch (v.getId()) {
			case R.id.top_token_btn_reactivate:
				UIHelper.startChooseWayActivity(getContextComp());
				break;
			case R.id.top_token_password:
				if (mobileTokenManager.findFavoriteMobileToken() != null) {
					MobileTokenWrapper tokenWrapper = new MobileTokenWrapper(mobileTokenManager.findFavoriteMobileToken());
					// Nothing is copied for an expired token, nor without a context.
					if (tokenWrapper.isTokenExpired() || getContextComp() == null) {
						return;
					}
					ClipboardManager clipboardManager = (ClipboardManager) getContextComp().getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardManager.setText(tokenWrapper.getNewPassword());
					Toast.makeText(getContextComp(), getContextComp().getString(R.string.msg_copy_token_password_success), Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	private String getTokenLogoImageDownloadUrl() {
		MobileToken mobileToken = mobileTokenManager.findFavoriteMobileToken();
		String tokenLogoId = ((mobileToken == null) ? "" : mobileToken.getServiceId());
		return ImageHelper.getFullImageDownloadURL(tokenLogoId);
	}

	/**
	 * 定期更新Token列表的UI
	 */
	@Override
	public void startRefreshUIWithTimes() {
		// Clearing first keeps a single loop; two start calls without it would queue two
		// self-rescheduling MSG_UPDATE_UI chains and double the refresh rate.
		stopRefreshUIWithTimes();
		mHandler.sendEmptyMessage(MSG_UPDATE_UI);
	}

	/**
	 * 清除Token列表的UI轮询
	 */
	@Override
	public void stopRefreshUIWithTimes() {
		// The null argument removes every pending message and callback on this handler, not only
		// MSG_UPDATE_UI, so queued failure messages are dropped too.
		mHandler.removeCallbacksAndMessages(null);
	}
}
