/*
 * Adapts one MobileToken for the UI layer, building it from a CloudToken when given one, and
 * offers static converters between CloudToken, MobileToken and CommonActivatedCode. Most instance
 * methods first check for a null target and fall back to a fixed value such as an empty string,
 * -1, false or a mask. Expiry logic treats Long.MAX_VALUE as never expiring:
 * getMobileTokenExpiredIntervalDays feeds isTokenExpired, and both feed getReadableExpireTime and
 * the password masking. Favorite status comes from comparing the token digest with the top-token
 * digest kept by SharedPreferenceHelper.
 */
package com.quarevia.mobiletoken.bean.wrapper;

import android.content.Context;
import android.text.TextUtils;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.data.request.TokenSimpleInfo;
import com.quarevia.mobiletoken.bean.CloudToken;
import com.quarevia.mobiletoken.bean.CommonActivatedCode;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.TOTPToken;
import com.quarevia.mobiletoken.helper.ImageHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.util.Common;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * 说明：与 <a>MobileToken</a> 相关的包装类，供UI层使用
 */
public class MobileTokenWrapper {

    /**
     * May be null; isTargetValid reports this, and most methods test it before use.
     */
    private MobileToken target;

    public MobileTokenWrapper(MobileToken target) {
        this.target = target;
    }

    /**
     * Goes through convertToMobileToken, so the wrapped object is a new MobileToken marked as a
     * cloud token with sync enabled, not the CloudToken itself.
     */
    public MobileTokenWrapper(CloudToken target) {
        if (null == target) {
            this.target = null;
        } else {
            this.target = MobileTokenWrapper.convertToMobileToken(target);
        }
    }

    /**
     * Builds a TOTPToken from the cloud token's seed, crypto, serial, length, step and expire
     * time, then wraps it in a new CommonActivatedCode that carries the service id, issuer and
     * account name. Null input gives null.
     */
    public static CommonActivatedCode convertToCommonActivatedCode(CloudToken target) {
        if (null == target) {
            return null;
        }

        TOTPToken token = new TOTPToken();

        token.setCrypto(target.getCrypto());
        token.setExpireTime(target.getExpireTime());
        token.setSerial(target.getSerial());
        token.setPasswordLength(target.getPasswordLength());
        token.setTimeStep(target.getTimeStep());
        token.setSeedInHexStr(target.getSeed());

        CommonActivatedCode code = new CommonActivatedCode(token);
        code.setServiceId(target.getServiceId());
        // 激活码本身设为永不过期（0），内在的TOTP令牌保留云令牌的过期时间
        code.setExpireTime(0);
        code.setAccountIssuer(target.getIssuer());
        code.setAccountName(target.getAccountName());
        return code;
    }

    /**
     * 将本地令牌对象转换为云令牌对象
     */
    public static CloudToken convertToCloudToken(MobileToken target) {
        if (null == target) {
            return null;
        }

        CloudToken token = new CloudToken();
        token.setActivationTime(target.getCreateTime());
        token.setCrypto(target.getCrypto());
        token.setSeed(target.getSeedInHex());
        token.setDigest(target.getDigest());
        token.setPasswordLength(target.getPasswordLength());
        token.setTimeStep(target.getTimeStep());
        // A never-expiring local token (Long.MAX_VALUE) leaves the cloud token's expire time
        // unset, so only real deadlines are copied.
        if (target.getExpireTime() != Long.MAX_VALUE) {
            token.setExpireTime(target.getExpireTime());
        }
        // Both flags are forced on, whatever the local token's own sync setting is.
        token.setStoredOnCloud(true);
        token.setLabel(target.getTokenLabel());
        token.setServiceId(target.getServiceId());
        token.setSerial(target.getSerial());
        token.setAccountName(target.getAccountName());
        token.setIssuer(target.getAccountIssuer());
        token.setCloudSyncEnabled(true);
        return token;
    }

    /**
     * 将云令牌对象转换为本地令牌对象
     */
    public static MobileToken convertToMobileToken(CloudToken target) {
        if (null == target) {
            return null;
        }

        // 本地令牌里面用来标识是否与云令牌关联的 cloudToken 字段，直接写成 true
        MobileToken token = new MobileToken();
        token.setAccountName(target.getAccountName());
        token.setAccountIssuer(target.getIssuer());
        token.setExpireTime(target.getExpireTime());
        token.setTimeStep(target.getTimeStep());
        token.setSeedInHexStr(target.getSeed());
        token.setPasswordLength(target.getPasswordLength());
        token.setSerial(target.getSerial());
        token.setServiceId(target.getServiceId());
        token.setCreateTime(target.getActivationTime());
        token.setTokenLabel(target.getLabel());
        // Every converted token gets index 0, while isTopToken only reports index 1.
        token.setTokenIndex(0);
        token.setCrypto(target.getCrypto());
        token.setCloudToken(true);
        // 1 is the value isCloudSyncEnabled checks for, so converted tokens pass canSyncToCloud.
        token.setCloudSyncEnabled(1);
        return token;
    }

