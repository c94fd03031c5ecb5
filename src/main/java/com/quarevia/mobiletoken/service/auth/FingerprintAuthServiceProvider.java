/*
 * Adapts fingerprint authentication to the Observable-based auth contract. The constructor picks
 * the API 23+ or the older fingerprint manager. auth(code) starts a scan on each subscription and
 * turns the manager's callbacks into (success, message) pairs. cancelAuth stops the scan through
 * the same manager.
 */
package com.quarevia.mobiletoken.service.auth;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.service.auth.fingerprint.FingerprintManagerAfterM;
import com.quarevia.mobiletoken.service.auth.fingerprint.FingerprintManagerBeforeM;
import com.quarevia.mobiletoken.service.auth.fingerprint.IFingerprintManager;

import rx.Emitter;
import rx.Observable;

public class FingerprintAuthServiceProvider implements IAuthServiceProvider<String> {

    IFingerprintManager mFingerManager;

    public FingerprintAuthServiceProvider(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mFingerManager = new FingerprintManagerAfterM(context);
        } else {
            mFingerManager = new FingerprintManagerBeforeM(context);
        }

    }

    @Override
    public Observable<Pair<Boolean, String>> auth(String code) {
        // The code argument is unused. The stream stays open through failed attempts and errors
        // and completes only after a success. With BackpressureMode.DROP, callbacks are discarded
        // while the subscriber has no outstanding request.
        return Observable.create((Emitter<Pair<Boolean, String>> emitter) -> {
            mFingerManager.authenticate(new IFingerprintManager.IAuthCallback() {
                @Override
                public void onVerifyError(int errCode, CharSequence err) {
                    LogHelper.d("errorCode: " + errCode + " errStr: " + err);
                    // Emits false with the manager's error text but, unlike success, does not
                    // complete.
                    emitter.onNext(new Pair<>(false, err.toString()));
                }

                @Override
                public void onVerifySuccess() {
                    emitter.onNext(new Pair<>(true, ""));
                    emitter.onCompleted();
                }

                @Override
                public void onVerifyFailed() {
                    // A rejected finger emits false with an empty message and leaves the stream
                    // open for another try.
                    emitter.onNext(new Pair<>(false, ""));
                }
            });
        }, Emitter.BackpressureMode.DROP)
                .onErrorReturn(errorThrowable -> {
                    // Any error in the stream is logged and replaced by a single (false, "") pair,
                    // which ends it.
                    LogHelper.e(errorThrowable);
                    return new Pair<>(false, "");
                });
    }

    @Override
    public Observable<Pair<Boolean, String>> auth(String code, MkInfo mkInfo) {
        // No MkInfo check is done here: this always yields one false result and completes.
        return Observable.just(new Pair<>(false, ""));
    }


    @Override
    public void cancelAuth() {
        if (mFingerManager != null) {
            mFingerManager.cancel();
        }
    }
}
