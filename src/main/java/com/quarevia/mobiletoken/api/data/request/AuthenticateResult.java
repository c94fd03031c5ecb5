/*
 * Carries a push authentication id and whether it was accepted, and is serializable and printable
 * as JSON-like text.
 */
package com.quarevia.mobiletoken.api.data.request;

import java.io.Serializable;

public class AuthenticateResult implements Serializable {

    private String pushAuthId;
    private boolean accepted;

    public String getPushAuthId() {
        return pushAuthId;
    }

    public void setPushAuthId(String pushAuthId) {
        this.pushAuthId = pushAuthId;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * Builds the text by hand: id a1 with accepted true gives {"pushAuthId":'a1',
     * "accepted":true}.
     */
    public String toJsonString() {
        return "{" +
                "\"pushAuthId\":'" + pushAuthId + '\'' +
                ", \"accepted\":" + accepted +
                '}';
    }
}
