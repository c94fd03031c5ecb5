/*
 * Asks the user to authenticate. Fingerprint is used first when the device supports it,
 * fingerprints are enrolled and the fingerprint lock is enabled; otherwise a four-digit security
 * code is typed on an in-dialog number keyboard, if a local PIN exists. The fourth digit sends the
 * code to SecurityCodeAuthServiceProvider on a background scheduler, and the result is handled on
 * the main thread. Success, failure and cancel reach UserAuthResultListener with the fragment's
 * tag. Tip and progress dialogs come from the hosting activity when it implements
 * IDialogServiceProvider.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.auth.FingerprintAuthServiceProvider;
import com.quarevia.mobiletoken.service.auth.SecurityCodeAuthServiceProvider;
import com.quarevia.mobiletoken.ui.basic.IDialogServiceProvider;
import com.quarevia.mobiletoken.utils.Common;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UserAuthDialogFragment extends DialogFragment {

	@BindView(R.id.iv_close)
	ImageView mCloseImageBtn;
	@BindView(R.id.iv_auth_fingerprint_logo)
	ImageView mFingerprintLogo;
	@BindViews({R.id.tv_security_code_1, R.id.tv_security_code_2, R.id.tv_security_code_3, R.id.tv_security_code_4})
	TextView[] mSecurityCodes;
	@BindView(R.id.tv_security_code_group)
	Group mSecurityCodeGroup;
	@BindView(R.id.tv_btn_use_security_code)
	TextView mBtnUseSecurityCode;
	@BindView(R.id.sub_view_security_code)
	View mSubViewSecurityCode;
	@BindView(R.id.sub_view_finger_print)
	View mSubViewFingerprint;

	@BindView(R.id.kv_keyboard)
	KeyboardView mKeyBoardView;

	/**
	 * Digits typed so far, at most four; cleared by both show overloads and after a fingerprint
	 * success.
	 */
	private StringBuffer mUserInputPsd = new StringBuffer();
	/**
	 * Set by a failed code check and cleared only when onClearKeyInput removes a digit. While it
	 * is set, every updateSecurityCodeTextView call shakes the cells and vibrates, including the
	 * call in onResume.
	 */
	private boolean mIsAuthCompletedWithError = false;
	private UserAuthResultListener mUserAuthResultListener;

	SecurityCodeAuthServiceProvider mSecurityCodeAuthService;

	FingerprintAuthServiceProvider mFingerprintAuthService;

	private Vibrator vibrator;

	private YoYo.YoYoString mFingerLogoYoyo;

	/**
	 * Same instance as this, used inside the click and result lambdas to dismiss the dialog.
	 */
	UserAuthDialogFragment that;

	public UserAuthDialogFragment() {
		super();
	}

	public void setUserAuthResultListener(UserAuthResultListener userAuthResultListener) {
		mUserAuthResultListener = userAuthResultListener;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Transparent, full-screen window, so only the inflated layout's own background shows.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		// A window feature must be requested before the dialog's content is set; androidx
		// DialogFragment sets that content as soon as this view exists, before onActivityCreated.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		final View view = inflater.inflate(R.layout.fragment_auth_container, container);
		ButterKnife.bind(this, view);
		that = this;
		mSecurityCodeAuthService = new SecurityCodeAuthServiceProvider(getContext());

		mFingerprintAuthService = new FingerprintAuthServiceProvider(getContext());

		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		mKeyBoardView.setKeyboard(new Keyboard(getContext(), R.xml.nd_num_keyboard));
		mKeyBoardView.setPreviewEnabled(false);
		mKeyBoardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				LogHelper.d("onKey : " + primaryCode + " keyCodes : " + keyCodes);
				// Digit keys arrive with positive codes; KEYCODE_DELETE removes one digit, and any
				// other negative code is ignored.
				if (primaryCode > 0) {
					onNumKeyInput(primaryCode);
				} else if (primaryCode == Keyboard.KEYCODE_DELETE) {
					onClearKeyInput();
				}
			}

			@Override
			public void onPress(int i) {
			}

			@Override
			public void onRelease(int i) {
			}

			@Override
			public void onText(CharSequence c) {
			}

			@Override
			public void swipeDown() {
			}

			@Override
			public void swipeLeft() {
			}

			@Override
			public void swipeRight() {
			}

			@Override
			public void swipeUp() {
			}
		});

		// The fingerprint scan is cancelled and the cancel is reported only when a listener is
		// set, but the dialog is dismissed either way.
		mCloseImageBtn.setOnClickListener((v) -> {
			if (null != mUserAuthResultListener) {
				mFingerprintAuthService.cancelAuth();
				mUserAuthResultListener.onUserAuthCancel(this.getTag());
			}
			that.dismiss();
		});

		mBtnUseSecurityCode.setOnClickListener((v) -> changeToSecurityCode());

		mFingerprintLogo.setOnClickListener((v) -> startFingerprintAuth());

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so a dialog returning to the foreground begins a new fingerprint
		// check. When neither branch applies, the sub-view visibilities from the layout are left
		// as they are.
		if (Common.isFingerprintSupported(getContext())
				&& Common.hasFingerprints(getContext())
				&& SharedPreferenceHelper.isFingerprintLockOpened(getContext())) {
			// 开启 指纹验证
			// 默认先用指纹
			startFingerprintAuth();
		} else if (SharedPreferenceHelper.hasLocalPIN()) {
			// 没开启 指纹  直接用安全码
			mSubViewFingerprint.setVisibility(View.GONE);
			mSubViewSecurityCode.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateSecurityCodeTextView();

		// Only one pulse runs at a time; onPause stops it and nulls the field, so the next
		// onResume starts a fresh one.
		if (null == mFingerLogoYoyo || !mFingerLogoYoyo.isRunning()) {
			// -1 repeats the pulse without end
			mFingerLogoYoyo = YoYo.with(Techniques.Pulse)
					.delay(500)
					.duration(1000)
					.repeat(YoYo.INFINITE)
					.playOn(mFingerprintLogo);
		}
	}

	@Override
	public void onPause() {
		if (null != mFingerLogoYoyo) {
			mFingerLogoYoyo.stop(true);
			mFingerLogoYoyo = null;
		}
		super.onPause();
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		// Clearing here lets a reused instance open with empty cells; both show overloads do it
		// because callers may use either one.
		mUserInputPsd.delete(0, mUserInputPsd.length());
		return super.show(transaction, tag);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		mUserInputPsd.delete(0, mUserInputPsd.length());
		super.show(manager, tag);
	}

	private void changeToSecurityCode() {
		mSubViewSecurityCode.setVisibility(View.VISIBLE);
		YoYo.with(Techniques.SlideInRight).duration(400).playOn(mSubViewSecurityCode);
		YoYo.with(Techniques.SlideOutLeft).duration(400).playOn(mSubViewFingerprint);
	}

	private void startFingerprintAuth() {
		// subscribeOn and observeOn both use the main thread, so the scan starts and its result is
		// handled on the UI thread.
		mFingerprintAuthService.auth(null)
				.subscribeOn(AndroidSchedulers.mainThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe((booleanPair) -> {
					// The pair's first value tells success; on failure the second may carry a
					// message.
					if (booleanPair.first) {
						// 指纹验证成功
						doAfterShowSuccessTipDialog(1000, () -> {
							if (null != mUserAuthResultListener) {
								mUserAuthResultListener.onUserAuthSuccess(this.getTag());
							}
							mUserInputPsd.delete(0, mUserInputPsd.length());
							that.dismiss();
						});

					} else {
						// 指纹验证失败
						if (TextUtils.isEmpty(booleanPair.second)) {
							// An empty message means no match: vibrate for 1000 / 5 = 200 ms and
							// report failure. A non-empty message is shown, then the view switches
							// to the security code without telling the listener of a failure.
							vibrator.vibrate(DateUtils.SECOND_IN_MILLIS / 5);
							doAfterShowFailedTipDialog(getString(R.string.msg_error_security_authorization_failed), 1000, () -> {
								if (null != mUserAuthResultListener) {
									mUserAuthResultListener.onUserAuthFailed(this.getTag());
								}
							});

						} else {
							doAfterShowFailedTipDialog(booleanPair.second, 1000, () -> changeToSecurityCode());
						}
					}
				});
	}

	// key code  48 ~ 57对应0 ~ 9
	private void onNumKeyInput(int keyCode) {
		// Once four digits are held, further digit keys are ignored, so after a failed check a
		// digit must be deleted before typing again.
		if (mUserInputPsd.length() < 4) {
			mUserInputPsd.append(translateKeyCode(keyCode));
			updateSecurityCodeTextView();
			if (mUserInputPsd.length() == 4) {
				// 完成输入
				onNumKeyInputComplete();
			}
		}
	}

	private void onNumKeyInputComplete() {
		showLoadingView();
		// The check runs on the computation scheduler and returns to the main thread, where views
		// and the listener are touched. showLoadingView before the call and dismissLoadingView
		// first in the result keep the progress dialog up only while checking.
		mSecurityCodeAuthService.auth(mUserInputPsd.toString())
				.subscribeOn(Schedulers.computation())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(booleanPair -> {
							dismissLoadingView();
							if (booleanPair.first) {
								// 验证成功
								doAfterShowSuccessTipDialog(1000, () -> {
									if (null != mUserAuthResultListener) {
										mUserAuthResultListener.onUserAuthSuccess(this.getTag());
									}
									that.dismiss();
								});
							} else {
								// 验证失败
								vibrator.vibrate(DateUtils.SECOND_IN_MILLIS / 5);
								// The error flag shakes the code cells until a delete key edits the code.
								mIsAuthCompletedWithError = true;
								updateSecurityCodeTextView();
								// The failure tip stays for 2000 ms, twice as long as in the
								// fingerprint path, and the dialog stays open so the user can
								// delete digits and retry.
								doAfterShowFailedTipDialog(getString(R.string.msg_error_security_authorization_failed), 2000, () -> {
									if (null != mUserAuthResultListener) {
										mUserAuthResultListener.onUserAuthFailed(this.getTag());
									}
								});
							}
						}
				);
	}

	private void onClearKeyInput() {
		if (mUserInputPsd.length() > 0) {
			mIsAuthCompletedWithError = false;
			mUserInputPsd.deleteCharAt(mUserInputPsd.length() - 1);
		}
		updateSecurityCodeTextView();
	}

	private void updateSecurityCodeTextView() {
		// Cells fill left to right: with two digits typed, cells 0 and 1 show "*" and cells 2 and
		// 3 are blank.
		for (int i = 0; i < mSecurityCodes.length; i++) {
			TextView textView = mSecurityCodes[i];
			if (mUserInputPsd.length() > i) {
				textView.setText("*");
			} else {
				textView.setText("");
			}
		}
		if (mIsAuthCompletedWithError) {
			YoYo.with(Techniques.Shake).duration(500).playOn(mSecurityCodes[0]);
			YoYo.with(Techniques.Shake).duration(500).playOn(mSecurityCodes[1]);
			YoYo.with(Techniques.Shake).duration(500).playOn(mSecurityCodes[2]);
			YoYo.with(Techniques.Shake).duration(500).playOn(mSecurityCodes[3]);
			vibrator.vibrate(DateUtils.SECOND_IN_MILLIS / 5);
		}
	}

	private String translateKeyCode(int keyCode) {
		// Subtracts the character code of '0', so key code 55 gives "7".
		return String.valueOf(keyCode - 48);

	}

	/**
	 * These helpers do nothing when the activity does not implement IDialogServiceProvider. The
	 * runnables handed to the doAfter helpers then never run, so the listener is not called and a
	 * success does not dismiss the dialog.
	 */
	private void showLoadingView() {
		if (getActivity() instanceof IDialogServiceProvider) {
			((IDialogServiceProvider) getActivity()).showProgressTipDialog();
		}
	}

	private void dismissLoadingView() {
		if (getActivity() instanceof IDialogServiceProvider) {
			((IDialogServiceProvider) getActivity()).dismissProgressTipDialog();
		}
	}

	private void doAfterShowSuccessTipDialog(long delayMillis, Runnable afterDismissRunnable) {
		if (getActivity() instanceof IDialogServiceProvider) {
			((IDialogServiceProvider) getActivity()).doAfterShowSuccessTipDialog(delayMillis, afterDismissRunnable);
		}
	}

	private void showFailedTipDialogAndDismissInDelayTime(long delayMillis) {
		if (getActivity() instanceof IDialogServiceProvider) {
			((IDialogServiceProvider) getActivity()).showFailedTipDialogAndDismissInDelayTime(delayMillis);
		}
	}

	private void showFailedTipDialogAndDismissInDelayTime(String failedMessageInformation, long delayMillis) {
		if (getActivity() instanceof IDialogServiceProvider) {
			((IDialogServiceProvider) getActivity()).showFailedTipDialogAndDismissInDelayTime(failedMessageInformation, delayMillis);
		}
	}

	private void doAfterShowFailedTipDialog(String failedMessageInformation, long delayMillis, Runnable afterDismissAction) {
		if (getActivity() instanceof IDialogServiceProvider) {
			((IDialogServiceProvider) getActivity()).doAfterShowFailedTipDialog(failedMessageInformation, delayMillis, afterDismissAction);
		}
	}

	/**
	 * Each callback receives the fragment's tag, so one listener can tell apart dialogs shown
	 * under different tags.
	 */
	public interface UserAuthResultListener {
		/**
		 * 用户取消了操作
		 */
		void onUserAuthCancel(String fragmentTag);

		/**
		 * 安全码匹配成功
		 */
		void onUserAuthSuccess(String fragmentTag);

		/**
		 * 安全码匹配失败
		 */
		void onUserAuthFailed(String fragmentTag);
	}
}
