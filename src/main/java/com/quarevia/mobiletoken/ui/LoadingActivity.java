/*
 * Holds a loading screen until two independent background checks have both finished, then opens
 * either the introduction or the main tab screen and finishes. onStart starts the token erase.
 * onResume validates the cloud token binding against the server when that service is enabled,
 * refreshing or clearing the locally stored cloud data. Two flags shared by both paths record
 * their progress. Each path ends by calling checkAndGotoMainViewWithDelay, which goes ahead only
 * when the erase is done and no cloud check is running, so whichever finishes last triggers the
 * navigation.
 */
package com.quarevia.mobiletoken.ui;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.service.AppRuntimeState;
import com.quarevia.mobiletoken.service.IMkInfoCheckService;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoadingActivity extends AppCompatActivity {

    protected IMkInfoCheckService mIMkInfoService = AppRuntimeState.getInstance();

    /**
     * True while a cloud check runs; every completion path clears it before navigation is tried.
     */
    private boolean isCloudTokenServiceChecking = false;

    /**
     * Set once checkAndEraseToken reports back; navigation waits for it.
     */
    private boolean isCheckAndEraseTokenFinished = false;

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The main view is opened only after checkAndEraseToken has finished.
        MultiTokensManager.getInstance(LoadingActivity.this).checkAndEraseToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((isSuc) -> {
                    // Flag and navigation run as a later main-thread message. If the cloud check
                    // is still running, the call returns without scheduling, and the cloud path
                    // triggers navigation later.
                    mHandler.post(() -> {
                        isCheckAndEraseTokenFinished = true;
                        checkAndGotoMainViewWithDelay(10);
                    });
                    LogHelper.d("checkAndEraseToken finished.");
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each resume, but the checking flag keeps a second check from starting while one
        // is in progress.
        check();
    }

    private void check() {
        if (isCloudTokenServiceChecking) {
            return;
        }
        isCloudTokenServiceChecking = true;
        if (SharedPreferenceHelper.isCloudTokenServiceEnabled()) {
            LogHelper.d(" CloudTokenService Enabled ");
            String sessionId = SharedPreferenceHelper.getCloudTokenRequestSessionId();
            AsyncTaskService.getInstance().getMainKeyInfo(sessionId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(asyncTaskResult -> {
                        // Any reply clears the runtime state's need-check flag, whatever the
                        // outcome.
                        mIMkInfoService.setNeedCheck(false);
                        if (asyncTaskResult.isSuccess() && asyncTaskResult.getResult() != null) {
                            onRemoteMkInfoNormal(asyncTaskResult.getResult());

                        } else if (asyncTaskResult.isWeChatSessionExpired() || asyncTaskResult.isIncorrectPin()){
                            // An expired session or a wrong PIN needs a rebind. The dialog's
                            // single action clears the cloud data and continues. The checking flag
                            // stays set until then, so navigation waits for the user.
                            promptSureDialog(getString(R.string.alert_msg_token_data_expired_time_need_rebind),()-> onMkInfoInvalid());

                        } else{
                            // Other failures: show the message and continue
                            UIHelper.showShortToast(this,asyncTaskResult.getReadableMsg());
                            // Other failures keep the stored cloud data and move on after 2000 ms
                            // instead of 10, leaving time for the toast before the screen changes.
                            mHandler.post(() -> {
                                isCloudTokenServiceChecking = false;
                                checkAndGotoMainViewWithDelay(2000);
                            });
                        }

                    });
        } else {
            LogHelper.d(" CloudTokenService Disabled ");
            onMkInfoInvalid();
        }
    }


    /**
     * Compares the server's key info with the stored one. On a match it downloads the token infos
     * with the stored session and PIN and saves them. On a mismatch it asks the user to rebind, as
     * for an expired session.
     */
    private void onRemoteMkInfoNormal(MkInfo remoteMkInfo) {
        MkInfo localMkInfo = SharedPreferenceHelper.getMkInfo();
        if (remoteMkInfo.checkEqual(localMkInfo)) {
            // Load cloud tokens
            AsyncTaskService.getInstance()
                    .getTokenInfosAndUpdateLocalTokens(getApplicationContext(), SharedPreferenceHelper.getCloudTokenRequestSessionId(), SharedPreferenceHelper.getLocalPIN())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(asyncTaskResult -> {
                        LogHelper.d("getTokenInfos: " + asyncTaskResult);
                        if (asyncTaskResult.isSuccess() && asyncTaskResult.getResult() != null) {
                            // Save cloud tokens in local preference.
                            SharedPreferenceHelper.saveCloudTokens(asyncTaskResult.getResult());
                            //Update CloudTokenList in MultiTokensManager
                            MultiTokensManager.getInstance(getApplicationContext()).refreshCloudTokenList();

                        }

                        // Here jump to main view.
                        mHandler.post(() -> {
                            // Navigation goes ahead even when the token download fails; the
                            // previously stored cloud tokens are then left as they were.
                            isCloudTokenServiceChecking = false;
                            checkAndGotoMainViewWithDelay(10);
                        });

                    });

        } else {
            LogHelper.e("remoteMkInfo not Equal to localMkInfo ");

            // user needs to bind cloud again.
            promptSureDialog(getString(R.string.alert_msg_token_data_expired_time_need_rebind),()-> onMkInfoInvalid());
        }

    }

    /**
     * Removes the session id, key info and cloud tokens, then refreshes the token manager so its
     * cloud list matches the cleared storage before leaving.
     */
    private void onMkInfoInvalid() {

        SharedPreferenceHelper.clearCloudTokenRequestSessionId();
        SharedPreferenceHelper.clearMkInfo();
        SharedPreferenceHelper.clearCloudTokens();
        MultiTokensManager.getInstance(LoadingActivity.this).refreshCloudTokenList();

        // Here jump to main view.
        mHandler.post(() -> {
            isCloudTokenServiceChecking = false;
            checkAndGotoMainViewWithDelay(10);
        });
    }

    /**
     * Schedules the switch only when both checks are done. For example, if the erase finishes
     * while the cloud check runs, that call returns; when the cloud path later clears its flag and
     * calls again, the switch is scheduled.
     */
    private void checkAndGotoMainViewWithDelay(int ms) {
        if(isCloudTokenServiceChecking||!isCheckAndEraseTokenFinished){
            return;
        }
        mHandler.postDelayed(() -> {
            // A return to the front while this is pending runs the checks again and schedules a
            // second navigation; only the first one opens the next screen.
            if (LoadingActivity.this.isFinishing()) {
                return;
            }
            if (SharedPreferenceHelper.isNeedShowUseIntroduction()) {
                LogHelper.d(" start Introduction Activity ");
                UIHelper.startIntroductionActivity(LoadingActivity.this);
            } else {
                LogHelper.d(" start Main Tab Activity");
                UIHelper.startMainTabActivity(LoadingActivity.this);
            }
            LoadingActivity.this.finish();
        }, ms);
    }



    /**
     * Shows a non-cancelable alert whose one action dismisses it and then runs the given callback,
     * if any; back and outside taps cannot skip the callback.
     */
    public void promptSureDialog(String msg,Runnable runnable) {

        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this);
        builder
                .setTitle(R.string.title_alert)
                .setMessage(msg)
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .addAction(R.string.btn_delete, (dialog, index) -> {
                    dialog.dismiss();
                    if (runnable!=null)
                        runnable.run();
                }).create().show();
    }

}
