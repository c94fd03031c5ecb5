package com.quarevia.mobiletoken.bean;

/**
 * A token activated by the server (activation by secret key), which also names the tenant the
 * server put it in.
 */
public class TOTPTokenSpecial extends TOTPToken {

    private String tenantId;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
