/*
 * Wraps a MobileToken or CloudToken and answers questions about it: whether it is the favorite,
 * whether it is flagged invalid, its activation method, its logo URL and a short summary for
 * requests. Most accessors first call isTargetValid() from the superclass and fall back to false,
 * -1 or null when it fails. The favorite check compares the token digest, ignoring case, with the
 * one digest stored through SharedPreferenceHelper. The static overloads only build a temporary
 * wrapper to reach the instance check.
 */
package com.quarevia.mobiletoken.bean.wrapper;

import android.content.Context;
import android.text.TextUtils;

import com.quarevia.mobiletoken.api.data.request.TokenSimpleInfo;
import com.quarevia.mobiletoken.bean.CloudToken;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.helper.ImageHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;

public class MobileTokenExtWrapper extends MobileTokenWrapper {
    public MobileTokenExtWrapper(MobileToken target) {
        super(target);
    }

    public MobileTokenExtWrapper(CloudToken target) {
        super(target);
    }

    public static boolean isFavoriteToken(MobileToken token) {
        MobileTokenExtWrapper wrapper = new MobileTokenExtWrapper(token);
        return wrapper.isFavoriteToken();
    }

    public static boolean isFavoriteToken(CloudToken token) {
        MobileTokenExtWrapper wrapper = new MobileTokenExtWrapper(token);
        return wrapper.isFavoriteToken();
    }

    /**
     * Returns false when no favorite digest is stored, so an empty preference never matches any
     * digest, including an empty one.
     */
    public static boolean isFavoriteToken(String digest) {
        String favoriteMobileDigest = SharedPreferenceHelper.getTopMobileTokenDigest();
        return !TextUtils.isEmpty(favoriteMobileDigest) && favoriteMobileDigest.equalsIgnoreCase(digest);
    }

    /**
     * Matches the cloud copy on both digest and serial, not digest alone; an invalid target skips
     * the lookup and yields null.
     */
    public CloudToken queryRelatedCloudToken(Context context){
        if (isTargetValid()){
            return MultiTokensManager.getInstance(context).findTokenByDigestAndSerialNumberInCloudTokens(getTarget().getDigest(), getTarget().getSerial());
        }

        return null;
    }

    /**
     * A null target passes an empty service id to ImageHelper instead of null.
     */
    public String getTokenLogoImageDownloadUrl(){
        return ImageHelper.getFullImageDownloadURL(getTarget() == null ? "" : getTarget().getServiceId());
    }

    public boolean isFavoriteToken(){
        return isTargetValid() && isFavoriteToken(getDigest());
    }

    public boolean isMarkedAsInvalidToken(){
        // Only an invalid flag of exactly 1 counts as marked.
        return isTargetValid() && getTarget().getInvalidFlag() == 1;
    }

    public int getActivationMethod(){
        return !isTargetValid() ? -1 : getTarget().getActivationMethod();
    }

    public TokenSimpleInfo getTokenSimpleInfo(){
        return !isTargetValid() ? null : new TokenSimpleInfo(getTarget().getDigest(), getTarget().getSerial(), getTarget().getServiceId());
    }

    public boolean isForbidDuplicatedTokenActivationType(){
        // Method 3 is the value DkeyCodeParser assigns to short codes of version "5".
        return isTargetValid() && getTarget().getActivationMethod() == 3;
    }
}
