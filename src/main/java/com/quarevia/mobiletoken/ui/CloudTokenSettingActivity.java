/*
 * Lets the user bind or unbind a WeChat account for the cloud token service from one list item,
 * and on binding pulls the cloud tokens into local storage. Binding is a chain: a WeChat SDK auth
 * request, the auth result coming back as a local broadcast, cloudLogin for a session id, a main
 * key info fetch, PIN reconciliation through dialogs, then token download. Each network step
 * subscribes on the io scheduler and handles its result on the main thread, and each failure path
 * ends in onActionFailed. Bound state is read from SharedPreferenceHelper on every refresh, so
 * stored preferences decide what the item shows. The broadcast receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.quarevia.mobiletoken.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarevia.mobiletoken.AppConfig;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.bean.wrapper.MKInfoWrapper;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.basic.UserAuthResultListener;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Uses mContext, mHandler, the progress and tip dialogs and the PIN auth dialogs from its base
 * class; the methods here only put them in order.
 */
public class CloudTokenSettingActivity extends BasicDialogAuthActivity {


    @BindView(R.id.group_list_container)
    QMUIGroupListView mGroupListView;
    @BindView(R.id.top_bar)
    QMUITopBar qmuiTopBar;

    /**
     * The only list row; created in initViews and restyled by updateViews, so updateViews must not
     * run before initViews has set it.
     */
    private QMUICommonListItemView mWechatAccountItem;
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * These tags pick the branch in doRequest and are also passed as the tag of the PIN auth
     * dialog.
     */
    private static final String REQUEST_FOR_WECHAT_LOGIN = "REQUEST_FOR_WECHAT_LOGIN";
    private static final String REQUEST_FOR_WECHAT_LOGOUT = "REQUEST_FOR_WECHAT_LOGOUT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_setting);

        ButterKnife.bind(this);

        // Kept in a static AppConfig field rather than on this activity, and replaced with a
        // freshly registered instance each time this screen is created.
        AppConfig.sWXAPI = WXAPIFactory.createWXAPI(this, APP_ID, true);
        AppConfig.sWXAPI.registerApp(APP_ID);

        initViews();

