package com.quarevia.mobiletoken.api.data.response;

/**
 * Answer of the cloud login: the session id every later cloud call passes as a query parameter.
 */
public class CloudLoginResult {

    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "{" +
                "\"sessionId\":'" + sessionId + '\'' +
                '}';
    }
}
