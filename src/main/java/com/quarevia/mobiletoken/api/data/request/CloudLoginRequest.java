package com.quarevia.mobiletoken.api.data.request;

/**
 * Body of the cloud login call: the WeChat OAuth authorization code.
 */
public class CloudLoginRequest {

    private String code;

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "{" +
                "\"code\":'" + code + '\'' +
                '}';
    }
}
