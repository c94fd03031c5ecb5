/*
 * Models a push message as a command name, a runtime id and a nested CommandParams that holds the
 * authentication id, digest, serial and IDP serial number sent with the command. Both classes are
 * Serializable and offer only getters and setters, so the content is filled field by field. The
 * outer toString nests the output of the params' own toString.
 */
package com.quarevia.mobiletoken.bean;

import java.io.Serializable;

/**
 * Push message content
 */
public final class PushMsgContent implements Serializable {

    private String idpRuntimeId;
    private String command;
    private CommandParams params;

    /**
     * Leaves all three fields null until their setters run.
     */
    public PushMsgContent(){

    }

    public String getIdpRuntimeId() {
        return idpRuntimeId;
    }

    public void setIdpRuntimeId(String idpRuntimeId) {
        this.idpRuntimeId = idpRuntimeId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public CommandParams getParams() {
        return params;
    }

    public void setParams(CommandParams params) {
        this.params = params;
    }

    /**
     * A static nested class, so it can be built and serialized without an enclosing PushMsgContent
     * instance.
     */
    public static class CommandParams implements Serializable {
        private String pushAuthId;
        private String digest;
        private String serial;
        private String idpSerialNumber;

        public String getPushAuthId() {
            return pushAuthId;
        }

        public void setPushAuthId(String pushAuthId) {
            this.pushAuthId = pushAuthId;
        }

        public String getDigest() {
            return digest;
        }

        public void setDigest(String digest) {
            this.digest = digest;
        }

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public String getIdpSerialNumber() {
            return idpSerialNumber;
        }

        public void setIdpSerialNumber(String idpSerialNumber) {
            this.idpSerialNumber = idpSerialNumber;
        }

        @Override
        public String toString() {
            return "{" +
                    "\"CommandParams\":" +
                    "{\"pushAuthId\":\"" + pushAuthId + "\"" +
                    ", \"digest\":\"" + digest + "\"" +
                    ", \"serial\":\"" + serial + "\"" +
                    ", \"idpSerialNumber\":\"" + idpSerialNumber + "\"" +
                    "}}";
        }
    }

    @Override
    public String toString() {
        // When params is null, string concatenation writes the literal null in its place instead
        // of a nested object.
        return "{" +
                "\"PushMsgContent\":" +
                "{\"command\":\"" + command + "\"" +
                ", \"idpRuntimeId\":\"" + idpRuntimeId + "\"" +
                ", \"params\":" + params +
                "}}";
    }
}
