/*
 * Holds a time-based one-time-password token's seed bytes, time step, serial, code length,
 * algorithm choice and expiry, and produces the current code from them. Values come either from
 * the setters or from a JSON object. getNewPassword picks the SM3 or OATH generator from the
 * crypto field and gives it the current time. The expiry setters turn 0, or an empty or "null"
 * string, into the never-expire marker.
 */
package com.quarevia.mobiletoken.bean;

import com.quarevia.mobiletoken.util.Oath;
import com.quarevia.mobiletoken.util.Sm3Otp;

import java.util.Calendar;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Token信息View Object
 */
public class TOTPToken {

    //=================================================================
    // Constant Fields
    //=================================================================
    public static final int CRYPTO_TYPE_UNDEFINED = 0;
    /**
     * crypto selects the generator in getNewPassword: only CRYPTO_TYPE_SM3 chooses SM3, and
     * CRYPTO_TYPE_OATH, CRYPTO_TYPE_UNDEFINED and any other value all use OATH.
     */
    public static final int CRYPTO_TYPE_OATH = 1;
    public static final int CRYPTO_TYPE_SM3 = 2;

    // 永不过期
    public static final long TAG_NEVER_EXPIRE = Long.MAX_VALUE;

    //==================================================================
    // JSON Constant Fields
    //==================================================================
    public static final String KEY_SEED = "seed";
    public static final String KEY_TIME_STEP = "timeStep";
    public static final String KEY_SERIAL = "serial";
    public static final String KEY_CRYPTO = "crypto";
    public static final String KEY_PASSWORD_LENGTH = "passwordLength";
    public static final String KEY_EXPIRE_TIME = "expireTime";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_SECRET_KEY = "secretKey";

    //region Fields
    // 密钥
    protected byte[] seed;

    // 时间偏移因子
    protected int timeStep = 60;

    // 序列号
    protected String serial = "";

    // 算法支持
    protected int crypto = CRYPTO_TYPE_OATH;

    // TOTP密码长度
    protected int passwordLength = 6;

    // 过期标志
    protected long expireTime = 0;
    //endregion

    //region Initial
    public TOTPToken() {

    }

    /**
     * Unlike the field defaults of 60 and 6, optInt returns 0 for a missing timeStep or
     * passwordLength. A missing seed decodes from an empty string to an empty array. Each of these
     * makes getNewPassword return its fixed fallback. expireTime is not read here and stays 0.
     */
    public TOTPToken(JSONObject jsonObject) throws JSONException {
        this.setPasswordLength(jsonObject.optInt(KEY_PASSWORD_LENGTH));
        this.setSeedInHexStr(jsonObject.optString(KEY_SEED));
        this.setSerial(jsonObject.optString(KEY_SERIAL));
        this.setTimeStep(jsonObject.optInt(KEY_TIME_STEP));
        // Only crypto has an explicit fallback, OATH, when its key is absent.
        this.setCrypto(jsonObject.optInt(KEY_CRYPTO, CRYPTO_TYPE_OATH));
    }
    //endregion

    //region GetterAndSetter
    public byte[] getSeed() {
        return seed;
    }

    public void setSeed(byte[] seed) {
        this.seed = seed;
    }

    public String getSeedInHex() {
        return Hex.toHexString(seed);
    }

    public void setSeedInHexStr(String hexStr){
        seed = Hex.decode(hexStr);
    }

    public int getTimeStep() {
        return timeStep;
    }

    public void setTimeStep(int timeStep) {
        this.timeStep = timeStep;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    public void setPasswordLength(int passwordLength) {
        this.passwordLength = passwordLength;
    }

    public long getExpireTime() {
        return expireTime;
    }

    /**
     * Maps 0 to Long.MAX_VALUE, the same value as TAG_NEVER_EXPIRE, so a stored 0 never survives;
     * any other value, negatives included, is kept as given.
     */
    public void setExpireTime(long expireTime) {
        //过期时间为0时，代表永不过期
        if (0 == expireTime) {
            this.expireTime = Long.MAX_VALUE;
        } else {
            this.expireTime = expireTime;
        }
    }

    /**
     * Example: null, "", "NULL" or "0" each give TAG_NEVER_EXPIRE, and "1700" is parsed and passed
     * to the long setter. A non-numeric string such as "abc" throws NumberFormatException from
     * Long.parseLong.
     */
    public void setExpireTime(String expireTime) {
        //过期时间为0时，代表永不过期
        if (expireTime == null || "".equalsIgnoreCase(expireTime) || "null".equalsIgnoreCase(expireTime) || 0 == Long.parseLong(expireTime)) {
            this.expireTime = TAG_NEVER_EXPIRE;
        } else {
            this.setExpireTime(Long.parseLong(expireTime));
        }
    }

    public int getCrypto() {
        return crypto;
    }

    public void setCrypto(int crypto) {
        this.crypto = crypto;
    }
    //endregion

    public String getNewPassword() {
        // 获取新密码
        if (getSeed() != null && getSeed().length > 0 && getTimeStep() > 0 && getPasswordLength() > 0) {
            // Reads the current time once, so the generator works on a single instant.
            Calendar calendar = Calendar.getInstance();
            if (CRYPTO_TYPE_SM3 == getCrypto()) {
                return Sm3Otp.generateTOTP(getSeed(), calendar, timeStep, 0, null, getPasswordLength());
            } else {
                return Oath.generateTOTP(getSeed(), calendar, timeStep, 0L, getPasswordLength());
            }
        } else {
            // Six zeros whatever passwordLength says, returned when the seed is null or empty or
            // when the step or length is not positive.
            return "000000";
        }
    }

    @Override
    public String toString() {
        return new StringBuffer("TOTPToken{")
                .append("timeStep=").append(timeStep)
                .append(", serial='").append(serial).append('\'')
                .append(", passwordLength=").append(passwordLength)
                .append(", expireTime=").append(expireTime)
                .append('}')
                .toString();
    }
}
