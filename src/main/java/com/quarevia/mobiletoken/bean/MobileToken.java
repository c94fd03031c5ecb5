/*
 * Extends the base TOTP token with the metadata that a stored token needs: owning service, display
 * label, account details, sort position, creation time, and cloud, validity and activation flags.
 * The JSON constructor first fills the inherited seed, serial, time step, length and algorithm
 * through the parent, then reads the creation time and label. All other fields keep their
 * defaults. Password generation is inherited unchanged, and getDigest combines the inherited seed
 * and serial with this class's serviceId.
 */
package com.quarevia.mobiletoken.bean;

import com.quarevia.mobiletoken.util.Common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 移动Token
 * @see TOTPToken
 */
public class MobileToken extends TOTPToken {
//region JSON Field Names
    public static final String KEY_CREATE_TIME = "createTime";
    public static final String KEY_TOKEN_LABEL = "tokenLabel";
//endregion

//region Fields
    private String serviceId;   // 密钥所属单位ID
    /**
     * Sort position; the deprecated isTopToken treats 1, not 0, as the first slot.
     */
    private int tokenIndex;     // 排序索引
    private long createTime;    // 激活时间
    private String tokenLabel;  // Token标签
    private String accountName; // account name
    private String accountIssuer; // issuer name or domain
    private boolean isCloudToken = false; // 是否在云端
    /**
     * cloudSyncEnabled and invalidFlag are ints that start at 0; their other values are not
     * interpreted in this class.
     */
    private int cloudSyncEnabled = 0; // 是否开启云同步
    private int invalidFlag = 0; // 是否失效
    private int activationMethod = -1; // 激活方式
//endregion

//region Initial
    public MobileToken() {
    }

    /**
     * Missing keys do not throw here: optLong gives 0 for createTime and optString gives an empty
     * string for tokenLabel. serviceId, the account fields and the flags are never read from the
     * JSON.
     */
    public MobileToken(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        setCreateTime(jsonObject.optLong(KEY_CREATE_TIME));
        setTokenLabel(jsonObject.optString(KEY_TOKEN_LABEL));
    }
//endregion

//region GetterAndSetter
    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Deprecated
    public boolean isTopToken(){
        // Example: a tokenIndex of 1 returns true, while 0 or 2 return false.
        return this.tokenIndex == 1;
    }

    public int getTokenIndex(){
        return this.tokenIndex;
    }

    public void setTokenIndex(int tokenIndex){
        this.tokenIndex = tokenIndex;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getTokenLabel() {
        return tokenLabel;
    }

    public void setTokenLabel(String tokenLabel) {
        this.tokenLabel = tokenLabel;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountIssuer() {
        return accountIssuer;
    }

    public void setAccountIssuer(String accountIssuer) {
        this.accountIssuer = accountIssuer;
    }

    public String getDigest(){
        // Computed on each call rather than stored, so a serviceId or seed set after construction
        // is reflected in the next digest.
        return Common.calDigest(getSeed(), getServiceId(), getSerial());
    }

    public boolean isCloudToken() {
        return isCloudToken;
    }

    public void setCloudToken(boolean cloudToken) {
        isCloudToken = cloudToken;
    }

    public int getCloudSyncEnabled() {
        return cloudSyncEnabled;
    }

    public void setCloudSyncEnabled(int cloudSyncEnabled) {
        this.cloudSyncEnabled = cloudSyncEnabled;
    }

    public int getInvalidFlag() {
        return invalidFlag;
    }

    public void setInvalidFlag(int invalidFlag) {
        this.invalidFlag = invalidFlag;
    }

    public int getActivationMethod() {
        return activationMethod;
    }

    /**
     * Starts at -1, so an instance built by either constructor reports -1 until this setter runs.
     */
    public void setActivationMethod(int activationMethod) {
        this.activationMethod = activationMethod;
    }
//endregion

    @Override
    public String toString() {
        // The "MobileToken" key has no value before the next comma, so this string is not
        // parseable JSON. The seed is masked so that it never reaches a log.
        return "{" +
                "\"MobileToken\":" +
                ", \"createTime\":\"" + createTime + "\"" +
                ", \"tokenLabel\":\"" + tokenLabel + "\"" +
                ", \"serviceId\":\"" + serviceId + "\"" +
                ", \"tokenIndex\":\"" + tokenIndex + "\"" +
                ", \"accountName\":\"" + accountName + "\"" +
                ", \"accountIssuer\":\"" + accountIssuer + "\"" +
                ", \"isCloudToken\":\"" + isCloudToken + "\"" +
                ", \"cloudSyncEnabled\":\"" + cloudSyncEnabled + "\"" +
                ", \"invalidFlag\":\"" + invalidFlag + "\"" +
                ", \"activationMethod\":\"" + activationMethod + "\"" +
                ", \"seed\":\"***\"" +
                ", \"timeStep\":\"" + timeStep + "\"" +
                ", \"serial\":\"" + serial + "\"" +
                ", \"crypto\":\"" + crypto + "\"" +
                ", \"passwordLength\":\"" + passwordLength + "\"" +
                ", \"expireTime\":\"" + expireTime + "\"" +
                '}';
    }
}
