/*
 * An abstract base activity that checks the user's identity with either a fingerprint dialog or a
 * typed PIN dialog, then reports cancel, success or failure to a caller-supplied listener along
 * with a caller-supplied tag. showAuthDialog picks the fingerprint dialog only when PIN-only is
 * not asked for and canUseBiometric holds; otherwise it, and showMkInfoAuthDialog every time, open
 * the PIN dialog. Both dialogs are built once and reused, and each one dismisses the other before
 * it shows. Tag, listener, PIN mode and tip flag are shared fields that each new request
 * overwrites. onCreate must run before any show method, because the services and vibrator are
 * created there.
 */
package com.quarevia.mobiletoken.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.auth.FingerprintAuthServiceProvider;
import com.quarevia.mobiletoken.service.auth.SecurityCodeAuthServiceProvider;
import com.quarevia.mobiletoken.ui.basic.UserAuthResultListener;
import com.quarevia.mobiletoken.util.Common;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class BasicDialogAuthActivity extends BasicActivity {

    /**
     * Chooses how a typed PIN is checked: LOCAL_PIN calls auth(pin), while
     * CLOUD_PIN_IN_MAIN_KEY_INFO calls auth(pin, mCurrentMkInfo).
     */
    enum PINMode {
        LOCAL_PIN,
        CLOUD_PIN_IN_MAIN_KEY_INFO
    }

    /**
     * Created in onCreate; package-visible so that subclasses in this package can reach the
     * services directly.
     */
    SecurityCodeAuthServiceProvider mSecurityCodeAuthService;
    FingerprintAuthServiceProvider mFingerprintAuthService;

    private QMUIDialog mUserPinAuthDialog;
    private QMUIDialog mFingerprintAuthDialog;
    private Subscription mFingerprintAuthSubscription;
    private EditText mUserInputView;
    private Vibrator vibrator;

    private UserAuthResultListener mUserAuthResultListener;

    private String mAuthTag;
    /**
     * showAuthDialog resets this to LOCAL_PIN, so a cloud mode left over from an earlier
     * showMkInfoAuthDialog call does not carry into a later local request.
     */
    private PINMode mCurrentPinMode = PINMode.LOCAL_PIN;
    /**
     * Set by showMkInfoAuthDialog; the only reset to null is on the success branch when a result
     * tip is shown.
     */
    private MkInfo mCurrentMkInfo = null;
    /**
     * When true, a 1500 ms success or failure tip is shown before the listener is called; when
     * false, the listener is called at once.
     */
    private boolean mCanShowResultTip = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSecurityCodeAuthService = new SecurityCodeAuthServiceProvider(this);
        mFingerprintAuthService = new FingerprintAuthServiceProvider(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * A fingerprint scan still running when the screen goes away ends with it, so no result
     * reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (mFingerprintAuthSubscription != null) {
            mFingerprintAuthSubscription.unsubscribe();
        }
        // Runs even if no scan was ever started, so the service is cancelled whether or not it has
        // any scan in progress.
        mFingerprintAuthService.cancelAuth();
        super.onDestroy();
    }

    public void showAuthDialog(String authTag, UserAuthResultListener userAuthResultListener) {
        // This overload allows the fingerprint dialog and shows no result tip.
        showAuthDialog(authTag, false, false, userAuthResultListener);
    }

    public void showAuthDialog(String authTag, boolean onlyShowUserPin, boolean showAuthResultTip, UserAuthResultListener userAuthResultListener) {
        mCurrentPinMode = PINMode.LOCAL_PIN;
        mUserAuthResultListener = userAuthResultListener;
        mCanShowResultTip = showAuthResultTip;

        // Example: with onlyShowUserPin false and every biometric check true, the fingerprint
        // dialog opens; if any check is false, the PIN dialog opens with the security-authenticate
        // title.
        if (onlyShowUserPin || !canUseBiometric()) {
            showUserPinAuthDialog(authTag, getString(R.string.title_security_authenticate));
        } else {
            showBiometricAuthDialog(authTag);
        }
    }

    /**
     * All four checks must pass, and they short-circuit in order. The local-PIN check comes first,
     * so the dialog's security-code fallback always has a PIN to check against.
     */
    private boolean canUseBiometric() {
        return SharedPreferenceHelper.hasLocalPIN()
                && SharedPreferenceHelper.isFingerprintLockOpened(this)
                && Common.isFingerprintSupported(this)
                && Common.hasFingerprints(this);
    }

    public void showMkInfoAuthDialog(String authTag, MkInfo mkInfo, UserAuthResultListener userAuthResultListener) {
        // Unlike the short showAuthDialog overload, this one defaults to showing the result tip.
        showMkInfoAuthDialog(authTag, mkInfo, true, userAuthResultListener);
    }

    public void showMkInfoAuthDialog(String authTag, MkInfo mkInfo, boolean showAuthResultTip, UserAuthResultListener userAuthResultListener) {
        mCurrentPinMode = PINMode.CLOUD_PIN_IN_MAIN_KEY_INFO;
        mCurrentMkInfo = mkInfo;
        mUserAuthResultListener = userAuthResultListener;
        mCanShowResultTip = showAuthResultTip;

        // The cloud PIN path never offers a fingerprint; the title and placeholder come from
        // cloud-PIN strings instead of the default ones.
        showUserPinAuthDialog(authTag, getString(R.string.title_authorize_pin_in_cloud), getString(R.string.alert_msg_input_your_mini_program_pin_code));
    }

    private void showBiometricAuthDialog(String authTag) {
        if (mUserPinAuthDialog != null && mUserPinAuthDialog.isShowing()) {
            mUserPinAuthDialog.dismiss();
        }

        // Built once. Its only action switches to PIN entry, and tapping outside does not close
        // it.
        if (mFingerprintAuthDialog == null) {
            mFingerprintAuthDialog = new QMUIDialog.CustomDialogBuilder(this)
                    .setLayout(R.layout.fragment_fingerprint_auth)
                    .setTitle(R.string.title_request_input_fingerprint)
                    .setCanceledOnTouchOutside(false)
                    .addAction(R.string.msg_use_security_code, (dialog, index) -> changeToSecurityCode())
                    .create();

            // Every dismissal cancels the scan, including the dismissal on success and the one
            // made when the PIN dialog takes over.
            mFingerprintAuthDialog.setOnDismissListener(dialog -> mFingerprintAuthService.cancelAuth());
        }

        // The tag is taken from the latest request, as the listener is; only a fresh show starts a
        // scan, and a repeat call while visible keeps the current scan.
        mAuthTag = authTag;
        if (!mFingerprintAuthDialog.isShowing()) {
            mFingerprintAuthDialog.show();

            startFingerprintAuth();
        }
    }

    private void startFingerprintAuth() {
        if (mFingerprintAuthSubscription != null) {
            mFingerprintAuthSubscription.unsubscribe();
            mFingerprintAuthSubscription = null;
        }

        // The service's result is a pair: first marks success and second carries a message.
        // Subscribing and observing both happen on the main thread.
        mFingerprintAuthSubscription = mFingerprintAuthService.auth(null)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Success: the dialog closes, and after a 1500 ms tip the listener gets
                    // success with an empty PIN string.
                    if (result.first) {
                        if (mFingerprintAuthDialog != null && mFingerprintAuthDialog.isShowing()) {
                            mFingerprintAuthDialog.dismiss();
                        }

                        doAfterShowSuccessTipDialog(1500, () -> onUserAuthSuccess(mAuthTag, ""));
                    } else {
                        // With no message, the failure is reported as a denial after a 200 ms
                        // vibration and a tip. With a message, that text is shown and the flow
                        // falls back to PIN entry instead of calling the listener.
                        if (TextUtils.isEmpty(result.second)) {
                            vibrator.vibrate(200);
                            doAfterShowFailedTipDialog(getString(R.string.msg_error_security_authorization_failed),
                                    1500,
                                    () -> onUserAuthFailed(mAuthTag, ""));
                        } else {
                            doAfterShowFailedTipDialog(result.second,
                                    1500,
                                    () -> changeToSecurityCode());

                        }
                    }
                });
    }

    private void changeToSecurityCode() {
        // Unsubscribing first means a fingerprint result that arrives late cannot reach the
        // listener once PIN entry has started.
        if (mFingerprintAuthSubscription != null) {
            mFingerprintAuthSubscription.unsubscribe();
            mFingerprintAuthSubscription = null;
        }

        showUserPinAuthDialog(mAuthTag, getString(R.string.title_security_authenticate));
    }

    private void showUserPinAuthDialog(String authTag, String title) {
        showUserPinAuthDialog(authTag, title, getString(R.string.msg_input_your_security_code));
    }

    private void showUserPinAuthDialog(String authTag, String title, String hint) {
        if (mFingerprintAuthDialog != null && mFingerprintAuthDialog.isShowing()) {
            mFingerprintAuthDialog.dismiss();
        }

        // Built once with the first title and placeholder; later calls update the title and hint
        // below. Input is masked as password text.
        if (mUserPinAuthDialog == null) {
            QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(this);
            mUserPinAuthDialog = builder.setTitle(title)
                    .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .setPlaceholder(hint)
                    .addAction(R.string.btn_cancel, (dialog, index) -> {
                        dialog.dismiss();
                        onUserAuthCancel(mAuthTag);
                    })
                    .addAction(getString(R.string.btn_ok), (dialog, index) -> userInputComplete(mUserInputView.getText().toString()))
                    .setCanceledOnTouchOutside(false)
                    .create();

            mUserInputView = builder.getEditText();

            // setTextAlignment is only available from API 17.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mUserInputView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            }
        }

        mUserInputView.setHint(hint);
        mUserPinAuthDialog.setTitle(title);

        mAuthTag = authTag;
        // The field is cleared and focused only on a fresh show; a repeat call while the dialog is
        // visible keeps whatever has been typed.
        if (!mUserPinAuthDialog.isShowing()) {
            mUserPinAuthDialog.show();
            mUserInputView.setText("");
            mUserInputView.requestFocus();
        }
    }

    private void userInputComplete(String pin) {
        // An empty PIN shows a 1500 ms tip and returns without calling the service or the
        // listener.
        if (TextUtils.isEmpty(pin)) {
            showFailedTipDialogAndDismissInDelayTime(getString(R.string.alert_msg_input_your_pin_code), 1500);
            return;
        }

        // Both checks run on the computation scheduler and deliver on the main thread. Only the
        // local branch dismisses the progress tip before handling the result.
        if (mCurrentPinMode == PINMode.CLOUD_PIN_IN_MAIN_KEY_INFO) {
            mSecurityCodeAuthService.auth(pin, mCurrentMkInfo)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(authResult -> {
                        onAuthResponse(authResult, pin);
                    });
        } else {
            mSecurityCodeAuthService.auth(pin)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(pinResult -> {
                        dismissProgressTipDialog();

                        onAuthResponse(pinResult, pin);
                    });
        }
    }

    /**
     * On failure the PIN dialog stays open for a retry and the device vibrates for 200 ms. The
     * only difference between the branches is whether a 1500 ms tip comes before the listener
     * call.
     */
    private void onAuthResponse(Pair<Boolean, String> authResult, String pinCode){
        if (mCanShowResultTip) {
            if (authResult.first) {
                mUserPinAuthDialog.dismiss();
                mCurrentMkInfo = null;

                doAfterShowSuccessTipDialog(1500, () -> onUserAuthSuccess(mAuthTag, pinCode));
            } else {
                vibrator.vibrate(200);

                doAfterShowFailedTipDialog(getString(R.string.msg_error_security_authorization_failed),
                        1500,
                        () -> onUserAuthFailed(mAuthTag, pinCode));
            }
        } else {
            if (authResult.first) {
                mUserPinAuthDialog.dismiss();
                onUserAuthSuccess(mAuthTag, pinCode);
            } else {
                vibrator.vibrate(200);
                onUserAuthFailed(mAuthTag, pinCode);
            }
        }
    }

    /**
     * These three forwarders do nothing when no listener was given, so passing a null listener is
     * allowed.
     */
    private void onUserAuthCancel(String authTag) {
        if (mUserAuthResultListener != null) {
            mUserAuthResultListener.onUserAuthCancel(authTag);
        }
    }

    private void onUserAuthSuccess(String authTag, String pinCode) {
        if (mUserAuthResultListener != null) {
            mUserAuthResultListener.onUserAuthSuccess(authTag, pinCode);
        }
    }

    private void onUserAuthFailed(String authTag, String pinCode) {
        if (mUserAuthResultListener != null) {
            mUserAuthResultListener.onUserAuthFailed(authTag, pinCode);
        }
    }
}
