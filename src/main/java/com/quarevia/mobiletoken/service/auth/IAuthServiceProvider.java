/*
 * Auth contract: each call returns an Observable of (success, message) pairs. There is an optional
 * MkInfo variant, and cancelAuth stops pending work.
 */
package com.quarevia.mobiletoken.service.auth;

import android.util.Pair;

import com.quarevia.mobiletoken.api.data.response.MkInfo;

import rx.Observable;

public interface IAuthServiceProvider<T> {

    Observable<Pair<Boolean, String>> auth(T code);
    Observable<Pair<Boolean, String>> auth(T code, MkInfo mkInfo);
    void cancelAuth();
}
