/*
 * Body for the persistedPushCommands call, carrying a list of TokenSimpleInfo entries.
 */
package com.quarevia.mobiletoken.api.data.request;

import java.util.List;

public class PersistedPushCommandsRequest {

    private List<TokenSimpleInfo> tokens;

    /**
     * Keeps the given list reference as is; a null or empty list is accepted.
     */
    public PersistedPushCommandsRequest(List<TokenSimpleInfo> tokens) {
        this.tokens = tokens;
    }

    public List<TokenSimpleInfo> getTokens() {
        return tokens;
    }

    public void setTokens(List<TokenSimpleInfo> tokens) {
        this.tokens = tokens;
    }

    @Override
    public String toString() {
        return "{\"PersistedPushCommandsRequest\":{\"tokens\":" + tokens + "}}";
    }
}
