/*
 * Shows a settings screen with switches for the app's PIN lock and, where the device supports
 * fingerprints, a fingerprint lock, plus rows to change the PIN or reset it through system
 * authentication. The list is rebuilt from stored preferences on every resume and after each auth
 * result, so after a rebuild the switches show saved state rather than the last tap. Switch taps
 * go to onCheckedChanged and row taps go to onClick. Turning the PIN off or changing it first asks
 * for app authentication through showAuthDialog, whose outcome returns through onUserAuthSuccess,
 * onUserAuthFailed or onUserAuthCancel. Closing the PIN also clears the fingerprint lock, and when
 * the cloud token service is enabled the server is told first.
 */
package com.quarevia.mobiletoken.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.ui.basic.UserAuthResultListener;
import com.quarevia.mobiletoken.util.Common;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import java.util.concurrent.Executor;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PinManagerActivity extends BasicDialogAuthActivity implements CompoundButton.OnCheckedChangeListener, UserAuthResultListener, View.OnClickListener {

    @BindView(R.id.top_bar)
    QMUITopBar mTopBar;
    @BindView(R.id.group_list_container)
    QMUIGroupListView mGroupListView;
    /**
     * Switch of the PIN row; each rebuild replaces it with the switch of a freshly created row, so
     * it only refers to the current list.
     */
    private CheckBox mPinLock;
    /**
     * Switch of the fingerprint row; stays null while fingerprints are unsupported, otherwise each
     * rebuild replaces it with the new row's switch.
     */
    private CheckBox mBioLock;

    // requestType: 请求类型
    private static final String REQUEST_FOR_CLOSE_SECURITY_LOCK = "1";
    /**
     * Each request type is handed to showAuthDialog and compared case-insensitively in
     * onUserAuthSuccess to pick the action that follows a successful check.
     */
    private static final String REQUEST_FOR_MODIFY_SECURITY_LOCK = "2";
    private static final String REQUEST_FOR_OPEN_FINGERPRINT_LOCK = "3";

    // requestCode: 请求码
    private static final int REQUEST_FOR_RESET_SECURITY_LOCK = 23;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin_manager);

        ButterKnife.bind(this);

        mTopBar.setTitle(R.string.title_lock_manager);
        mTopBar.addLeftBackImageButton().setOnClickListener(v -> finish());

    }


    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding here, not only in onCreate, makes the PIN switch fall back to stored state
        // when PinSetupActivity is left without saving: switch turned on, setup cancelled,
        // hasLocalPIN still false, so the switch shows off again.
        updateGroupListView();

    }

    /**
     * Clears and re-creates every row from SharedPreferenceHelper: a PIN section whose change row,
     * and on API 21+ forgot-PIN row, appear only when a local PIN exists, then a fingerprint
     * section only when the device supports fingerprints.
     */
    private void updateGroupListView() {

        mGroupListView.removeAllViews();

        QMUICommonListItemView pinLockItem = mGroupListView.createItemView(null,
                getString(R.string.title_open_security_psd),
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_SWITCH);
        // Rows and switches are tagged with a string resource id; onClick and onCheckedChanged
        // read these tags to tell them apart.
        pinLockItem.setTag(R.string.title_lock_manager);

        // Detach the listener from the previous list's switch before dropping it, so the old
        // switch can no longer call back into this activity.
        if (mPinLock != null) {
            mPinLock.setOnCheckedChangeListener(null);
            mPinLock = null;
        }
        mPinLock = pinLockItem.getSwitch();
        mPinLock.setTag(R.string.title_open_security_psd);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPinLock.setHighlightColor(getColor(R.color.main_blue_light_color));
        }

        QMUICommonListItemView resetPinItem = mGroupListView.createItemView(null,
                getString(R.string.title_reset_security_psd),
                null,
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        resetPinItem.setTag(R.string.title_reset_security_psd);

        int itemIconSize = QMUIDisplayHelper.dp2px(this, 28);

        if (SharedPreferenceHelper.hasLocalPIN()) {
            mPinLock.setChecked(true);
            QMUIGroupListView.Section section = QMUIGroupListView.newSection(this)
                    .setLeftIconSize(itemIconSize, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .addItemView(pinLockItem, null)
                    .addItemView(resetPinItem, this);
            if (isSupportForgotPinSetting()) {
                QMUICommonListItemView forgotPinItem = mGroupListView.createItemView(null,
                        getString(R.string.title_forget_pin),
                        null,
                        QMUICommonListItemView.HORIZONTAL,
                        QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

                forgotPinItem.setTag(R.string.title_forget_pin);
                section.addItemView(forgotPinItem, this);
            }

            section.addTo(mGroupListView);
        } else {
            mPinLock.setChecked(false);
            QMUIGroupListView.newSection(this)
                    .setLeftIconSize(itemIconSize, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .addItemView(pinLockItem, null)
                    .addTo(mGroupListView);
        }

        // Attached only after setChecked above has applied the stored state; attaching earlier
        // would treat that restore as a user toggle and start setup or the close-PIN dialog.
        mPinLock.setOnCheckedChangeListener(this);

        if (Common.isFingerprintSupported(this)) {
            QMUICommonListItemView fingerprintLockItem = mGroupListView.createItemView(null,
                    getString(R.string.title_open_fingerprint_lock),
                    null,
                    QMUICommonListItemView.HORIZONTAL,
                    QMUICommonListItemView.ACCESSORY_TYPE_SWITCH);
            fingerprintLockItem.setTag(R.string.title_open_fingerprint_lock);

            if (mBioLock != null) {
                mBioLock.setOnCheckedChangeListener(null);
                mBioLock = null;
            }
            mBioLock = fingerprintLockItem.getSwitch();
            mBioLock.setTag(R.string.title_open_fingerprint_lock);

            QMUIGroupListView.Section section = QMUIGroupListView.newSection(this)
                    .addItemView(fingerprintLockItem, null);

            // Without enrolled fingerprints the switch gets no listener, so toggling it stores
            // nothing, and the section description tells the user to enrol a fingerprint first.
            if (Common.hasFingerprints(this)) {
                // 设备已设置指纹
                mBioLock.setChecked(SharedPreferenceHelper.isFingerprintLockOpened(this));
                mBioLock.setOnCheckedChangeListener(this);
            } else {
                // 设备没设置指纹
                fingerprintLockItem.setClickable(false);
                section.setDescription(getString(R.string.msg_set_fingerprint_first));
            }

            section.addTo(mGroupListView);
        }

    }

    /**
     * The forgot-PIN row is offered only from API 21 (Lollipop) on.
     */
    private boolean isSupportForgotPinSetting() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    }

    /**
     * Callback for the system prompt started from the forgot-PIN row. Success opens
     * PinSetupActivity directly, without the app's own PIN check. Errors and failed attempts only
     * run the base behaviour and change nothing.
     */
    private BiometricPrompt.AuthenticationCallback mBiometricAuthCallback = new BiometricPrompt.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);

        }

        @Override
        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);

            UIHelper.startPinSetupActivity(mContext);

        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
        }

    };

    @Override
    public void onClick(View v) {

        try {

            // Rows are told apart by the string resource id stored as their tag in
            // updateGroupListView.
            Integer tag = (Integer)v.getTag();

            if (tag == R.string.title_reset_security_psd) {

                // 修改PIN码
                showAuthDialog(REQUEST_FOR_MODIFY_SECURITY_LOCK, this);

            } else if (tag == R.string.title_forget_pin) {

                // 重置PIN码
                Pair<Boolean, Integer> result = canUseSysAuthenticationService();
                // Only when system authentication is available is the prompt offered. Otherwise
                // the raw BiometricManager code is shown in brackets after the message, and the
                // button opens system settings.
                if (result.first) {
                    new QMUIDialog.MessageDialogBuilder(PinManagerActivity.this)
                            .setTitle(R.string.title_alert)
                            .setMessage(getString(R.string.msg_way_to_reset_pin))
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .addAction(getString(R.string.btn_known), (dialog, which) -> {
                                dialog.dismiss();

                                // Allows strong or weak biometrics and the device screen lock, the
                                // same set that canUseSysAuthenticationService checked before this
                                // dialog was shown.
                                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG |
                                                BiometricManager.Authenticators.DEVICE_CREDENTIAL |
                                                BiometricManager.Authenticators.BIOMETRIC_WEAK)
                                        .setDescription(getString(R.string.msg_reason_for_request_system_auth))
                                        .setTitle(getString(R.string.msg_app_request_system_auth))
                                        .build();

                                // 获取主线程的执行器（Executor）
                                Executor executor = ContextCompat.getMainExecutor(this);

                                // 创建BiometricPrompt实例并调用authenticate方法
                                BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, mBiometricAuthCallback);
                                // The result arrives on the main thread through
                                // mBiometricAuthCallback.
                                biometricPrompt.authenticate(promptInfo);

                            })
                            .create()
                            .show();

                } else {

                    new QMUIDialog.MessageDialogBuilder(PinManagerActivity.this)
                            .setTitle(R.string.title_alert)
                            .setMessage(getString(R.string.msg_system_local_authorization_not_set_up) + "[" + result.second + "]")
                            .setCancelable(false)
                            .setCanceledOnTouchOutside(false)
                            .addAction(R.string.btn_go_settings, (dialog, which) -> {
                                dialog.dismiss();

                                startActivity(new Intent(Settings.ACTION_SETTINGS));
                            })
                            .create()
                            .show();

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks BiometricManager whether strong biometrics, weak biometrics or the device credential
     * can authenticate. Returns a pair: first is true only for BIOMETRIC_SUCCESS, and second keeps
     * the raw code for the error message.
     */
    private Pair<Boolean, Integer> canUseSysAuthenticationService() {

        BiometricManager biometricManager = BiometricManager.from(this);
        int result = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG |
                                                            BiometricManager.Authenticators.DEVICE_CREDENTIAL |
                                                            BiometricManager.Authenticators.BIOMETRIC_WEAK);

        LogHelper.d("canUseSysAuthenticationService: " + String.valueOf(result));
        return new Pair<>(result == BiometricManager.BIOMETRIC_SUCCESS, result);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        try {

            // The tag says which switch changed: the PIN switch or the fingerprint switch.
            Integer tag = (Integer)buttonView.getTag();
            if (tag == R.string.title_open_security_psd) {

                // Turning on opens PinSetupActivity at once; the switch stays on only if a PIN is
                // saved there, because onResume rebuilds from hasLocalPIN. Turning off first
                // requires app authentication, answered in onUserAuthSuccess or, on failure or
                // cancel, by a rebuild that puts the switch back on.
                if (isChecked) {
                    // 设置PIN码
                    UIHelper.startPinSetupActivity(mContext);

                } else {
                    // 停用PIN码
                    showAuthDialog(REQUEST_FOR_CLOSE_SECURITY_LOCK, true, false, this);
                }

            } else if (tag == R.string.title_open_fingerprint_lock) {

                // The fingerprint lock depends on the PIN lock: it is stored on or off only while
                // the PIN switch is on. Otherwise the switch is forced off and made unclickable
                // until the next rebuild creates a new one.
                if (mPinLock.isChecked()) {
                    if (isChecked) {
                        SharedPreferenceHelper.openFingerprintLock(this);
                        UIHelper.showShortToast(mContext, getString(R.string.msg_open_fingerprint_lock_success));
                    } else {
                        SharedPreferenceHelper.closeFingerprintLock(this);
                        UIHelper.showShortToast(mContext, getString(R.string.msg_close_fingerprint_lock_success));
                    }
                } else {
                    UIHelper.showShortToast(mContext, getString(R.string.msg_open_security_lock_first));
                    mBioLock.setChecked(false);
                    mBioLock.setClickable(false);
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the action chosen by requestType once app authentication passes: closing the PIN lock,
     * or opening PinSetupActivity to change it. The identifyCode argument is not used here.
     */
    @Override
    public void onUserAuthSuccess(String requestType, String identifyCode) {

        // 处理步骤：关闭PIN锁
        if (requestType.equalsIgnoreCase(REQUEST_FOR_CLOSE_SECURITY_LOCK)) {

            // With the cloud token service, the PIN is first disabled on the server using the
            // session id and the still-stored local PIN. The call runs on an IO thread and its
            // result is handled on the main thread, and the local PIN is cleared only after the
            // server reports success.
            if (SharedPreferenceHelper.isCloudTokenServiceEnabled()) {
                showProgressTipDialog();
                AsyncTaskService.getInstance()
                        .disablePin(SharedPreferenceHelper.getCloudTokenRequestSessionId(), SharedPreferenceHelper.getLocalPIN())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(ret -> {

                            dismissProgressTipDialog();
                            if (ret.isSuccess()) {
                                // saveMkInfo stores the server result before doClosePIN clears the
                                // local PIN.
                                SharedPreferenceHelper.saveMkInfo(ret.getResult());
                                doClosePIN();
                                showSuccessIconTipDialogAndDismissInDelayTime(1500);
                            } else {
                                showFailedTipDialogAndDismissInDelayTime(ret.getReadableMsg(),1000);
                            }

                            // Rebuilding on both outcomes makes the switch show on again after a
                            // server failure, because the local PIN is still stored.
                            updateGroupListView();

                        });

            } else {
                // Without the cloud service the PIN is cleared locally at once.
                doClosePIN();
                showSuccessIconTipDialogAndDismissInDelayTime(1500);
                updateGroupListView();
            }

        } else if (requestType.equalsIgnoreCase(REQUEST_FOR_MODIFY_SECURITY_LOCK)) {
            // 设置PIN码
            UIHelper.startPinSetupActivity(mContext);
        }

    }

    /**
     * Clears the local PIN and also turns the fingerprint lock off, since it cannot stay on
     * without a PIN; the stored flag is cleared even when no switch shows it (fingerprints removed
     * or unsupported). The listener is removed around setChecked so that unchecking does not run
     * onCheckedChanged and its toast.
     */
    private void doClosePIN() {

        SharedPreferenceHelper.clearLocalPIN();

        if (mBioLock != null && mBioLock.isChecked()) {
            mBioLock.setOnCheckedChangeListener(null);
            mBioLock.setChecked(false);
            mBioLock.setOnCheckedChangeListener(this);
        }
        SharedPreferenceHelper.closeFingerprintLock(this);

    }

    @Override
    public void onUserAuthFailed(String requestType, String identifyCode) {
        // A failed check leaves the PIN in place; rebuilding turns a switch that was toggled off
        // back on.
        updateGroupListView();
    }

    @Override
    public void onUserAuthCancel(String requestType) {
        // Same as a failure: rebuild so the switches match the unchanged stored state.
        updateGroupListView();
    }

}
