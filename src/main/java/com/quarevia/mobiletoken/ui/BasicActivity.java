/*
 * Base activity for the app's screens. On every onStart it runs a startup check, and the check
 * re-enters itself through dialog and network callbacks. First it shows a non-cancelable
 * privacy-policy dialog until the user agrees. Then, when the shared runtime state asks for it, it
 * fetches the remote MkInfo on an IO thread and compares it with the locally saved copy, clearing
 * local token data when they differ or the session is rejected. isShowingPrivacyPolicy and
 * isCheckingMkInfo keep a second pass from starting while one is pending. The dialog, update and
 * permission provider interfaces are built on QMUI dialogs, with mProgressDialog and mTipDialog
 * each holding the dialog currently shown and delayed work posted to mHandler.
 */
package com.quarevia.mobiletoken.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.api.data.response.ClientUpdateInfo;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.helper.AppSignChecker;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.helper.UIHelper;
import com.quarevia.mobiletoken.helper.UpdateHelper;
import com.quarevia.mobiletoken.pushservice.PushServiceCenter;
import com.quarevia.mobiletoken.service.AppManager;
import com.quarevia.mobiletoken.service.AppRuntimeState;
import com.quarevia.mobiletoken.service.IAppLockService;
import com.quarevia.mobiletoken.service.IMkInfoCheckService;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.basic.IApkUpdateProvider;
import com.quarevia.mobiletoken.ui.basic.IDialogServiceProvider;
import com.quarevia.mobiletoken.ui.basic.IPermissionCheckProvider;
import com.quarevia.mobiletoken.ui.widget.DKUIProgressDialog;
import com.qmuiteam.qmui.span.QMUITouchableSpan;
import com.qmuiteam.qmui.util.QMUIResHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView;
import com.tbruyelle.rxpermissions.Permission;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.Collection;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Abstract so each concrete screen supplies its own content. Subclasses can override
 * shouldSkipCheckEverythingRight to opt out of the startup check, and onAppCanUpdate to change the
 * update prompt.
 */
public abstract class BasicActivity extends AppCompatActivity implements IDialogServiceProvider, IApkUpdateProvider, IPermissionCheckProvider {

    /**
     * Context
     */
    protected Context mContext;
    /**
     * 消息队列
     */
    protected Handler mHandler = new Handler();

    /**
     * Holds the progress dialog currently shown. showProgressTipDialog replaces it and
     * dismissProgressTipDialog always nulls it, so updateProgressTipDialog does nothing when no
     * progress dialog is up.
     */
    private DKUIProgressDialog mProgressDialog;
    /**
     * Success and failure tips share this one field, so showing one kind closes the other, and
     * either dismiss method closes whichever is current.
     */
    private QMUITipDialog mTipDialog;

    /**
     * Both fields come from the AppRuntimeState singleton seen through two interfaces, so the
     * MkInfo need-check flag is shared by all instances of this class rather than kept per screen.
     */
    protected IMkInfoCheckService mIMkInfoService = AppRuntimeState.getInstance();
    protected IAppLockService mAppLockService = AppRuntimeState.getInstance();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so lambdas and the Activity casts below can reach this activity; later methods rely
        // on onCreate having run first.
        mContext = this;

