/*
 * Wraps the list of push commands from a response, each typed with EmptyData params.
 */
package com.quarevia.mobiletoken.api.data.response;

import java.util.List;

public class PushCommandResult {
    /**
     * Stays null until set.
     */
    private List<TokenPushCommand<EmptyData>> tokenPushCommands;

    public List<TokenPushCommand<EmptyData>> getTokenPushCommands() {
        return tokenPushCommands;
    }

    public void setTokenPushCommands(List<TokenPushCommand<EmptyData>> tokenPushCommands) {
        this.tokenPushCommands = tokenPushCommands;
    }

}
