/*
 * Adapts Huawei push to IPushService. init stores the application context that register needs, so
 * it must run first. register fetches the token on an RxJava io thread and wraps the outcome in a
 * Pair of a success flag and either the token or an error text. The subscriber then stores a good
 * token in the static deviceToken and reports through the stored callback. getPushReceiverId just
 * returns deviceToken, which HuaweiPushReceiver also updates.
 */
package com.quarevia.mobiletoken.pushservice.adapter.huawei;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.huawei.hms.aaid.HmsInstanceId;
import com.quarevia.mobiletoken.pushservice.IPushService;
import com.quarevia.mobiletoken.pushservice.PushPlatFormType;

import rx.Observable;
import rx.schedulers.Schedulers;

public class HuaweiPushService implements IPushService {

    /**
     * Empty until a token arrives through register or HuaweiPushReceiver.
     */
    public static String deviceToken = "";
    private Context mContext;
    private RegisterCallback registerCallback;


    @Override
    public void init(Application application, boolean isDebug) {
        mContext = application;
    }

    @Override
    public void register(final RegisterCallback registerCallback) {
        this.registerCallback = registerCallback;
        Observable.fromCallable(() -> {
                    try {
                        String token = HmsInstanceId.getInstance(mContext).getToken("YOUR_HUAWEI_APP_ID", "HCM");
                        // A null or empty token counts as failure; the pair then carries that
                        // empty value, so the failure report has no detail after its prefix.
                        return new Pair<>(!TextUtils.isEmpty(token), token);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Exceptions become a failed pair carrying the localized message, so the
                        // subscriber always gets a value and no error signal reaches this
                        // subscription.
                        return new Pair<>(false, e.getLocalizedMessage());
                    }
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(booleanStringPair -> {
                    if (booleanStringPair.first) {
                        // Only a successful fetch overwrites deviceToken; on failure the previous
                        // token, possibly empty, stays.
                        deviceToken = booleanStringPair.second;
                        callRegisterCallbackSuccess(booleanStringPair.second);
                    } else {
                        callRegisterCallbackFail("获取 Huawei Device Token 失败, " + booleanStringPair.second);
                    }
                });
    }

    @Override
    public void callRegisterCallbackSuccess(String regToken) {
        if (registerCallback != null) {
            registerCallback.onSuccess(regToken);
        }
    }

    @Override
    public void callRegisterCallbackFail(String error) {
        if (registerCallback != null) {
            registerCallback.onFail(error);
        }
    }

    @Override
    public String getPushReceiverId() {
        return deviceToken;
    }

    @Override
    public void clearPushNotifications() {

    }

    @Override
    public int getPushPlatFormCode() {
        return PushPlatFormType.PUSH_PLATFORM_TYPE_HUAWEI;
    }

    @Override
    public String getPushPlatformName() {
        return "HUAWEI";
    }
}