        // 设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getWindow() != null) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 冰蓝色
            window.setStatusBarColor(getResources().getColor(R.color.main_blue_light_color));
        }
    }

    /**
     * Set when the privacy prompt is scheduled and reset by either dialog button, so onStart calls
     * during the 500 ms delay or while the dialog is open do not queue another prompt.
     */
    private boolean isShowingPrivacyPolicy = false;

    /**
     * Turns every occurrence of the privacy-policy title inside content into a clickable span that
     * opens the privacy policy screen. For example, with a 4-character title found at indices 10
     * and 40, spans cover 10–14 and 40–44; offset moves to each end, so the next search starts
     * past the match just handled. If the title never occurs, the string comes back without spans.
     */
    private SpannableString generateSp(String content) {
        int normalTextColor = ContextCompat.getColor(mContext, R.color.main_blue_light_color);
        int pressedTextColor = ContextCompat.getColor(mContext, R.color.main_blue_light_color);
        int normalBackgroundColor = QMUIResHelper.getAttrColor(mContext, R.attr.actionBarDivider);
        int pressedBackgroundColor = QMUIResHelper.getAttrColor(mContext, R.attr.actionBarDivider);
        String privacyPolicy = getString(R.string.title_privacy_policy);
        int offset = 0;
        SpannableString ss = new SpannableString(content);
        while (true) {
            int start = content.indexOf(privacyPolicy, offset);
            if (start > -1) {
                int end = start + privacyPolicy.length();
                // 给特定文字添加超链接并实现点击事件
                ss.setSpan(new QMUITouchableSpan(normalTextColor, pressedTextColor, normalBackgroundColor, pressedBackgroundColor) {
                    @Override
                    public void onSpanClick(View widget) {
                        // 跳转到隐私政策界面
                        UIHelper.startPrivacyPolicyActivity(mContext);
                    }
                }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                offset = end;
            } else {
                break;
            }
        }

        return ss;
    }

    /**
     * Built on the first call and reused, so later calls only re-show the same dialog instance.
     */
    QMUIDialog mPrivacyPolicyDialog;

    /**
     * The dialog cannot be cancelled, so the only ways out are its two buttons. Declining exits
     * the app through AppManager. Agreeing saves the consent and resumes the startup check.
     */
    public void promptUserPrivacyPolicyDialog() {
        if (mPrivacyPolicyDialog == null) {
            QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this);
            SpannableString sp = generateSp(getString(R.string.content_privacy_policy));
            mPrivacyPolicyDialog = builder.setTitle(R.string.title_privacy_policy)
                    .setMessage(sp)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false).addAction(R.string.btn_no_thanks, (dialog, index) -> {
                        isShowingPrivacyPolicy = false;
                        dialog.dismiss();
                        AppManager.getInstance().AppExit(mContext);
                    })
                    .addAction(getString(R.string.btn_agree), (dialog, index) -> {
                        isShowingPrivacyPolicy = false;
                        SharedPreferenceHelper.saveAgreeUserPrivacyPolicy();
                        dialog.dismiss();
                        // Posted rather than called inline so the check runs after the click
                        // handler returns; since consent is now saved, the next pass goes straight
                        // to the MkInfo step.
                        mHandler.post(() -> checkEverythingRight());
                    })
                    .create();

            // Without LinkMovementMethod the spans are drawn but clicks on them are never
            // delivered.
            // QMUI 2 has no getTextView(); the message view is the only child of the dialog's content view.
            ((QMUISpanTouchFixTextView) ((ViewGroup) mPrivacyPolicyDialog.findViewById(com.qmuiteam.qmui.R.id.qmui_dialog_content_id)).getChildAt(0)).setMovementMethodCompat(LinkMovementMethod.getInstance());
        }

        // 避免多次弹出
        if (null != mPrivacyPolicyDialog && !mPrivacyPolicyDialog.isShowing()) {
            mPrivacyPolicyDialog.show();
        }

    }

    /**
     * True while a MkInfo request or its follow-up dialog is pending, so re-entrant calls such as
     * another onStart do not start a second request. Cleared before the check re-runs after a
     * matching result, a mismatch acknowledged by the user, or a generic failure.
     */
    private boolean isCheckingMkInfo = false;

    /**
     * Order matters. Privacy consent is checked first and the method returns until the user
     * agrees; only on a later pass is MkInfo checked. The need-check flag is cleared before the
     * request is sent, so a later onStart does not fetch again unless something sets the flag
     * anew.
     */
    private void checkEverythingRight() {
        if (shouldSkipCheckEverythingRight()) {
            return;
        } else {

            if (SharedPreferenceHelper.isNeedShowUserPrivacyPolicy()) {
                if (isShowingPrivacyPolicy) {
                    return;
                }
                isShowingPrivacyPolicy = true;
                // The 500 ms delay leaves the prompt to the handler; the consent callback
                // re-enters this method afterwards.
                mHandler.postDelayed(this::promptUserPrivacyPolicyDialog, 500);
                return; // 弹窗完成，等待回调，再次走进来
            } else {

                if (mIMkInfoService.needCheck()) {
                    if (isCheckingMkInfo) return;
                    isCheckingMkInfo = true;
                    // 已经进行检测，等待 消息通知再次检测
                    mIMkInfoService.setNeedCheck(false);

                    // The progress dialog is shown with its default text and then switched to the
                    // MkInfo-check message. The request runs on an IO thread and its result is
                    // observed on the main thread so dialogs can be touched directly.
                    showProgressTipDialog();
                    updateProgressTipDialog(getString(R.string.msg_check_mkinfo_after_app_be_active));
                    AsyncTaskService.getInstance()
                            .getMainKeyInfo(SharedPreferenceHelper.getCloudTokenRequestSessionId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> {
                                dismissProgressTipDialog();

                                // There are three outcomes. A successful non-null result is
                                // compared with the local copy. A session-expired or incorrect-PIN
                                // result makes the user acknowledge an alert, after which local
                                // token data is cleared. Any other failure shows the readable
                                // message as a toast, clears the guard and re-runs the check.
                                if (result.isSuccess() && result.getResult() != null) {
                                    onRemoteMkInfoNormal(result.getResult());

                                } else if (result.isWeChatSessionExpired() || result.isIncorrectPin()) {
                                    promptSureDialog(
                                            getString(R.string.alert_msg_token_data_expired_time_need_rebind),
                                            () -> {// 作废本地保存的mkInfo
                                                onMkInfoInvalid();
                                            });
                                } else {

                                    UIHelper.showShortToast(BasicActivity.this, result.getReadableMsg());
                                    isCheckingMkInfo = false;
                                    checkEverythingRight();
                                }

                            });

                }
            }
        }
    }

    /**
     * 获得了 READ_PHONE_STATE权限
     *
     * @return
     */
    protected boolean isPhoneStatePermissionRight() {
        return RxPermissions.getInstance(mContext).isGranted(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * 获得了 完整的外部存储权限
     *
     * @return
     */
    protected boolean isExternalStoragePermissionRight() {
        // Read and write storage must both be granted; either one missing makes this false.
        return RxPermissions.getInstance(mContext).isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                RxPermissions.getInstance(mContext).isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 返回是否获得了 存储权限 + 读取手机状态权限
     *
     * @return
     */
    protected boolean isAllPermissionsRight() {
        // doAfterCheckPermissions uses this to decide whether the permission explanation dialog is
        // needed at all.
        return isExternalStoragePermissionRight() && isPhoneStatePermissionRight();
    }

    /**
     * 互联网拉取的 MkInfo 正常
     *
     * @param remoteMkInfo 拉取的MKInfo
     */
    private void onRemoteMkInfoNormal(MkInfo remoteMkInfo) {
        // checkEqual compares the fetched MkInfo with the one saved in preferences. On a mismatch,
        // local data is cleared only after the user presses OK, and then the check runs again. On
        // a match the check resumes immediately.
        if (!remoteMkInfo.checkEqual(SharedPreferenceHelper.getMkInfo())) {

            LogHelper.e("remoteMkInfo not Equal to localMkInfo ");
            promptSureDialog(getString(R.string.alert_msg_token_data_expired_time_need_rebind),
                    () -> {
                        onMkInfoInvalid();
                        // 作废后再次检测
                        isCheckingMkInfo = false;
                        checkEverythingRight();
                    });
        } else {
            isCheckingMkInfo = false;
            checkEverythingRight();

        }

    }

    // 作废本地保存的mkInfo
    private void onMkInfoInvalid() {
        // Clears the request session id, the saved MkInfo and the cloud tokens from preferences,
        // then refreshes the MultiTokensManager cloud token list.
        SharedPreferenceHelper.clearCloudTokenRequestSessionId();
        SharedPreferenceHelper.clearMkInfo();
        SharedPreferenceHelper.clearCloudTokens();
        MultiTokensManager.getInstance(BasicActivity.this).refreshCloudTokenList();
    }

    /**
     * Single-button, non-cancelable alert. afterSure runs only after OK has dismissed the dialog;
     * a null afterSure just closes it.
     */
    public void promptSureDialog(String msg, Runnable afterSure) {
        new QMUIDialog.MessageDialogBuilder(this)
                .setTitle(R.string.title_alert)
                .setMessage(msg)
                .setCanceledOnTouchOutside(false)
                .setCancelable(false)
                .addAction(R.string.btn_ok, (dialog, index) -> {
                    dialog.dismiss();
                    if (afterSure != null) {
                        afterSure.run();
                    }
                })
                .create().show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to any screen built on this class re-triggers the
        // privacy and MkInfo checks; the guard flags stop the work from being duplicated.
        checkEverythingRight();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // 删除此 Activity所有消息
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * 显示等待UI
     */
    @Override
    public void showProgressTipDialog() {
        // Uses the default activating text; the overload below replaces any progress dialog
        // already showing.
        showProgressTipDialog(getString(R.string.msg_alert_activating_progress));
    }

    @Override
    public void updateProgressTipDialog(String msg) {
        // Ignored when no progress dialog is showing, so calling it before showProgressTipDialog
        // has no effect.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.updateTipText(msg);
        }
    }

    /**
     * 显示等待UI
     */
    @Override
    public void showProgressTipDialog(String msg) {
        // A dialog that is showing is dismissed first so two progress dialogs never stack; one
        // that is no longer showing is simply overwritten.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = new DKUIProgressDialog.Builder(this).setTipWord(msg).create();
        mProgressDialog.show();
    }

    @Override
    public void dismissProgressTipDialog() {
        // The finally block nulls the field even when dismiss throws, so the next show always
        // builds a fresh dialog.
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            // 捕获任何 dismiss时，
            // 由窗口问题抛出的异常
        } finally {
            mProgressDialog = null;
        }
    }

    /**
     * 显示错误消息
     */
    @Override
    public void showFailedTipDialog() {
        showFailedTipDialog(getString(R.string.msg_operation_error));
    }

    @Override
    public void showFailedTipDialog(String msg) {
        // A success tip on screen is closed here as well, because both kinds live in mTipDialog.
        if (mTipDialog != null && mTipDialog.isShowing()) {
            mTipDialog.dismiss();
            mTipDialog = null;
        }

        mTipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
                .setTipWord(msg)
                .create();
        mTipDialog.show();
    }

    @Override
    public void dismissFailedTipDialog() {
        // Leaves mTipDialog set; a second call finds it no longer showing and does nothing.
        // dismissSuccessTipDialog behaves the same way.
        if (mTipDialog != null && mTipDialog.isShowing()) {
            mTipDialog.dismiss();
        }
    }

    /**
     * 显示成功消息
     */
    @Override
    public void showSuccessTipDialog() {
        showSuccessTipDialog(getString(R.string.msg_operation_success));
    }

    @Override
    public void showSuccessTipDialog(String msg) {
        if (mTipDialog != null && mTipDialog.isShowing()) {
            mTipDialog.dismiss();
            mTipDialog = null;
        }

        mTipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
                .setTipWord(msg)
                .create();
        mTipDialog.show();
    }

    @Override
    public void dismissSuccessTipDialog() {
        if (mTipDialog != null && mTipDialog.isShowing()) {
            mTipDialog.dismiss();
        }
    }

    @Override
    public void showSuccessTipDialogAndDismissInDelayTime(long delayTime) {
        doAfterShowSuccessTipDialog(getString(R.string.msg_operation_success), delayTime, null);
    }

    @Override
    public void showSuccessIconTipDialogAndDismissInDelayTime(long delayTime) {
        // A null message makes doAfterShowSuccessTipDialog skip setTipWord, giving a dialog with
        // only the success icon.
        doAfterShowSuccessTipDialog(null, delayTime, null);
    }

    @Override
    public void showSuccessTipDialogAndDismissInDelayTime(String msg, long delayTime) {
        doAfterShowSuccessTipDialog(msg, delayTime, null);
    }

    @Override
    public void finishAfterShowFailedTipDialog(final String msg, final long delayTime) {
        // Nothing is shown or finished if the activity is already finishing or destroyed.
        // Otherwise the failure tip stays for delayTime milliseconds, for example 2000, then
        // closes, and the activity finishes.
        if (mTipDialog != null && mTipDialog.isShowing()) {
            mTipDialog.dismiss();
        }
        if (!((Activity) mContext).isFinishing()
                && !((Activity) mContext).isDestroyed()) {
            mTipDialog = new QMUITipDialog.Builder(this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
                    .setTipWord(msg)
                    .create();
            mTipDialog.show();

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dismissFailedTipDialog();
                    finish();
                }

            }, delayTime);
        }
    }

    /**
     * 显示Fail，且在指定时间后隐藏
     *
     * @param delayTime long
     */
    @Override
    public void showFailedTipDialogAndDismissInDelayTime(final long delayTime) {
        showFailedTipDialogAndDismissInDelayTime(getString(R.string.msg_operation_error), delayTime);
    }

    /**
     * 显示Fail，且在指定时间后撤销显示，并且可以单独设置显示文本
     *
     * @param failedTip 自定义Fail的提示文本
     * @param delayTime long
     */
    @Override
    public void showFailedTipDialogAndDismissInDelayTime(final String failedTip, final long delayTime) {
        if (mTipDialog != null && mTipDialog.isShowing()) {
            mTipDialog.dismiss();
        }
        if (!((Activity) mContext).isFinishing()
                && !((Activity) mContext).isDestroyed()) {

            // A null or empty failedTip falls back to the generic error text.
            String tips = TextUtils.isEmpty(failedTip) ? getString(R.string.msg_operation_error) : failedTip;
            mTipDialog = new QMUITipDialog.Builder(this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
                    .setTipWord(tips)
                    .create();
            mTipDialog.show();

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dismissFailedTipDialog();
                }

            }, delayTime);
        }

    }

    @Override
    public void finishAfterShowSuccessTipDialog(final long showDelayTime) {
        finishAfterShowSuccessTipDialog(getString(R.string.msg_operation_success), showDelayTime);
    }

    @Override
    public void doAfterShowSuccessTipDialog(long showDelayTime, Runnable postAfterShow) {
        doAfterShowSuccessTipDialog(getString(R.string.msg_operation_success), showDelayTime, postAfterShow);
    }

    @Override
    public void doAfterShowSuccessIconTipDialog(long showDelayTime, Runnable postAfterShow) {
        doAfterShowSuccessTipDialog(null, showDelayTime, postAfterShow);
    }

    @Override
    public void doAfterShowSuccessTipDialog(final String msg, final long showDelayTime, Runnable postAfterShow) {
        // The success overloads that take a delay all route here, and
        // finishAfterShowSuccessTipDialog passes finish as postAfterShow. When the activity is
        // finishing or destroyed nothing is shown and postAfterShow is not scheduled.
        if (mTipDialog != null && mTipDialog.isShowing()) {
            mTipDialog.dismiss();
        }
        if (!((Activity) mContext).isFinishing()
                && !((Activity) mContext).isDestroyed()) {
            QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS);
            if (!TextUtils.isEmpty(msg)) {
                builder.setTipWord(msg);
            }

            mTipDialog = builder.create();

            mTipDialog.show();

            // After showDelayTime milliseconds the tip is dismissed first and only then is
            // postAfterShow run, on the thread that owns mHandler.
            mHandler.postDelayed(() -> {
                dismissSuccessTipDialog();
                if (postAfterShow != null) {
                    postAfterShow.run();
                }
            }, showDelayTime);
        }

    }

    @Override
    public void doAfterShowFailedTipDialog(final long showDelayTime, Runnable postAfterShow) {
        doAfterShowFailedTipDialog(getString(R.string.msg_operation_error), showDelayTime, postAfterShow);
    }

    @Override
    public void doAfterShowFailedTipDialog(final String msg, final long showDelayTime, Runnable postAfterShow) {
        // Unlike the success version, this one has no finishing or destroyed check, so the tip is
        // shown and postAfterShow is scheduled in any state.
        if (mTipDialog != null && mTipDialog.isShowing()) {
            mTipDialog.dismiss();
        }

        mTipDialog = new QMUITipDialog.Builder(this)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
                .setTipWord(msg)
                .create();

        mTipDialog.show();

        mHandler.postDelayed(() -> {
            // dismissSuccessTipDialog closes whatever mTipDialog holds, which here is this failure
            // tip.
            dismissSuccessTipDialog();
            if (postAfterShow != null) {
                postAfterShow.run();
            }
        }, showDelayTime);
    }

    @Override
    public void finishAfterShowSuccessTipDialog(String msg, final long showDelayTime) {
        // Shows the success tip for showDelayTime milliseconds, then finishes the activity.
        doAfterShowSuccessTipDialog(msg, showDelayTime, this::finish);
    }

    @Override
    public void finishWithoutDialog() {
        finish();
    }

    /**
     * 使状态栏透明
     */
    protected void makeStatusBarTransparent(Activity activity) {
        // Does nothing below API 19. From API 21 the content is laid out behind the status bar and
        // the bar is made transparent; on API 19 and 20 the translucent-status flag is used
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The stable and fullscreen layout flags are ORed in, so visibility flags already set
            // on the decor view are kept.
            int flags = window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flags);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }


    /**
     * 获得指定drawable的修改过主题色的 drawable
     *
     * @param resId 原来的id
     * @return 返回
     */
    protected Drawable getSpecialDrawable(@DrawableRes int resId) {
        Drawable drawable = ContextCompat.getDrawable(this, resId);

        // SRC_IN keeps the drawable's alpha shape but replaces its colors with the main blue.
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.main_blue_light_color), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    @Override
    public void checkForUpdate() {
        // Returns silently, with no request and no message, when AppSignChecker reports the
        // signature as wrong.
        if (!AppSignChecker.getInstance().isSignRight(this)) {
            return;
        }
        AsyncTaskService.getInstance()
                .checkForUpdate()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Only a successful result whose version UpdateHelper reports as updatable
                    // leads to the prompt; a failed request shows a toast instead.
                    if (result.isSuccess()) {
                        ClientUpdateInfo updateInfo = result.getResult();
                        if (UpdateHelper.isUpdatable(mContext, updateInfo.getVersion())) {
                            onAppCanUpdate(updateInfo);
                        }
                    } else {
                        UIHelper.showShortToast(mContext, getString(R.string.msg_error_check_update_fail));
                    }
                });
    }

    /**
     * Overridable prompt; the update button opens a fixed download page through ACTION_VIEW and
     * cancel just closes the dialog.
     */
    protected void onAppCanUpdate(ClientUpdateInfo updateInfo) {
        new QMUIDialog.MessageDialogBuilder(this)
                .setTitle(R.string.title_app_update)
                .setMessage(R.string.msg_alert_new_version_found)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false).addAction(R.string.btn_cancel, (dialog, index) -> {
                    dialog.dismiss();
                })
                .addAction(getString(R.string.btn_update), (dialog, index) -> {
                    Uri uri = Uri.parse("http://app-updates.example/appDownload/index.html");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    dialog.dismiss();
                })
                .create().show();
    }

    @Override
    public void doAfterCheckPermissions(Runnable afterCheck) {
        // The explanation dialog appears only when a permission is missing and the user has not
        // declined before. Declining is remembered, so later calls skip the dialog and run
        // afterCheck directly. Granting goes through the system request first.
        if (!isAllPermissionsRight() && !SharedPreferenceHelper.isDisagreeRequestPermission()) {
            new QMUIDialog.MessageDialogBuilder(this)
                    .setTitle(R.string.msg_description_of_permission)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setMessage(R.string.msg_why_we_need_permissions)
                    .addAction(R.string.btn_cancel_and_not, (dialog, i) -> {
                        SharedPreferenceHelper.saveDisagreeRequestPermission();
                        dialog.dismiss();
                        runOnUiThread(afterCheck);
                    })
                    .addAction(R.string.btn_grant, (dialog, i) -> {
                        dialog.dismiss();
                        // 选择授权后，回调
                        doAfterSystemPermissionRequest(afterCheck);
                    })
                    .create()
                    .show();
        } else {
            runOnUiThread(afterCheck);
        }
    }

    protected void doAfterSystemPermissionRequest(Runnable afterCheck) {
        // Waits 500 ms before requesting. From API 28 FOREGROUND_SERVICE is requested too. The
        // read-storage state is captured before the request so a new grant can be detected.
        mHandler.postDelayed(() -> {
            String[] permissionArray = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                permissionArray = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.FOREGROUND_SERVICE
                };
            }
            boolean isReadStoragePermissionRight = RxPermissions.getInstance(mContext).isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
            // requestEach emits one Permission per requested name; collect gathers them into a
            // list so the subscriber sees every result at once.
            RxPermissions.getInstance(mContext).requestEach(permissionArray)
                    .collect(() -> new ArrayList<Permission>(), Collection::add)
                    .subscribe(permissions -> {
                        boolean grantAll = true;
                        Permission readStoragePermission = null;

                        for (Permission permission : permissions) {
                            // grantAll stays true only if every requested permission was granted;
                            // for example, storage granted but phone state denied gives false.
                            grantAll = grantAll && permission.granted;
                            if (permission.name.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                readStoragePermission = permission;
                            }
                        }

                        // The push device token is checked only when read-storage went from not
                        // granted to granted during this request.
                        if (!isReadStoragePermissionRight && readStoragePermission.granted) {
                            // 之前没有读取存储权限、本次获得时，校验推送 Token
                            LogHelper.d("Grant READ_EXTERNAL_STORAGE, and checkDeviceTokenForPushService");
                            PushServiceCenter.getInstance().checkDeviceTokenForPushService();
                        }

                        // On any denial the failure tip shows for 2000 ms, and afterCheck still
                        // runs once it closes.
                        if (!grantAll) {
                            doAfterShowFailedTipDialog(getString(R.string.msg_error_can_not_get_permissions), 2000, afterCheck);
                        } else {
                            runOnUiThread(afterCheck);
                        }
                    }, (e) -> LogHelper.e(e.getMessage()));
        }, 500);
    }

    /**
     * Subclasses return true to skip both the privacy prompt and the MkInfo check on their screen.
     */
    protected boolean shouldSkipCheckEverythingRight() {
        return false;
    }

}
