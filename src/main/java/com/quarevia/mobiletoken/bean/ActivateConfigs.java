/*
 * Copies the service location and identifiers from an activation code at construction, then takes
 * the login name and password through setters before the activation URL is built.
 * getActivateRequestUrl chooses scheme and port from the HTTPS flag, which is why both ports are
 * kept. toString prints every field, but only shows whether a password is set.
 */
package com.quarevia.mobiletoken.bean;

/**
 * Parameters of a self-help (username/password) activation: where the activation service runs,
 * taken from the activation code, plus the credentials the user types in.
 */
public class ActivateConfigs {

    private static final String ACTIVATE_API_PATH = "/am/rest/mobileToken/1/activation/selfHelp/activate";

    /**
     * The constructor overwrites these defaults with the code's values; loginName and password
     * stay null until their setters run.
     */
    private String serviceAddress = "";
    private int servicePort = 0;
    private boolean httpsEnabled = false;
    private int httpsServicePort = 0;
    private String tenantId = "";
    private String serviceId = "";
    private int activationMethod = 0;
    private String loginName;
    private String password;

    public ActivateConfigs(CommonActivatedCode code) {
        this.serviceAddress = code.getServiceAddress();
        this.servicePort = code.getServicePort();
        this.httpsEnabled = code.isHttpsEnabled();
        this.httpsServicePort = code.getHttpsServicePort();
        this.tenantId = code.getTenantId();
        this.serviceId = code.getServiceId();
        this.activationMethod = code.getActivationMethod();
    }

    public String getServiceAddress() {
        return serviceAddress;
    }

    public int getServicePort() {
        return servicePort;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * https://address:httpsServicePort/... when the code enables HTTPS, otherwise
     * http://address:servicePort/...
     */
    public String getActivateRequestUrl() {
        String base = httpsEnabled
                ? "https://" + serviceAddress + ":" + httpsServicePort
                : "http://" + serviceAddress + ":" + servicePort;
        return base + ACTIVATE_API_PATH;
    }

    /**
     * The password is masked.
     */
    @Override
    public String toString() {
        // A null password prints as 'null', and any other value, even an empty one, prints as six
        // asterisks.
        return "{" +
                "\"serviceAddress\":'" + serviceAddress + '\'' +
                ", \"servicePort\":" + servicePort +
                ", \"httpsEnabled\":" + httpsEnabled +
                ", \"httpsServicePort\":" + httpsServicePort +
                ", \"tenantId\":'" + tenantId + '\'' +
                ", \"serviceId\":'" + serviceId + '\'' +
                ", \"activationMethod\":" + activationMethod +
                ", \"loginName\":'" + loginName + '\'' +
                ", \"password\":'" + (password == null ? null : "******") + '\'' +
                '}';
    }
}
