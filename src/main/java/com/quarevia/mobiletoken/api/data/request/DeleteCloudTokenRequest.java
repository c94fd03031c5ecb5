package com.quarevia.mobiletoken.api.data.request;

/**
 * Body of deleteToken: the digest of the cloud token to remove.
 */
public class DeleteCloudTokenRequest {

    private String digest;

    public void setDigest(String digest) {
        this.digest = digest;
    }
}
