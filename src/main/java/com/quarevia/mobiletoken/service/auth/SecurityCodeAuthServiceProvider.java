/*
 * Checks a typed security code synchronously when the returned Observable is subscribed. It uses
 * Common.checkSecurityCode, or Common.verifyUserPinWithMkInfo when MkInfo is given. Each call
 * yields one (result, "") pair. Exceptions from the check are logged and turned into a false pair
 * by onErrorReturn, so subscribers never see an error.
 */
package com.quarevia.mobiletoken.service.auth;

import android.content.Context;
import android.util.Pair;

import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.util.Common;

import rx.Emitter;
import rx.Observable;

public class SecurityCodeAuthServiceProvider implements IAuthServiceProvider<String> {
    /**
     * The context is not kept.
     */
    public SecurityCodeAuthServiceProvider(Context context) {

    }

    @Override
    public Observable<Pair<Boolean, String>> auth(String code) {
        return Observable.create((Emitter<Pair<Boolean, String>> emitter) -> {
            try {
                // Example: a check returning true gives (true, "") then completion; a check that
                // throws gives (false, "").
                emitter.onNext(new Pair<>(Common.checkSecurityCode(code), ""));
            } catch (Exception e) {
                emitter.onError(e);
            }
            emitter.onCompleted();
        }, Emitter.BackpressureMode.DROP)
                .onErrorReturn(errorThrowable -> {
                    LogHelper.e(errorThrowable);
                    return new Pair<>(false, "");
                });
    }

    @Override
    public Observable<Pair<Boolean, String>> auth(String code, MkInfo mkInfo) {
        return Observable.create((Emitter<Pair<Boolean, String>> emitter) -> {
            try {
                // Same flow as auth(code), but the code is verified against the supplied MkInfo.
                emitter.onNext(new Pair<>(Common.verifyUserPinWithMkInfo(mkInfo, code), ""));
            } catch (Exception e) {
                emitter.onError(e);
            }
            emitter.onCompleted();
        }, Emitter.BackpressureMode.DROP)
                .onErrorReturn(errorThrowable -> {
                    LogHelper.e(errorThrowable);
                    return new Pair<>(false, "");
                });
    }

    @Override
    public void cancelAuth() {
    }
}
