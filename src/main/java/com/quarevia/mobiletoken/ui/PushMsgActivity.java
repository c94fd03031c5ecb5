/*
 * Presents an incoming push authentication request and sends the user's approval or denial of it.
 * The Base64 payload comes from the "payload" intent extra or URI query parameter and decodes to
 * JSON PushMsgContent. Its digest and serial select a token through MultiTokensManager, and
 * payloads already recorded by RecentPushMsgPayloadHelper close the screen instead.
 * findTokenAndInitData fills targetTokenWrapper and pushMsgContent, which the getters read when a
 * button calls AsyncTaskService.authenticate: true for agree (after the PIN dialog when a PIN
 * exists), false for cancel. btnClickSubscription holds the latest pending call; it is dropped
 * before a new one starts and on destroy.
 */
package com.quarevia.mobiletoken.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.PushMsgContent;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.RecentPushMsgPayloadHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.pushservice.PushServiceCenter;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.basic.UserAuthResultListener;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PushMsgActivity extends BasicDialogAuthActivity implements View.OnClickListener, UserAuthResultListener {
    /**
     * Token chosen for the current payload; click handlers and getToken read it, so it must be set
     * by findTokenAndInitData first.
     */
    private MobileTokenWrapper targetTokenWrapper;
    private PushMsgContent pushMsgContent;
    private Subscription btnClickSubscription;
    private QMUIRoundButton agreeBtn;
    private QMUIRoundButton cancelBtn;
    private TextView closeTextBtn;
    /**
     * Raw Base64 payload now shown; onNewIntent compares against it and restores from it.
     */
    private String pushMsgContentStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // clear the notification
        PushServiceCenter.getInstance().clearNotifications();

        if(getIntent() != null) {
            try {
                LogHelper.d("PushMsgActivity onCreate");
                // Returns null or empty when neither the extra nor the URI carries a payload,
                // which the next check turns into a silent finish.
                pushMsgContentStr = parseIntent(getIntent());
                LogHelper.d(pushMsgContentStr);
                if (TextUtils.isEmpty(pushMsgContentStr)) {
                    finishWithoutDialog();
                } else if (RecentPushMsgPayloadHelper.getInstance().isPayloadExist(pushMsgContentStr)) {
                    finishAfterShowFailedTipDialog(getString(R.string.msg_error_push_message_has_already_handled_by_user), 2000);
                    LogHelper.d(getString(R.string.msg_error_push_message_has_already_handled_by_user));
                } else if (!findTokenAndInitData(pushMsgContentStr)) {
                    finishAfterShowFailedTipDialog(getString(R.string.msg_error_can_not_find_mobile_token), 2000);
                    LogHelper.d(getString(R.string.msg_error_can_not_find_mobile_token));
                } else {
                    // Recording the payload only after a valid token is found makes a later
                    // delivery of the same payload stop at the check above.
                    RecentPushMsgPayloadHelper.getInstance().updatePayload(pushMsgContentStr);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.e(e);
                finishWithoutDialog();
            }
        } else {
            finishWithoutDialog();
        }

        setContentView(R.layout.activity_push_msg);

        SystemBarTintManager tintManager = new SystemBarTintManager(this);

        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);

        initViews();
    }

    /**
     * Decodes the payload on its own rather than reusing the pushMsgContent field, then looks the
     * token up by the params' digest and serial across all token lists.
     */
    private MobileTokenWrapper findTokenWithPushMsgContent(String pushContent) {
        PushMsgContent pushMsgContent = parsePushMsg(pushContent);
        LogHelper.e("findTokenWithPushMsgContent: " + pushContent);
        return MultiTokensManager.getInstance(this).findTokenByDigestAndSerialNumberInAllLists(pushMsgContent.getParams().getDigest(), pushMsgContent.getParams().getSerial());
    }

    /**
     * Find the mobile token with push content and store some need information
     * @return The mobile token is not null and in valid state return true
     */
    private boolean findTokenAndInitData(String basePushMsgContent) throws JsonSyntaxException{

        // Both fields are overwritten even when the result is false, which is why onNewIntent
        // calls this again with the old payload to restore them.
        pushMsgContent = parsePushMsg(basePushMsgContent);
        LogHelper.e("pushMsgContent: " + pushMsgContent);

        targetTokenWrapper = findTokenWithPushMsgContent(basePushMsgContent);
        LogHelper.e("findTokenByDigestAndSerialNumberInAllLists: " + targetTokenWrapper);

        if(targetTokenWrapper.isTargetValid()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tries the URL-safe alphabet first; if decoding or JSON parsing throws, the standard alphabet
     * is tried, so a payload using '+' and '/' is read on the second attempt. An exception from
     * the second attempt reaches the caller.
     */
    private PushMsgContent parsePushMsg(String pushMsg) {
        Gson gson = new Gson();
        PushMsgContent pm;
        try {
            pm = gson.fromJson(new String(Base64.decode(pushMsg, Base64.URL_SAFE)), new TypeToken<PushMsgContent>(){}.getType());
         }catch (Exception e) {
            pm = gson.fromJson(new String(Base64.decode(pushMsg, Base64.DEFAULT)), new TypeToken<PushMsgContent>(){}.getType());
        }

        return pm;
    }

    /**
     * The extra wins; the data URI's query parameter is read only when the extra is null or empty,
     * and null comes back when neither exists.
     */
    private String parseIntent(Intent intent) {
        String base64str = intent.getStringExtra("payload");
        if (TextUtils.isEmpty(base64str)) {
            Uri uri = intent.getData();
            if (uri != null) {
                base64str = uri.getQueryParameter("payload");
            }
        }
        LogHelper.d("base64 data: " + base64str);
        return base64str;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogHelper.e("PushMsgActivity onNewIntent");
        if(intent != null) {
            String newStr = parseIntent(intent);
            LogHelper.e("PushMsgActivity onNewIntent newStr= " + newStr);
            LogHelper.e("PushMsgActivity onNewIntent oldStr= " + pushMsgContentStr);
            if(!TextUtils.isEmpty(newStr)) {
                // A payload equal to the current one, ignoring case, is treated as a repeat and
                // changes nothing.
                if (!newStr.equalsIgnoreCase(pushMsgContentStr)) {
                    // If the new payload resolves no valid token, or cannot be read, the fields are
                    // rebuilt from the old payload so the screen keeps acting on the request it
                    // already shows.
                    try {
                        if(!findTokenAndInitData(newStr)) {
                            findTokenAndInitData(pushMsgContentStr);
                        } else{
                            pushMsgContentStr = newStr;
                            // The new payload becomes current and is recorded so it is refused if
                            // delivered again.
                            RecentPushMsgPayloadHelper.getInstance().updatePayload(pushMsgContentStr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogHelper.e(e);
                        findTokenAndInitData(pushMsgContentStr);
                    }
                }
            }
        }
    }

    /**
     * All three buttons route to onClick; agree and cancel also dim while pressed.
     */
    private void initViews() {
        agreeBtn = findViewById(R.id.btn_push_agree);
        cancelBtn = findViewById(R.id.btn_push_cancel);
        closeTextBtn = findViewById(R.id.btn_push_close);

        agreeBtn.setChangeAlphaWhenPress(true);
        cancelBtn.setChangeAlphaWhenPress(true);

        closeTextBtn.setOnClickListener(this);
        agreeBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    private MobileToken getToken() { return targetTokenWrapper.getTarget(); }

    /**
     * These getters read the decoded payload and supply the session, IdP serial and runtime ids to
     * each authenticate call.
     */
    private String getIdpSerialNumber() { return pushMsgContent.getParams().getIdpSerialNumber(); }

    private String getCommand() { return pushMsgContent.getCommand(); }

    private String getSessionId() { return pushMsgContent.getParams().getPushAuthId(); }

    private String getIdpRuntimeId() { return pushMsgContent.getIdpRuntimeId();}

    @Override
    protected void onDestroy() {
        // Stops a pending authenticate result from updating dialogs or finishing after the
        // activity is gone.
        if(btnClickSubscription != null && !btnClickSubscription.isUnsubscribed()) {
            btnClickSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            switch (v.getId()) {
                case R.id.btn_push_agree: onAgreeBtnClicked(); break;
                case R.id.btn_push_cancel: onCancelBtnCLicked(); break;
                case R.id.btn_push_close: onCloseBtnClicked(); break;
            }
        }
    }

    /**
     * An expired or invalid-marked token gets a 2000 ms tip and the screen stays open. Otherwise a
     * local PIN routes through the auth dialog, which answers via the listener methods below;
     * without a PIN the approval goes straight to onUserAuthSuccess with empty data.
     */
    private void onAgreeBtnClicked() {
        if (targetTokenWrapper.isTokenExpired()) {
            showFailedTipDialogAndDismissInDelayTime(getString(R.string.msg_can_not_authorization_by_token_expired), 2000);
            return;
        }

        if (targetTokenWrapper.isMarkedAsInvalidToken()) {
            showFailedTipDialogAndDismissInDelayTime(getString(R.string.msg_can_not_authorization_by_token_marked_invalid), 2000);
            return;
        }

        if(SharedPreferenceHelper.hasLocalPIN()) {
            showAuthDialog("2", this);
        } else {
            onUserAuthSuccess("2", "");
        }
    }

    /**
     * Closes without sending any answer to the server.
     */
    private void onCloseBtnClicked() {
        finish();
    }

    private void onCancelBtnCLicked() {
        // Only one authenticate call is kept live; a previous one is cancelled first.
        if(btnClickSubscription != null && !btnClickSubscription.isUnsubscribed()) {
            btnClickSubscription.unsubscribe();
        }
        showProgressTipDialog();
        // Passing false sends a denial; the screen finishes whatever the result holds.
        btnClickSubscription = AsyncTaskService.getInstance().authenticate(getToken(), getSessionId(), getIdpSerialNumber(), getIdpRuntimeId(), false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                    dismissProgressTipDialog();
                    finish();
                });
    }

    @Override
    public void onUserAuthSuccess(String authMode, String data) {
        if(btnClickSubscription != null && !btnClickSubscription.isUnsubscribed()) {
            btnClickSubscription.unsubscribe();
        }
        showProgressTipDialog();
        // Passing true sends the approval after local authentication has passed.
        btnClickSubscription = AsyncTaskService.getInstance().authenticate(getToken(), getSessionId(), getIdpSerialNumber(), getIdpRuntimeId(), true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
                    dismissProgressTipDialog();

                    // Success shows a tip and finishes after 2000 ms; failure shows the server's
                    // readable message and keeps the screen so the user can try again.
                    if (result.isSuccess()) {
                        finishAfterShowSuccessTipDialog(2000);
                    } else {
                        showFailedTipDialogAndDismissInDelayTime(result.getReadableMsg(), 2000);
                    }
                });
    }

    @Override
    public void onUserAuthFailed(String authMode, String errorMsg) { /* no implements */ }

    @Override
    public void onUserAuthCancel(String authMode) { }
}
