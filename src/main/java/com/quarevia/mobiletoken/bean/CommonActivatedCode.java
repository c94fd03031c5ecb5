/*
 * Carries the result of an activation code: the TOTPToken it delivers, the service, tenant and
 * company it belongs to, and how to reach that service over HTTP or HTTPS. The token is set at
 * construction and may be replaced later. getDigest reads from both the token and serviceId, so
 * both must be set before it is called. toString nests the token's own toString, which leaves the
 * seed out.
 */
package com.quarevia.mobiletoken.bean;

import com.quarevia.mobiletoken.util.Common;

public final class CommonActivatedCode {
    //region JSON Field Names
    public static final String KEY_ACCOUNT_NAME = "accountName";
    //endregion

    private String version = "";  // protocol version
    /**
     * The String fields start as empty strings, while accountIssuer, secretKey and accountName
     * start as null, so a caller testing for an unset value meets both forms.
     */
    private String serviceId = "";  // 单位ID
    private String tenantId = "";  // 租户ID
    private String companyName = ""; // 单位名称
    /**
     * An integer code whose values are not interpreted in this class; MobileToken starts its own
     * activationMethod at -1 rather than 0.
     */
    private int activationMethod = 0; // 激活方式
    /**
     * Nothing in this class ties servicePort, httpsServicePort and httpsEnabled together; each one
     * is set and read on its own.
     */
    private int servicePort = 0;  // 加密HTTP服务端口
    private String serviceAddress = ""; // 加密HTTP服务地址
    private long expireTime = 0; // 过期时间
    private TOTPToken token; // Token对象
    private String accountIssuer; // 账号发行方
    private String secretKey; // data for verifying digest for server auth in HTTPS
    private boolean httpsEnabled = false; // flag of if using HTTPS
    private int httpsServicePort = 0; // HTTPS service port
    private String accountName; // 账号名
    /**
     * Kept as 0 or 1 per its comment, whereas CloudToken stores the same idea as a boolean.
     */
    private int cloudSyncEnabled = 0; // 是否开启云同步：0不需要云同步，1需要云同步

    /**
     * The token may be passed as null, but getDigest then throws a NullPointerException because it
     * dereferences the token.
     */
    public CommonActivatedCode(TOTPToken token) {
        this.token = token;
    }

    //region GetterAndSetter
    public TOTPToken getToken() {
        return token;
    }

    public void setToken(TOTPToken token) {
        this.token = token;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public int getActivationMethod() {
        return activationMethod;
    }

    public void setActivationMethod(int activationMethod) {
        this.activationMethod = activationMethod;
    }

    public int getServicePort() {
        return servicePort;
    }

    public void setServicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    public String getServiceAddress() {
        return serviceAddress;
    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    public long getExpireTime() {
        return expireTime;
    }

    /**
     * Stores 0 as 0, with none of the never-expire mapping that TOTPToken.setExpireTime applies.
     */
    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getAccountIssuer() {
        return accountIssuer;
    }

    public void setAccountIssuer(String accountIssuer) {
        this.accountIssuer = accountIssuer;
    }

    public boolean isHttpsEnabled() {
        return httpsEnabled;
    }

    public void setHttpsEnabled(boolean httpsEnabled) {
        this.httpsEnabled = httpsEnabled;
    }

    public int getHttpsServicePort() {
        return httpsServicePort;
    }

    public void setHttpsServicePort(int httpsServicePort) {
        this.httpsServicePort = httpsServicePort;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public int getCloudSyncEnabled() {
        return cloudSyncEnabled;
    }

    public void setCloudSyncEnabled(int cloudSyncEnabled) {
        this.cloudSyncEnabled = cloudSyncEnabled;
    }

    /**
     * Recomputed on every call from the token's seed bytes, this object's serviceId and the
     * token's serial. Changing any of the three, or swapping the token through setToken, changes
     * the next result.
     */
    public String getDigest(){
        return Common.calDigest(token.getSeed(), serviceId, token.getSerial());
    }

    @Override
    public String toString() {
        // Embeds the token through TOTPToken.toString, so it appears in that class's brace format
        // without quotes. A null token prints as null.
        return "{" +
                "\"version\":'" + version + '\'' +
                ", \"serviceId\":'" + serviceId + '\'' +
                ", \"tenantId\":'" + tenantId + '\'' +
                ", \"companyName\":'" + companyName + '\'' +
                ", \"activationMethod\":" + activationMethod +
                ", \"servicePort\":" + servicePort +
                ", \"serviceAddress\":'" + serviceAddress + '\'' +
                ", \"expireTime\":" + expireTime +
                ", \"token\":" + token +
                ", \"secretKey\":'" + secretKey + '\'' +
                ", \"httpsEnabled\":" + httpsEnabled +
                ", \"httpsServicePort\":" + httpsServicePort +
                ", \"cloudSyncEnabled\":" + cloudSyncEnabled +
                ", \"accountName\":'" + accountName + '\'' +
                ", \"accountIssuer\":'" + accountIssuer + '\'' +
                '}';
    }
    //endregion
}
