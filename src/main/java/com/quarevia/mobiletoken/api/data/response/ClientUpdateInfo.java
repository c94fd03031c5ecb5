package com.quarevia.mobiletoken.api.data.response;

/**
 * Latest released version of the app, as answered by the update check.
 */
public class ClientUpdateInfo {

    private String version;  // e.g. "1.2.3"

    private String downloadUrl;

    public String getVersion() {
        return version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Override
    public String toString() {
        return "{" +
                "\"version\":'" + version + '\'' +
                ", \"downloadUrl\":'" + downloadUrl + '\'' +
                '}';
    }
}
