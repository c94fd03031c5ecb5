/*
 * Picks one push-service adapter for the device, turns incoming push payloads into actions, and
 * registers local mobile tokens with the server using the push receiver id. A single shared
 * instance holds a context that setContext must supply before getPushServiceInstance or
 * checkDeviceTokenForPushService, since both read it. The adapter is chosen once and cached;
 * handleDeviceToken and clearNotifications reach it only after that. Registration runs as a chain:
 * a server check filtered by MyCheckEnrollmentResultFilter, then the adapter's register callback,
 * then a batch registration with the received token.
 */
package com.quarevia.mobiletoken.pushservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.api.data.request.TokenSimpleInfo;
import com.quarevia.mobiletoken.api.data.response.NDResponse;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.helper.DeviceInfoHelper;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.pushservice.adapter.google.GooglePushService;
import com.quarevia.mobiletoken.pushservice.adapter.huawei.HuaweiPushService;
import com.quarevia.mobiletoken.pushservice.adapter.xiaomi.XiaomiPushService;
import com.quarevia.mobiletoken.pushservice.adapter.xinge.XingePushService;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.PushMsgActivity;
import com.qmuiteam.qmui.util.QMUIDeviceHelper;

import java.util.List;

import rx.schedulers.Schedulers;

public class PushServiceCenter implements IPushMsgHandler, IPushDeviceTokenHandler {
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * before construction finishes.
     */
    private static volatile PushServiceCenter instance;
    /**
     * Null until setContext is called; isSupportGoogleGSM then reports false and
     * MultiTokensManager is given null.
     */
    private Context context;

    private PushServiceCenter() {

    }

