/*
 * Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk, com.xiaomi.channel.commonutils),
 * which is not served by Maven Central. Replaces MiPushCommandMessage; here it carries the result of a command such as
 * MiPushClient.registerPush ("register", arguments [regId], result code 0 on success).
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of a client command.
 */
public class MiPushCommandMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String command;
    private final ArrayList<String> commandArguments;
    private final long resultCode;
    private final String reason;

    public MiPushCommandMessage(String command, List<String> commandArguments, long resultCode, String reason) {
        this.command = command;
        this.commandArguments = commandArguments == null ? null : new ArrayList<>(commandArguments);
        this.resultCode = resultCode;
        this.reason = reason;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    /**
     * 0 on success.
     */
    public long getResultCode() {
        return resultCode;
    }

    /**
     * Why the command failed; null on success.
     */
    public String getReason() {
        return reason;
    }
}
