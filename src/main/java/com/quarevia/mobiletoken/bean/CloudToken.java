/*
 * Holds one token's settings as plain fields: the key material as a String seed next to its
 * digest, serial, label and owning service, plus cloud-storage and sync flags as booleans. Callers
 * fill it through the setters. deepClone produces an independent copy by a Gson round trip, and
 * toString renders the fields for logging with the seed masked.
 */
package com.quarevia.mobiletoken.bean;

import com.google.gson.Gson;

/**
 * Differs from TOTPToken in holding seed as a String rather than bytes and expiry without any
 * never-expire mapping, so values moving between the two classes do not map field for field.
 */
public class CloudToken {
    // 密钥生成时间
    private long activationTime;
    // 加密算法
    private int crypto;
    // 密钥因子
    private String seed;
    // 密钥校验值
    private String digest;
    // TOTP密码长度
    private int passwordLength;
    // 时间偏移因子
    private int timeStep;
    // 过期标志
    private long expireTime;
    // 是否存云端
    private boolean storedOnCloud;
    // MOTP是否开启云同步
    private boolean cloudSyncEnabled;
    // Token标签
    private String label;
    // 链接的单位ID
    private String serviceId;
    // Token序列号
    private String serial;
    // account name
    private String accountName;
    // issuer name or domain
    private String issuer;

    public long getActivationTime() {
        return activationTime;
    }

    public void setActivationTime(long activationTime) {
        this.activationTime = activationTime;
    }

    public int getCrypto() {
        return crypto;
    }

    public void setCrypto(int crypto) {
        this.crypto = crypto;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public int getPasswordLength() {
        return passwordLength;
    }

    public void setPasswordLength(int passwordLength) {
        this.passwordLength = passwordLength;
    }

    public int getTimeStep() {
        return timeStep;
    }

    public void setTimeStep(int timeStep) {
        this.timeStep = timeStep;
    }

    /**
     * A plain long store with no special case for 0, unlike TOTPToken.setExpireTime(long), so 0
     * stays 0 here.
     */
    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public boolean isStoredOnCloud() {
        return storedOnCloud;
    }

    public void setStoredOnCloud(boolean storedOnCloud) {
        this.storedOnCloud = storedOnCloud;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * Serializes every non-transient field to JSON and parses it back into a new CloudToken, so
     * the copy shares no object with this one; a null String field stays null in the copy because
     * Gson omits nulls by default and the new instance leaves them unset. Each call builds a fresh
     * Gson instance.
     */
    public CloudToken deepClone(){
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), CloudToken.class);
    }

    /**
     * A boolean here, while MobileToken and CommonActivatedCode keep the same flag as an int.
     */
    public boolean isCloudSyncEnabled() {
        return cloudSyncEnabled;
    }

    public void setCloudSyncEnabled(boolean cloudSyncEnabled) {
        this.cloudSyncEnabled = cloudSyncEnabled;
    }

    @Override
    public String toString() {
        // Output resembles JSON but string values use single quotes, so it is not valid JSON for a
        // strict parser; the digest is printed as it stands and the seed is masked.
        return "{" +
                "\"activationTime\":" + activationTime +
                ", \"crypto\":" + crypto +
                ", \"seed\":'***'" +
                ", \"digest\":'" + digest + '\'' +
                ", \"passwordLength\":" + passwordLength +
                ", \"timeStep\":" + timeStep +
                ", \"expireTime\":" + expireTime +
                ", \"storedOnCloud\":" + storedOnCloud +
                ", \"label\":'" + label + '\'' +
                ", \"serviceId\":'" + serviceId + '\'' +
                ", \"serial\":'" + serial + '\'' +
                ", \"accountName\":'" + accountName + '\'' +
                ", \"issuer\":'" + issuer + '\'' +
                ", \"cloudSyncEnabled\":" + cloudSyncEnabled +
                '}';
    }
}
