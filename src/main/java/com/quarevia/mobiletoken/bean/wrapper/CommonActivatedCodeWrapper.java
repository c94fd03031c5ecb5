/*
 * Wraps a CommonActivatedCode to answer validity and type questions about it: whether the code and
 * its inner token are still within their expire times, which activation method code it carries,
 * and whether it has an account name. Callers build the wrapper around one code and then query it.
 */
package com.quarevia.mobiletoken.bean.wrapper;

import android.text.TextUtils;

import com.quarevia.mobiletoken.bean.CommonActivatedCode;
import com.quarevia.mobiletoken.helper.LogHelper;

import java.util.Calendar;

public class CommonActivatedCodeWrapper {
    CommonActivatedCode target;

    public CommonActivatedCodeWrapper(CommonActivatedCode target) {
        this.target = target;
    }

    /**
     * An expire time of 0 means no limit. Otherwise the code stays valid up to and including the
     * exact millisecond of its expire time.
     */
    public boolean isCodeValid() {
        return (0 == target.getExpireTime()) || (target.getExpireTime() >= Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Returns false for a null target or token, and for a token whose expire time has passed; an
     * expire time of Long.MAX_VALUE or 0 never expires.
     */
    public boolean isTokenValid() {
        if (null == target || null == target.getToken()) {
            return false;
        }
        LogHelper.e(target.toString());
        if (target.getToken().getExpireTime() != Long.MAX_VALUE) {
            if ((0 != target.getToken().getExpireTime()) && (target.getToken().getExpireTime() < Calendar.getInstance().getTimeInMillis())) {
                return false;
            }
        }
        return true;
    }

    public boolean isUsernamePasswordActivationType() {
        return target.getActivationMethod() == 2;
    }

    public boolean isForbidDuplicatedTokenActivationType() {
        return target.getActivationMethod() == 3;
    }

    /**
     * Null and empty account names both count as invalid.
     */
    public boolean isAccountNameValid() {
        return !TextUtils.isEmpty(target.getAccountName());
    }


    public CommonActivatedCode getTarget() {
        return target;
    }

}