        // Registered before any login can start, so the auth result broadcast that follows sendReq
        // has a receiver.
        registerLoginBroadcast();
    }

    private void initViews() {
        qmuiTopBar.setTitle(R.string.title_cloud_token_setting);
        qmuiTopBar.addLeftBackImageButton()
                .setOnClickListener(view -> finish());
        // The detail text starts empty; the bound or unbound label is set by updateViews when
        // onResume runs.
        mWechatAccountItem = mGroupListView.createItemView(ContextCompat.getDrawable(mContext, R.drawable.ic_android_wechat_colorful_24dp),
                getString(R.string.title_wechat),
                "",
                QMUICommonListItemView.HORIZONTAL,
                QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON
        );
        QMUIGroupListView.newSection(this)
                .addItemView(mWechatAccountItem, view -> {
                    onWechatItemClick();
                })
                .addTo(mGroupListView);
    }

    /**
     * Bound shows the bound label with no chevron; unbound shows the unbound label with a chevron,
     * marking the row as the way into binding.
     */
    private void updateViews() {
        if (SharedPreferenceHelper.isCloudTokenServiceEnabled()) {
            mWechatAccountItem.setDetailText(getString(R.string.title_bound_status));
            mWechatAccountItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_NONE);
        } else {
            mWechatAccountItem.setDetailText(getString(R.string.title_unbind_status));
            mWechatAccountItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        }
    }

    @Override
    public void promptSureDialog(String msg, Runnable action) {
        promptSureDialog(msg, null, action);
    }

    /**
     * Both buttons dismiss first and then run their runnable; either runnable may be null, in
     * which case that button only closes the dialog.
     */
    public void promptSureDialog(String msg, Runnable actionCancel, Runnable actionSure) {
        new QMUIDialog.MessageDialogBuilder(mContext)
                .setTitle(R.string.title_alert)
                .setMessage(msg)
                .addAction(R.string.btn_cancel, (dialog, index) -> {
                    dialog.dismiss();
                    if (actionCancel != null) {
                        actionCancel.run();
                    }
                })
                .addAction(R.string.btn_ok, (dialog, index) -> {
                    dialog.dismiss();
                    if (actionSure != null) {
                        actionSure.run();
                    }
                })
                .create().show();
    }

    /**
     * When bound, the user confirms unbinding, then PIN auth may run before logout; cancelling
     * shows a canceled tip. When unbound, PIN auth runs first only when the plain local PIN is
     * empty but an MD5 copy exists; otherwise login starts at once.
     */
    private void onWechatItemClick() {
        String request = SharedPreferenceHelper.isCloudTokenServiceEnabled() ? REQUEST_FOR_WECHAT_LOGOUT : REQUEST_FOR_WECHAT_LOGIN;
        if (request == REQUEST_FOR_WECHAT_LOGOUT) {
            promptSureDialog(
                    getString(R.string.alert_msg_sure_to_unbind_wechat),
                    () -> {
                        showFailedTipDialogAndDismissInDelayTime(getString(R.string.alert_msg_user_canceled), 1500);
                    },
                    () -> doRequestBeforeAuth(request)
            );
        } else {
            if (TextUtils.isEmpty(SharedPreferenceHelper.getLocalPIN())
                    && !TextUtils.isEmpty(SharedPreferenceHelper.getLocalPINInMD5())) {
                doRequestBeforeAuth(request);
            } else {
                doRequest(request);
            }
        }
    }

    /**
     * With a local PIN the auth dialog must succeed before doRequest runs; the PIN entered there
     * is stored as the local PIN, which onConfigPin later compares with the cloud PIN. Without a
     * local PIN the request runs directly.
     */
    private void doRequestBeforeAuth(String request) {
        if (shouldStartAuth()) {
            showAuthDialog(request, true, false, new UserAuthResultListener() {
                @Override
                public void onUserAuthSuccess(String authTag, String pin) {
                    SharedPreferenceHelper.setLocalPIN(pin);
                    doRequest(request);
                }

                @Override
                public void onUserAuthFailed(String authTag, String msg) {
                    showFailedTipDialogAndDismissInDelayTime(getString(R.string.alert_msg_pin_code_authentication_failed), 1000);
                }

                @Override
                public void onUserAuthCancel(String authTag) {
                    showFailedTipDialogAndDismissInDelayTime(getString(R.string.alert_msg_user_canceled), 1000);
                }
            });
        } else {
            doRequest(request);
        }
    }

    private void doRequest(String request) {
        switch (request) {
            case REQUEST_FOR_WECHAT_LOGOUT:
                startActionLogout();
                break;
            case REQUEST_FOR_WECHAT_LOGIN:
                startActionLogin();
                break;
            // Any tag other than the two request constants only closes the progress tip.
            default:
                dismissProgressTipDialog();
                break;
        }
    }

    private boolean shouldStartAuth() {
        return SharedPreferenceHelper.hasLocalPIN();
    }

    /**
     * 开始执行 微信登陆流程
     */
    private void startActionLogin() {
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        // A true return only means the request was handed to WeChat; the outcome arrives later
        // through WechatLoginBroadcastReceiver, so the progress tip stays open until
        // onActionLoginContinue runs.
        boolean result = AppConfig.sWXAPI.sendReq(req);
        LogHelper.d("Wechat sendReq:" + result);
        if (result) {
            showProgressTipDialog(getString(R.string.alert_msg_login_wechat));
        } else {
            // A false return is treated as WeChat not being available, and the bind flow stops
            // here.
            showFailedTipDialogAndDismissInDelayTime(getString(R.string.alert_msg_without_wechat_app), 1500);
        }
    }

    /**
     * 收到微信登陆授权结果后，继续登陆流程
     *
     * @param errorCode 微信返回的错误码
     * @param errorMsg  微信返回的错误信息
     * @param authCode  微信授权码
     */
    private void onActionLoginContinue(int errorCode, String errorMsg, String authCode) {
        // Only ERR_OK continues. Otherwise the SDK message is used when present; e.g. code -4 with
        // an empty message gives the formatted bind-failed text carrying -4.
        if (errorCode == BaseResp.ErrCode.ERR_OK) {
            onActionLoginSuccess(authCode);
        } else {
            onActionFailed(TextUtils.isEmpty(errorMsg) ? String.format(getString(R.string.alert_msg_bind_wechat_failed_with_code), errorCode) : errorMsg);
        }
    }

    /**
     * 微信授权成功
     * 微信授权码获取成功后，调用 cloudLogin 接口传递 授权码, 获取云令牌 sessionId
     *
     * @param authCode 微信授权码，用于调用 cloudLogin 接口
     */
    private void onActionLoginSuccess(String authCode) {
        updateProgressTipDialog(getString(R.string.alert_msg_login_dkey_sys));
        AsyncTaskService.getInstance()
                .cloudLogin(authCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    LogHelper.d("cloudLogin result:" + result);
                    String sessionId = result.getResult();
                    // A successful result with an empty session id still fails, because every
                    // later call in the chain needs the session id.
                    if (result.isSuccess() && !TextUtils.isEmpty(sessionId)) {
                        onCloudTokenLoginSuccess(sessionId);
                    } else {
                        onActionFailed(result.getReadableMsg());
                    }
                });
    }

    /**
     * login 部分结束，开始设置 pin 的部分，
     * 同时也进入了调用 [mkinfo] 、 [pinenable] 、[pinmodify] 接口的部分
     *
     * @param sessionId 云令牌 session id
     */
    private void onCloudTokenLoginSuccess(String sessionId) {
        updateProgressTipDialog(getString(R.string.alert_msg_get_mkinfo_data));
        AsyncTaskService.getInstance()
                .getMainKeyInfo(sessionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Three outcomes: success with key info goes on to PIN checking, success with
                    // no key info means the cloud has no PIN yet, and anything else fails.
                    if (result.isSuccess() && result.getResult() != null) {
                        onMkInfoIsNormal(result.getResult(), sessionId);
                    } else if (result.isSuccess()) {
                        onMkInfoIsNull(sessionId);
                    } else {
                        onActionFailed(result.getReadableMsg());
                    }
                });
    }

    /**
     * [mkinfo] 接口 返回了 正常的结果
     * 判断是否需要验证 pin code 是否一致
     *
     * @param mkInfo    mkinfo data
     * @param sessionId session id
     */
    private void onMkInfoIsNormal(MkInfo mkInfo, String sessionId) {
        MKInfoWrapper mkInfoWrapper = new MKInfoWrapper(mkInfo);
        // When no PIN check is needed, onConfigPin gets a null cloudPin and so treats the cloud as
        // having no PIN; when a check runs, the PIN the user enters becomes cloudPin.
        if (mkInfoWrapper.shouldVerifyPIN()) {
            updateProgressTipDialog(getString(R.string.alert_msg_authorize_pin_code));
            showMkInfoAuthDialog("tag", mkInfo, false, new UserAuthResultListener() {
                @Override
                public void onUserAuthSuccess(String request, String pin) {
                    onConfigPin(pin, mkInfo, sessionId);
                }

                @Override
                public void onUserAuthFailed(String request, String msg) {
                    onActionFailed(getString(R.string.alert_msg_pin_code_authentication_failed));
                }

                @Override
                public void onUserAuthCancel(String request) {
                    onActionFailed(getString(R.string.alert_msg_bind_wechat_failed));
                }
            });
        } else {
            onConfigPin(null, mkInfo, sessionId);
        }
    }

    /**
     * 判断云端账号和本地账号pin是否一致。
     * 配置 pin
     *
     * @param cloudPin  pin from cloud settings
     * @param mkInfo    mkinfo data
     * @param sessionId session id
     */
    private void onConfigPin(String cloudPin, MkInfo mkInfo, String sessionId) {
        updateProgressTipDialog(getString(R.string.alert_msg_sync_data));
        // Four cases from two flags: both present and equal goes straight to saving; both present
        // but different asks which to keep; only one present asks whether to adopt it; neither
        // saves with a null PIN.
        String localPin = SharedPreferenceHelper.getLocalPIN();
        boolean hasCloudPin = !TextUtils.isEmpty(cloudPin);
        boolean hasLocalPin = !TextUtils.isEmpty(localPin);
        if (hasCloudPin && hasLocalPin) {
            if (localPin.equals(cloudPin)) {
                onLocalPinEqualCloudPin(cloudPin, mkInfo, sessionId);
            } else {
                onLocalPinNotEqualCloudPin(localPin, cloudPin, mkInfo, sessionId);
            }
        } else if (hasCloudPin) {
            onOnlyHasCloudPin(cloudPin, mkInfo, sessionId);
        } else if (hasLocalPin) {
            onOnlyHasLocalPin(localPin, mkInfo, sessionId);
        } else {
            onHasNo(mkInfo, sessionId);
        }
    }

    /**
     * pin是一致的
     * 直接将pin进行更新，更新mk信息，将token数据进行更新
     *
     * @param cloudPin  正确的pin
     * @param mkInfo    mkinfo data
     * @param sessionId session id
     */
    private void onLocalPinEqualCloudPin(String cloudPin, MkInfo mkInfo, String sessionId) {
        // The local PIN already matches, so saving it again only keeps storage consistent with the
        // cloud.
        onFinishWithSavePinAndUpdateCloudTokenCacheData(cloudPin, mkInfo, sessionId);
    }

    /**
     * 本地pin与云端pin不一致
     * 用户选择
     *
     * @param localPin  本地pin  android 本地
     * @param cloudPin  云端pin  密码盒 云端
     * @param mkInfo    mkinfo data
     * @param sessionId session id
     */
    private void onLocalPinNotEqualCloudPin(String localPin, String cloudPin, MkInfo mkInfo, String sessionId) {
        promptPinChooseDialog(localPin, cloudPin, mkInfo, sessionId);
    }

    /**
     * 本地pin与云端pin不一致
     * 用户选择
     *
     * @param localPin  本地pin  android 本地
     * @param cloudPin  云端pin  密码盒 云端
     * @param mkInfo    mkinfo data
     * @param sessionId session id
     */
    protected void promptPinChooseDialog(String localPin, String cloudPin, MkInfo mkInfo, String sessionId) {
        // OK reads the builder's radio choice: the cloud option saves the cloud PIN locally,
        // anything else pushes the local PIN to the cloud through modifyPin.
        ChoosePinDialogBuilder builder = new ChoosePinDialogBuilder(mContext);
        builder.setTitle(getString(R.string.title_union_pin_code))
                .addAction(R.string.btn_cancel, (dialog, index) -> {
                    dialog.dismiss();
                    onActionFailed(getString(R.string.alert_msg_user_canceled));
                })
                .addAction(R.string.btn_sure, (dialog, index) -> {
                    if (R.id.rb_cloud_pin == builder.getCheckedId()) {
                        onFinishWithSavePinAndUpdateCloudTokenCacheData(cloudPin, mkInfo, sessionId);
                    } else {
                        onUpdateCloudPinUseLocalPin(localPin, cloudPin, mkInfo, sessionId);
                    }
                    // Dismissed after the chosen branch has started; those branches run
                    // asynchronously and report through the progress and tip dialogs.
                    dialog.dismiss();
                }).create().show();
    }

    /**
     * 本地没有pin，但是云端有pin，
     * 要使用云端pin么？
     * true：保存云端pin、mkInfo 和 session id，并更新 token 数据
     * false：提示绑定失败，取消绑定流程
     *
     * @param cloudPin  从云端获取的 pin
     * @param mkInfo    mkinfo data
     * @param sessionId session id
     */
    private void onOnlyHasCloudPin(String cloudPin, MkInfo mkInfo, String sessionId) {
        // Accepting makes the save step write the cloud PIN as the local PIN; declining ends the
        // bind.
        promptSureDialog(
                getString(R.string.alert_msg_use_cloud_pin_to_local_pin),
                () -> {
                    onActionFailed(getString(R.string.alert_msg_bind_wechat_failed));
                },
                () -> {
                    onFinishWithSavePinAndUpdateCloudTokenCacheData(cloudPin, mkInfo, sessionId);
                }
        );
    }

    /**
     * 本地有pin，但是云端没有pin，
     * 要使用本地pin么？
     * true：将本地pin提交到云端，成功后保存返回的 mkInfo、pin 和 session id，并更新 token 数据
     * false：提示绑定失败，取消绑定流程
     *
     * @param localPin  获取到的本地pin
     * @param mkInfo    同步后的mkInfo数据
     * @param sessionId 同步后的 session id
     */
    private void onOnlyHasLocalPin(String localPin, MkInfo mkInfo, String sessionId) {
        promptSureDialog(
                getString(R.string.alert_msg_use_local_pin_to_cloud_pin),
//                  如果用户 不使用 本地的pin，则绑定流程失败
                () -> {
                    onActionFailed(getString(R.string.alert_msg_bind_wechat_failed));
                },
                () -> {
//                      点击 “是” 提交本地 pin 到云端，提交成功则表示本地 pin 和 云端 pin 一致。
                    AsyncTaskService.getInstance()
                            .enablePin(sessionId, localPin)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> {
                                // The key info returned by enablePin replaces the one passed in,
                                // so the save step uses result.getResult() rather than mkInfo.
                                if (result.isSuccess() && result.getResult() != null) {
                                    onFinishWithSavePinAndUpdateCloudTokenCacheData(localPin, result.getResult(), sessionId);
                                } else {
                                    onActionFailed(result.getReadableMsg());
                                }
                            });
                }
        );
    }

    /**
     * 本地没有pin，云端也没有pin，
     * 直接保存 mkInfo 和 session id，并更新 token 数据
     *
     * @param mkInfo    同步后的mkInfo数据
     * @param sessionId 同步后的 session id
     */
    private void onHasNo(MkInfo mkInfo, String sessionId) {
        // With a null PIN the save step leaves any stored local PIN untouched and the token
        // download receives a null pin.
        onFinishWithSavePinAndUpdateCloudTokenCacheData(null, mkInfo, sessionId);
    }


    /**
     * mk 接口 返回了 null 结果
     * cloudLogin 成功，mkinfo接口返回为空，表示用户没有设置过 pin code
     * 使用本地 pin code 上传到服务器，本地没有 pin code 时先跳转设置
     *
     * @param sessionId session id
     */
    private void onMkInfoIsNull(String sessionId) {
        // With a local PIN it is uploaded at once. Without one, the user is sent to
        // PinSetupActivity carrying the session id, and onActivityResult calls this method again
        // once a PIN should exist.
        updateProgressTipDialog(getString(R.string.alert_msg_sync_pin_settings));
        if (SharedPreferenceHelper.hasLocalPIN()) {
            final String localPIN = SharedPreferenceHelper.getLocalPIN();
            AsyncTaskService.getInstance()
                    .enablePin(sessionId, localPIN)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        if (result.isSuccess() && result.getResult() != null) {
                            onFinishWithSavePinAndUpdateCloudTokenCacheData(localPIN, result.getResult(), sessionId);
                        } else {
                            onActionFailed(result.getReadableMsg());
                        }
                    });
        } else {
            promptSureDialog(
                    getString(R.string.alert_msg_you_must_setting_a_pin_code),
                    () -> {
                        onActionFailed(getString(R.string.alert_msg_bind_wechat_failed));
                    },
                    () -> {
                        Intent intent = new Intent(mContext, PinSetupActivity.class);
//                      跳转至设置PIN码页面，将sessionId传递过去，在页面回调后带回
                        intent.putExtra("session_id_for_cloud_token", sessionId);
                        // Request code 2 must match the check in onActivityResult, which resumes
                        // this flow.
                        startActivityForResult(intent, 2);
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the PIN setup started from onMkInfoIsNull; other codes go to the base
        // class.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
//                延时 2 秒后继续同步 pin 设置
                mHandler.postDelayed(() -> {
                    showProgressTipDialog();
                    // The session id comes back from the result intent, so PinSetupActivity must
                    // return it under the same key; the repeat of onMkInfoIsNull then finds the
                    // new local PIN and uploads it.
                    String sessionIdFromIntent = data.getStringExtra("session_id_for_cloud_token");
                    onMkInfoIsNull(sessionIdFromIntent);
                }, 2000L);
            } else {
                // Any result other than RESULT_OK, including the user backing out of PIN setup,
                // ends the bind.
                onActionFailed(getString(R.string.alert_msg_can_not_finish_the_progress_try_again));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 在cloudLogin结束设置pin码相关流程后，对本地参数进行重设，
     * 1. 保存 mkInfo
     * 2. 保存 session id
     * 3. pin 不为空时保存为本地 pin
     * 4. 更新view
     * 5. 更新 token 数据并提示 更新成功或者更新失败
     *
     * @param cloudPin  pin from cloud settings
     * @param mkInfo    mkinfo data
     * @param sessionId session id
     */
    private void onFinishWithSavePinAndUpdateCloudTokenCacheData(String cloudPin, MkInfo mkInfo, String sessionId) {
        updateProgressTipDialog(getString(R.string.alert_msg_sync_user_data));
        // Preferences are written before updateViews, which reads the bound state from them.
        SharedPreferenceHelper.saveMkInfo(mkInfo);
        SharedPreferenceHelper.saveCloudTokenRequestSessionId(sessionId);
        // An empty or null PIN never clears an existing local PIN.
        if (!TextUtils.isEmpty(cloudPin)) {
            SharedPreferenceHelper.setLocalPIN(cloudPin);
        }
        updateViews();
        onFinishByUpdateCloudTokenCacheData(cloudPin, sessionId);
    }

    /**
     * 本地的pin和 云端的pin不一致，但是用户选择使用 本地的pin 覆盖 云端的 pin
     * 调用 [pinmodify] 接口，成功后保存数据并更新 token 数据
     *
     * @param localPin  本地的pin 同时作为 新pin
     * @param cloudPin  原云端的pin 用作 初始pin
     * @param mkInfo    mkinfo data
     * @param sessionId session id
     */
    private void onUpdateCloudPinUseLocalPin(String localPin, String cloudPin, MkInfo mkInfo, String sessionId) {
        updateProgressTipDialog(getString(R.string.alert_msg_sync_pin_settings));
        // The old cloud PIN goes in as the current PIN and the local PIN as the new one; here a
        // success is accepted even when it carries no key info.
        AsyncTaskService.getInstance()
                .modifyPin(sessionId, cloudPin, localPin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.isSuccess()) {
                        onFinishWithSavePinAndUpdateCloudTokenCacheData(localPin, result.getResult(), sessionId);
                    } else {
                        onActionFailed(result.getReadableMsg());
                    }
                });
    }

    /**
     * 判断 绑定密码盒服务成功后，
     * 调用 update token 数据逻辑
     *
     * @param pin       本地pin
     * @param sessionId 云令牌 session id
     */
    private void onFinishByUpdateCloudTokenCacheData(String pin, String sessionId) {
        // Last step of binding. The progress tip closes either way; on success the tokens are
        // stored, the token manager reloads, and the screen finishes after the success tip,
        // otherwise the screen stays open showing the error.
        AsyncTaskService.getInstance()
                .getTokenInfosAndUpdateLocalTokens(getApplicationContext(), sessionId, pin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    LogHelper.d("getTokenInfos: " + result);
                    dismissProgressTipDialog();
                    if (result.isSuccess() && result.getResult() != null) {
                        SharedPreferenceHelper.saveCloudTokens(result.getResult());
                        MultiTokensManager.getInstance(mContext).refreshTokenData();
                        finishAfterShowSuccessTipDialog(1500);
                    } else {
                        showFailedTipDialogAndDismissInDelayTime(result.getReadableMsg(), 1500);
                    }
                });
    }

    /**
     * 执行 微信注销流程
     */
    private void startActionLogout() {
        // Reuses the session id saved by the last successful bind.
        showProgressTipDialog();
        String sessionId = SharedPreferenceHelper.getCloudTokenRequestSessionId();
        AsyncTaskService.getInstance()
                .cloudLogout(sessionId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.isSuccess()) {
                        // Session id, cloud tokens and key info are cleared only after the server
                        // confirms logout; on failure local state is left as it was.
                        SharedPreferenceHelper.clearCloudTokenRequestSessionId();
                        SharedPreferenceHelper.clearCloudTokens();
                        SharedPreferenceHelper.clearMkInfo();
                        // Reloaded after the clears, so it reads the emptied storage.
                        MultiTokensManager.getInstance(mContext).refreshTokenData();
                        updateViews();
                        dismissProgressTipDialog();
                        showSuccessIconTipDialogAndDismissInDelayTime(1500);
                    } else {
                        dismissProgressTipDialog();
                        showFailedTipDialogAndDismissInDelayTime(result.getReadableMsg(), 2000);
                    }
                });
    }

    /**
     * Ends the bind flow at any failing step: the progress tip is closed and the message shown.
     */
    private void onActionFailed(String msg) {
        dismissProgressTipDialog();
        showFailedTipDialogAndDismissInDelayTime(msg, 1500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here also picks up preference changes made while another screen, such as
        // PinSetupActivity, was on top.
        updateViews();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so no auth broadcast reaches this screen during or after its
        // destruction.
        unRegisterLoginBroadcast();
        super.onDestroy();
    }

    /**
     * Created by the field initializer before onCreate, so it exists when registerLoginBroadcast
     * uses it.
     */
    private WechatLoginBroadcastReceiver mReceiver = new WechatLoginBroadcastReceiver();

    /**
     * 注册 微信登陆授权 广播接收者
     */
    private void registerLoginBroadcast() {
        // Must match the action of the broadcast sent after WeChat auth, which is expected to
        // carry the code, message and auth code under the keys read in onReceive.
        IntentFilter intentFilter = new IntentFilter("ACTION_LOGIN");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, intentFilter);
    }

    /**
     * 注销 微信登陆授权 广播接收者
     */
    private void unRegisterLoginBroadcast() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    /**
     * 微信授权结果 广播接收者
     */
    class WechatLoginBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent, or one without the error code extra, counts as ERR_COMM and so ends
            // the bind with the formatted error text.
            int errorCode = BaseResp.ErrCode.ERR_COMM;
            String errorMsg = "";
            String authCode = "";
            if (intent != null) {
                errorCode = intent.getIntExtra("KEY_RESP_ERROR_CODE", BaseResp.ErrCode.ERR_COMM);
                errorMsg = intent.getStringExtra("KEY_RESP_ERROR_MSG");
                authCode = intent.getStringExtra("KEY_RESP_DATA");
            }
//            错误码: 0 成功 -2 用户取消 -4 用户认证失败
            onActionLoginContinue(errorCode, errorMsg, authCode);
        }
    }

    public static class ChoosePinDialogBuilder extends QMUIDialogBuilder {

        private RadioGroup mRadioGroup;
        /**
         * Defaults to the local option, so pressing OK without touching the radio group keeps the
         * local PIN and overwrites the cloud PIN.
         */
        private int mCheckedId = R.id.rb_local_pin;

        public ChoosePinDialogBuilder(Context context) {
            super(context);
        }

        @Override
        protected View onCreateContent(QMUIDialog dialog, QMUIDialogView parent, Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View innerView = inflater.inflate(R.layout.fragment_choose_pin, parent, false);
            // QMUI 2 attaches the returned view itself, so the lookup searches the inflated view.
            mRadioGroup = innerView.findViewById(R.id.rg_choose_pin_type);
            // Each change overwrites mCheckedId, which promptPinChooseDialog reads through
            // getCheckedId when OK is pressed.
            mRadioGroup.setOnCheckedChangeListener((group, checkedId) -> mCheckedId = checkedId);
            return innerView;
        }

        public int getCheckedId() {
            return mCheckedId;
        }
    }
}
