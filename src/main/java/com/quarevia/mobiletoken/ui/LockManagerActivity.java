/*
 * Screen where the user turns the PIN security lock on, changes it or turns it off, and manages
 * the fingerprint lock that depends on it. Views are bound once in onCreate, and updateView
 * reloads the switches from stored preferences whenever the screen resumes or an authentication
 * flow ends. A user toggle either starts PIN setup, asks for authentication through
 * showAuthDialog, or writes the fingerprint flag directly. Authentication results come back
 * through onUserAuthSuccess, keyed by the request codes. When the cloud token service is enabled,
 * closing the lock first calls disablePin on an io thread, and the PIN is cleared only after a
 * successful result is observed on the main thread.
 */
package com.quarevia.mobiletoken.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.AppManager;
import com.quarevia.mobiletoken.ui.basic.UserAuthResultListener;
import com.quarevia.mobiletoken.utils.Common;
import com.qmuiteam.qmui.widget.QMUITopBar;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LockManagerActivity extends BasicDialogAuthActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, UserAuthResultListener {

    private Context mContext;
    private QMUITopBar qmuiTopBar;
    private LinearLayout llSecurityLockReset, fingerprintContainer;
    private Switch switchOpenLock, switchFingerprintLock;
    private TextView fingerprintAlert;

    /**
     * Request codes passed to showAuthDialog and matched case-insensitively in onUserAuthSuccess,
     * so the callback knows which action the authentication was for.
     */
    private final static String REQUEST_FOR_CLOSE_SECURITY_LOCK = "1";
    private final static String REQUEST_FOR_MODIFY_SECURITY_LOCK = "2";
    private final static String REQUEST_FOR_OPEN_FINGERPRINT_LOCK = "3";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_manager);
        // add current activity instance to list in app manager
        AppManager.getInstance().addActivity(this);

        mContext = this;

        initViews();

    }

    private void initViews() {
        qmuiTopBar = findViewById(R.id.topbar);
        qmuiTopBar.setTitle(R.string.title_lock_manager);
        qmuiTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        llSecurityLockReset = findViewById(R.id.ll_modify_security_lock);
        llSecurityLockReset.setOnClickListener(this);
        switchOpenLock = findViewById(R.id.sw_open_security_lock);
        switchOpenLock.setOnCheckedChangeListener(this);

        // fingerprint part
        fingerprintContainer = findViewById(R.id.ll_fingerprint_lock_container);
        switchFingerprintLock = findViewById(R.id.sw_open_fingerprint_lock);
        switchFingerprintLock.setOnCheckedChangeListener(this);
        fingerprintAlert = findViewById(R.id.tv_fingerprint_alert);
    }

    /**
     * Switch states come only from storage, never from their previous on-screen state. The
     * setChecked calls here do not trigger actions, because onCheckedChanged ignores changes that
     * are not pressed.
     */
    void updateView() {
        boolean hasLocalPIN = SharedPreferenceHelper.hasLocalPIN();
        if(hasLocalPIN) {
            switchOpenLock.setChecked(true);
            llSecurityLockReset.setVisibility(View.VISIBLE);
        }else {
            switchOpenLock.setChecked(false);
            llSecurityLockReset.setVisibility(View.GONE);
        }

        // update fingerprint status
        if(Common.isFingerprintSupported(this)) { // fingerprint is supported
            fingerprintContainer.setVisibility(View.VISIBLE);
            if(Common.hasFingerprints(this)) { // has fingerprints
                switchFingerprintLock.setEnabled(true);
                fingerprintAlert.setVisibility(View.GONE);
                // check if fingerprint lock is open
                boolean fingerprintLockStatus = SharedPreferenceHelper.isFingerprintLockOpened(this);
                if(fingerprintLockStatus) {
                    switchFingerprintLock.setChecked(true);
                }else {
                    switchFingerprintLock.setChecked(false);
                }
            }else { // has no fingerprint
                // With hardware support but no enrolled fingerprints, the switch is disabled and
                // the alert is shown, while its checked state is left as it was.
                switchFingerprintLock.setEnabled(false);
                fingerprintAlert.setVisibility(View.VISIBLE);
            }
        }else { // fingerprint not supported
            fingerprintContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here makes the screen reflect what happened elsewhere, for example a PIN
        // created in the setup screen started from onCheckedChanged.
        updateView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle home back button
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ll_modify_security_lock) {
            showAuthDialog(REQUEST_FOR_MODIFY_SECURITY_LOCK, LockManagerActivity.this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Drops programmatic changes from updateView, doClosePIN and the revert below, so they do
        // not reopen dialogs or write preferences again.
        if(!buttonView.isPressed())
            return;
        int switchID = buttonView.getId();
        if (switchID == R.id.sw_open_security_lock) {
            if(isChecked) {
                // The switch already shows checked while setup runs; if no PIN gets saved,
                // updateView on resume unchecks it again because hasLocalPIN is false.
                UIHelper.startPinSetupActivity(mContext);
            }else {
                // The switch shows unchecked until authentication resolves; failure or cancel
                // restores it through updateView.
                showAuthDialog(REQUEST_FOR_CLOSE_SECURITY_LOCK, true, false, this);
            }

        }
        if(switchID == R.id.sw_open_fingerprint_lock) {
            // The fingerprint lock is allowed only while the security lock is on, judged by the
            // displayed switch, which updateView keeps equal to hasLocalPIN.
            if(switchOpenLock.isChecked()) {
                if(isChecked) { // open fingerprint lock
                    SharedPreferenceHelper.openFingerprintLock(this);
                    UIHelper.showShortToast(mContext, getString(R.string.msg_open_fingerprint_lock_success));
                }else { // close fingerprint lock
                    SharedPreferenceHelper.closeFingerprintLock(this);
                    UIHelper.showShortToast(mContext, getString(R.string.msg_close_fingerprint_lock_success));
                }
            }else {
                UIHelper.showShortToast(mContext, getString(R.string.msg_open_security_lock_first));
                // Reverts the user's toggle so the switch again matches the unchanged stored flag.
                switchFingerprintLock.setChecked(!isChecked);
            }
        }
    }

    @Override
    public void onUserAuthSuccess(String requestCode, String data) {

        if(requestCode.equalsIgnoreCase(REQUEST_FOR_CLOSE_SECURITY_LOCK)) {
            if(SharedPreferenceHelper.isCloudTokenServiceEnabled()) {
                showProgressTipDialog();
                // The stored PIN is read here, before doClosePIN clears it. Results are observed
                // on the main thread because the subscriber touches dialogs and views.
                AsyncTaskService.getInstance().disablePin(SharedPreferenceHelper.getCloudTokenRequestSessionId(),
                        SharedPreferenceHelper.getLocalPIN())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            dismissProgressTipDialog();
                            if(result.isSuccess()) {
                                // Stores the result payload before clearing the PIN, so local
                                // state changes only after the server accepted the request.
                                SharedPreferenceHelper.saveMkInfo(result.getResult());
                                doClosePIN();
                                showSuccessIconTipDialogAndDismissInDelayTime(1500L);
                            }else {
                                // On failure the PIN is kept; the updateView call below turns the
                                // security switch back on.
                                showFailedTipDialogAndDismissInDelayTime(result.getReadableMsg(), 1000L);
                            }
                            // Runs after both outcomes so the switches match storage.
                            updateView();
                        });
            }else {// cloud token service not open
                // Without the cloud service there is nothing to tell the server, so the PIN is
                // cleared locally right away.
                doClosePIN();
                showSuccessIconTipDialogAndDismissInDelayTime(1500L);
                updateView();
            }
        }else if(requestCode.equalsIgnoreCase(REQUEST_FOR_MODIFY_SECURITY_LOCK)) {
            // Changing the PIN requires proving the current one first; the setup screen then
            // replaces it.
            UIHelper.startPinSetupActivity(mContext);
        }

    }

    /**
     * Clears the PIN and turns the fingerprint lock off too, since a fingerprint lock without a
     * security lock is not allowed. The stored flag is cleared even when the switch does not show
     * it, as when the enrolled fingerprints were removed.
     */
    private void doClosePIN() {
        SharedPreferenceHelper.clearLocalPIN();
        // checked fingerprint, but close security lock, so we should also close fingerprint lock
        if(switchFingerprintLock.isChecked()) {
            // This programmatic change is ignored by onCheckedChanged because the switch is not
            // pressed, so the stored flag is cleared explicitly below.
            switchFingerprintLock.setChecked(false);
        }
        SharedPreferenceHelper.closeFingerprintLock(this);
    }

    @Override
    public void onUserAuthFailed(String requestCode, String data) {
        // Nothing stored changed, so updateView undoes the user's toggle; for example, the lock
        // switch flipped off returns to checked because hasLocalPIN is still true.
        updateView();
    }

    @Override
    public void onUserAuthCancel(String requestCode) {
        // Same as a failure: reloading from storage puts any switch the user flipped back to its
        // saved state.
        updateView();
    }

}