    public static PushServiceCenter getInstance() {
        if (instance == null) {
            synchronized (PushServiceCenter.class) {
                if (instance == null) {
                    instance = new PushServiceCenter();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Created lazily under the synchronized getter and never replaced, so the first selection
     * lasts for the life of this instance.
     */
    private IPushService serviceInstance;

    /**
     * Checks run in order and the first match wins: MIUI gets the Xiaomi adapter, then Huawei;
     * Flyme, Oppo, Vivo or Samsung get Xinge; any other device gets the Google adapter only when
     * Play services report SUCCESS, otherwise Xinge.
     */
    public synchronized IPushService getPushServiceInstance() {
        if (serviceInstance == null) {
            // init
            if (isXiaomiDevice()) {
                serviceInstance = new XiaomiPushService();
            } else if (isHuaweiDevice()) {
                serviceInstance = new HuaweiPushService();
            } else if (isMezuDevice() || isOppoDevice() || isVivoDevice() || isSamsungDevice()) {
                serviceInstance = new XingePushService();
            } else {
                if (isSupportGoogleGSM()) {
                    serviceInstance = new GooglePushService();
                } else {
                    serviceInstance = new XingePushService();
                }
            }
        }
        LogHelper.e("getPushServiceInstance: " + serviceInstance.getPushPlatformName());
        return serviceInstance;
    }

    /**
     * 是否是小米设备
     */
    private boolean isXiaomiDevice() {
        return QMUIDeviceHelper.isMIUI();
    }

    private boolean isHuaweiDevice() {
        return QMUIDeviceHelper.isHuawei();
    }

    private boolean isVivoDevice() {
        return QMUIDeviceHelper.isVivo();
    }

    private boolean isOppoDevice() {
        return QMUIDeviceHelper.isOppo();
    }

    private boolean isMezuDevice() {
        return QMUIDeviceHelper.isFlyme();
    }

    private boolean isSamsungDevice() {
        // Lower-cases the brand before a substring match, so "Samsung" and "SAMSUNG" both count.
        return Build.BRAND.toLowerCase().contains("samsung");
    }


    /**
     * 判断是否可以使用google推送服务
     */
    private boolean isSupportGoogleGSM() {
        // Without a context Play services cannot be queried, so such a device falls back to the
        // Xinge adapter.
        if (context == null) {
            return false;
        }
        // Starts at -1 so that an exception from the availability check leaves a value that never
        // equals SUCCESS.
        int resultCode = -1;
        try {
            resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        } catch (Exception e) {

        }
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Decodes the payload and matches its command case-insensitively: pushAuth opens
     * PushMsgActivity with the still-encoded payload, invalidateToken invalidates one token built
     * from digest, serial and idpSerialNumber, and anything else is only logged. Any failure, such
     * as undecodable Base64, JSON that is not an object, or a missing field making json.get return
     * null, is caught and logged, so the message is dropped.
     */
    @Override
    public void handlePushMsgContent(Context context, String payload) {
        try {
            LogHelper.d("handlePushMsgContent start");
            LogHelper.d(payload);
            JsonObject json = parsePushMsg(payload);
            String command = json.get("command").getAsString();
            if ("pushAuth".equalsIgnoreCase(command)) {
                Intent intent = new Intent(context, PushMsgActivity.class);
                intent.putExtra("payload", payload);
                // Needed because the context may be an application or service rather than an
                // activity, and Android requires this flag for starting an activity from such a
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if ("invalidateToken".equalsIgnoreCase(command)) {
                String digest = json.get("digest").getAsString();
                String serialNumber = json.get("serial").getAsString();
                String idpSerialNumber = json.get("idpSerialNumber").getAsString();
                MultiTokensManager.getInstance(context).invalidTokens(Lists.newArrayList(new TokenSimpleInfo
                        (digest, serialNumber, idpSerialNumber)));
            } else {
                LogHelper.e("Unknown push message with command= " + command);
            }

        } catch (Exception e) {
            LogHelper.e(e);
        }

    }

    /**
     * Tries the URL-safe Base64 alphabet first and, if decoding or parsing fails, retries with the
     * standard alphabet; an exception from the second attempt propagates to handlePushMsgContent.
     */
    private JsonObject parsePushMsg(String payload) throws Exception {
        JsonObject result;
        try {
            String content = new String(Base64.decode(payload, Base64.URL_SAFE));
            result = new JsonParser().parse(content).getAsJsonObject();
        } catch (Exception e) {
            String content = new String(Base64.decode(payload, Base64.DEFAULT));
            result = new JsonParser().parse(content).getAsJsonObject();
        }
        return result;
    }

    /**
     * Always returns null here; checkDeviceTokenForPushService takes the token from the adapter's
     * register callback instead.
     */
    @Override
    public String getDeviceToken() {
        return null;
    }

    /**
     * Does nothing until getPushServiceInstance has created an adapter.
     */
    @Override
    public void clearNotifications() {
        if (serviceInstance != null) {
            serviceInstance.clearPushNotifications();
        }
    }

    /**
     * Sends a non-empty token to the adapter's success path and otherwise the error message to its
     * fail path; both are dropped if no adapter exists yet.
     */
    @Override
    public void handleDeviceToken(String deviceToken, String errorMsg) {
        if (serviceInstance != null) {
            if (!TextUtils.isEmpty(deviceToken)) {
                serviceInstance.callRegisterCallbackSuccess(deviceToken);
            } else {
                serviceInstance.callRegisterCallbackFail(errorMsg);
            }
        }
    }

    /**
     * 注册deviceToken
     */
    public void checkDeviceTokenForPushService() {
        // Without reset, the check runs at most once for this instance.
        checkDeviceTokenForPushService(false);
    }

    /**
     * Set before any asynchronous work, so a later failure does not clear it and a new attempt
     * needs reset set to true.
     */
    private volatile boolean isChecked = false;

    @SuppressLint("CheckResult")
    public void checkDeviceTokenForPushService(boolean reset) {
        // For example, a first call proceeds, a second call with reset false returns here, and a
        // call with reset true always proceeds.
        if (!reset && isChecked) {
            LogHelper.d("NO NEED to checkDeviceTokenForPushService...");
            return;
        }
        isChecked = true;
        MultiTokensManager tokensManager = MultiTokensManager.getInstance(context);
        // When local tokens are not valid nothing further happens, yet isChecked stays true.
        final boolean localTokenValid = tokensManager.isLocalTokenValid();
        if (localTokenValid) {
            final List<MobileToken> localTokenList = tokensManager.getLocalTokenList();
            // Building the filter compares the stored and current receiver ids and may save the
            // current one before the server check runs.
            AsyncTaskService.getInstance().getNeedRegisterMobileTokenList(localTokenList,
                    new MyCheckEnrollmentResultFilter(getPushServiceInstance()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(list -> {
                        // An empty list means no token needs registration, so the adapter is never
                        // asked for a device token.
                        if (list.isEmpty()) {
                            LogHelper.d("没有需要注册的手机令牌");
                        } else {
                            LogHelper.d("需要注册的手机令牌,数量为" + list.size());
                            // 先获取到推送服务的deviceToken,然后批量注册掉
                            getPushServiceInstance().register(new IPushService.RegisterCallback() {
                                @Override
                                public void onSuccess(String deviceToken) {
                                    LogHelper.d("deviceToken:" + deviceToken);
                                    // An empty token ends the flow without saving or registering
                                    // anything.
                                    if (TextUtils.isEmpty(deviceToken)) {
                                        LogHelper.d("deviceToken is empty, just return.");
                                        return;
                                    }
                                    // 保存本地
                                    DeviceInfoHelper.savePushReceiverId(deviceToken);
                                    // The token was saved just before this; all filtered tokens
                                    // are now registered with it, and each result pairs a token
                                    // with a success flag that is only logged, with no retry on
                                    // failure.
                                    AsyncTaskService.getInstance()
                                            .registerMobileTokenWithPushReceiverId(list, deviceToken)
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(Schedulers.io())
                                            .subscribe(result -> {
                                                for (Pair<MobileToken, Boolean> pair :
                                                        result) {
                                                    LogHelper.d("register to Ningdun reuslt: " + pair.second
                                                            + " and token info: " + pair.first);
                                                }
                                            }, throwable -> LogHelper.e(throwable));
                                }

                                @Override
                                public void onFail(String errorMsg) {
                                    // Failure is only logged; since isChecked remains true,
                                    // another attempt waits for a call with reset true.
                                    LogHelper.d("Can not get deviceToken, errorMsg:" + errorMsg);
                                }
                            });
                        }

                    }, throwable -> LogHelper.e(throwable));
        }
    }

    /**
     * Judges each token's server check response; one is built per check, so its receiver-id
     * comparison is fixed for that whole check.
     */
    private static class MyCheckEnrollmentResultFilter implements AsyncTaskService.CheckEnrollmentResultFilter {

        private IPushService pushService;
        private boolean isNeedRegister = false;

        MyCheckEnrollmentResultFilter(IPushService pushService) {
            this.pushService = pushService;
            init();
        }

        private void init() {
            String storedPushReceiverId = DeviceInfoHelper.getPushReceiverId();
            final String currentPushReceiverId = pushService.getPushReceiverId();
            LogHelper.d("storedPushReceiverId: " + storedPushReceiverId);
            LogHelper.d("currentPushReceiverId: " + currentPushReceiverId);
            // An empty stored id, or one differing from the adapter's ignoring case, saves the
            // adapter's id and marks registration needed; for example stored "abc" and current
            // "ABC" match and leave it false.
            if ((!TextUtils.isEmpty(storedPushReceiverId)) && storedPushReceiverId.equalsIgnoreCase
                    (currentPushReceiverId)) {
                isNeedRegister = false;
            } else {
                // 需要注册
                DeviceInfoHelper.savePushReceiverId(currentPushReceiverId);
                isNeedRegister = true;
            }
            LogHelper.d("MyCheckEnrollmentResultFilter isNeedRegister = " + isNeedRegister);
        }

        /**
         * Returns true for a successful response, or for errorCode -2 only when the receiver id
         * changed; every other error returns false.
         */
        @Override
        public boolean onFilter(MobileToken mobileToken, NDResponse<String> response) {
            // 不用处理其它错误
            return response.isSuccess() || (response.errorCode == -2 && isNeedRegister);
        }
    }
}