    public static boolean isFavoriteToken(MobileToken token) {
        return new MobileTokenWrapper(token).isFavoriteToken();
    }

    public static boolean isFavoriteToken(CloudToken token) {
        return new MobileTokenWrapper(token).isFavoriteToken();
    }

    /**
     * Matches against the stored top-token digest, ignoring case. An empty or missing stored
     * digest means no token is the favorite, and a null digest argument gives false through
     * equalsIgnoreCase.
     */
    public static boolean isFavoriteToken(String digest) {
        String currentDigest = SharedPreferenceHelper.getTopMobileTokenDigest();
        return (!TextUtils.isEmpty(currentDigest)) && currentDigest.equalsIgnoreCase(digest);
    }

    /**
     * Looks up the cloud token with the same digest and serial through the MultiTokensManager
     * singleton, and returns null when no target is wrapped.
     */
    public CloudToken queryRelatedCloudToken(Context context) {
        if (!isTargetValid()) {
            return null;
        }

        return MultiTokensManager.getInstance(context).findTokenByDigestAndSerialNumberInCloudTokens(target.getDigest(), target.getSerial());
    }

    /**
     * Returns Integer.MIN_VALUE as the marker for no target, an expire time at or before now, or a
     * date parse failure, and returns Integer.MAX_VALUE for Long.MAX_VALUE. Otherwise it returns
     * the day count from Common.daysBetween.
     */
    public int getMobileTokenExpiredIntervalDays() {
        if (null == target || target.getExpireTime() <= Calendar.getInstance().getTimeInMillis()) {
            return Integer.MIN_VALUE;
        } else if (Long.MAX_VALUE == target.getExpireTime()) {
            // 永不过期
            return Integer.MAX_VALUE;
        }

        try {
            return Common.daysBetween(Calendar.getInstance().getTime(), new Date(target.getExpireTime()));
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Chooses text in this order: never expires, expired with the short date in parentheses,
     * today, within seven days, and otherwise the plain short date. For example, 5 days left gives
     * the expire_alert text formatted with 5, and 10 days left gives only the date.
     */
    public String getReadableExpireTime(Context context) {
        if (isTokenNeverExpired()) {
            return context.getString(R.string.never_expires_message);
        } else if (isTokenExpired()) {
            return context.getString(R.string.expired_time_message_short) + "(" + Common.getFormattedDate(target.getExpireTime(), Common.DateFormatType.ShortType) + ")";
        }

        int intervalDays = getMobileTokenExpiredIntervalDays();
        if (intervalDays <= 0) {
            return context.getString(R.string.expire_alert_today);
        } else if (intervalDays <= 7) {
            return String.format(context.getString(R.string.expire_alert), intervalDays);
        }

        return Common.getFormattedDate(target.getExpireTime(), Common.DateFormatType.ShortType);
    }

    public String getServiceId() {
        if (null == target) {
            return "";
        }

        return target.getServiceId();
    }

    public String getSerial() {
        if (null == target) {
            return "";
        }

        return target.getSerial();
    }

    /**
     * Fallback order is UNKNOWN when there is no target or serial, then "No." plus the serial when
     * there is no account name, then the account name alone when there is no issuer, and otherwise
     * issuer:account. For example, serial 12 with issuer Bank and account user gives Bank:user,
     * and without the account it gives No.12.
     */
    public String getReadableSerial() {
        if (null == target) {
            return "UNKNOWN";
        } else if (TextUtils.isEmpty(target.getSerial())) {
            return "UNKNOWN";
        } else if (TextUtils.isEmpty(target.getAccountName())) {
            return String.format("No.%s", target.getSerial());
        } else if (TextUtils.isEmpty(target.getAccountIssuer())) {
            return target.getAccountName();
        }

        return target.getAccountIssuer() + ":" + target.getAccountName();
    }

    /**
     * 令牌密码是否过期（不可使用）
     */
    public boolean isTokenExpired() {
        if (null == target) {
            return false;
        }

        // An expire time of 0 counts as not expired here. Otherwise a negative interval marks the
        // token expired, and getMobileTokenExpiredIntervalDays returns Integer.MIN_VALUE once the
        // deadline has passed.
        return (target.getExpireTime() != Long.MAX_VALUE) && (0 != target.getExpireTime()) && (getMobileTokenExpiredIntervalDays() < 0);
    }

    public int getPasswordLength() {
        if (null == target) {
            return 6;
        }

        return target.getPasswordLength();
    }

    /**
     * Unlike getReadableTokenPassword, this returns the password even for an expired token.
     */
    public String getNewPassword() {
        if (!isTargetValid()) {
            return "";
        }

        return target.getNewPassword();
    }

    public String getReadableTokenPassword() {
        // Six asterisks are shown instead of the password when there is no target or the token has
        // expired.
        if (null == target || isTokenExpired()) {
            return "******";
        }

        return target.getNewPassword();
    }

    /**
     * Puts a space between each pair of characters, so n characters become 2n-1: odd indexes get
     * the space and even index i takes character i/2. For example, 123456 becomes "1 2 3 4 5 6"
     * with 11 characters, and an empty password gives an empty string because the length is -1.
     */
    public String getNewPasswordForAppWidget() {
        String srcStr = getReadableTokenPassword();
        StringBuilder builder = new StringBuilder();
        int strLength = srcStr.length() * 2 - 1;
        for (int index = 0; index < strLength; index++) {
            if (1 == (index % 2)) {
                builder.append(' ');
            } else {
                builder.append(srcStr.charAt(index / 2));
            }
        }
        return builder.toString();
    }

    /**
     * Each extra digit lowers the size by 2/3 of a point. For example, 6 digits give (12-6)*2/3+20
     * = 24, and 8 digits give about 22.67.
     */
    public float getTextFontSizeForAppWidget() {
        // 密码位数越多，字体越小
        return (12 - target.getPasswordLength()) * 2.0f / 3 + 20;
    }

    /**
     * Seconds left in the current time step, from 1 to timeStep. For example, with step 30 at
     * epoch second 95 it gives 30-5 = 25. A time step not above 0 gives 0.
     */
    public long getLeftTime() {
        if (null == target || target.getTimeStep() <= 0) {
            return 0L;
        }

        long currentSecondTime = Calendar.getInstance().getTimeInMillis() / 1000;
        return target.getTimeStep() - (currentSecondTime % target.getTimeStep());
    }

    /**
     * True when Common.daysBetween from the creation time to now is 0 or less. A parse failure
     * reports the token as not new.
     */
    public boolean isNew() {
        if (null == target) {
            return false;
        }

        try {
            if (Common.daysBetween(new Date(target.getCreateTime()), Calendar.getInstance().getTime()) <= 0) {
                return true;
            }
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public boolean isCloud() {
        if (null == target) {
            return false;
        }

        return target.isCloudToken();
    }

    /**
     * 令牌是否永不过期
     */
    public boolean isTokenNeverExpired() {
        return (null != target) && (Long.MAX_VALUE == target.getExpireTime());
    }

    public MobileToken getTarget() {
        return target;
    }

    /**
     * A null or empty label falls back to the localized undefined-label text, and so does a
     * missing target.
     */
    public String getReadableLabel(Context context) {
        String n_unlabeled_token_msg = context.getString(R.string.msg_undefined_label);
        if (null == target) {
            return n_unlabeled_token_msg;
        }

        return !TextUtils.isEmpty(target.getTokenLabel()) ? target.getTokenLabel() : n_unlabeled_token_msg;
    }

    /**
     * 当前 Token 是否为排第一位
     * @deprecated 本方法应该尽快废除掉
     */
    @Deprecated
    public boolean isTopToken() {
        return (null != target) && (target.getTokenIndex() == 1);
    }

    public String getDigest() {
        if (null == target) {
            return "";
        }

        return target.getDigest();
    }

    public String getTokenLogoImageDownloadUrl() {
        return ImageHelper.getFullImageDownloadURL((null == target) ? "" : target.getServiceId());
    }

    public boolean isTargetValid() {
        return (null != target);
    }

    /**
     * -1 marks a missing target and differs from the index 0 set on converted cloud tokens.
     */
    public int getTokenIndex() {
        return isTargetValid() ? target.getTokenIndex() : -1;
    }

    public boolean isFavoriteToken() {
        return isTargetValid() && MobileTokenWrapper.isFavoriteToken(getDigest());
    }

    /**
     * 本地令牌代表是否为标准令牌
     */
    public boolean isStandardToken() {
        // The service id "Standard", in any letter case, marks a standard token.
        return isTargetValid() ? "Standard".equalsIgnoreCase(target.getServiceId()) : false;
    }

    /**
     * 是否可以把当前本地令牌数据同步至云端
     */
    public boolean canSyncToCloud() {
        // Standard tokens may always sync, while other tokens need the cloud sync flag set to 1,
        // which convertToMobileToken sets.
        return isTargetValid() && (isStandardToken() || isCloudSyncEnabled());
    }

    public boolean isCloudSyncEnabled() {
        return isTargetValid() && (target.getCloudSyncEnabled() == 1);
    }

    public boolean isMarkedAsInvalidToken() {
        return isTargetValid() && (target.getInvalidFlag() == 1);
    }

    public int getActivationMethod() {
        return isTargetValid() ? target.getActivationMethod() : -1;
    }

    /**
     * Bundles the digest, serial and service id into a TokenSimpleInfo, and returns null when no
     * target is wrapped.
     */
    public TokenSimpleInfo getTokenSimpleInfo() {
        if (!isTargetValid()) {
            return null;
        }

        return new TokenSimpleInfo(target.getDigest(), target.getSerial(), target.getServiceId());
    }

    /**
     * Uses the same activation method code 3 test as CommonActivatedCodeWrapper, plus a
     * null-target guard that returns false.
     */
    public boolean isForbidDuplicatedTokenActivationType() {
        return isTargetValid() && (target.getActivationMethod() == 3);
    }
}
