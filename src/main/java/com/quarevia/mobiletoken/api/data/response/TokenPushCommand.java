/*
 * Generic holder for one push command: the command name, a runtime id, a digest, two serials, and
 * a params payload. The caller picks the params type T, for example EmptyData when the command has
 * none.
 */
package com.quarevia.mobiletoken.api.data.response;

public class TokenPushCommand<T> {
    private String command;
    private String idpRuntimeId;
    private String digest;
    private String serial;
    private String idpSerialNumber;
    private T params;
    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getIdpRuntimeId() {
        return idpRuntimeId;
    }

    public void setIdpRuntimeId(String idpRuntimeId) {
        this.idpRuntimeId = idpRuntimeId;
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

    public T getParams() {
        return params;
    }

    public void setParams(T params) {
        this.params = params;
    }

    @Override
    public String toString() {
        // params is inserted through its own toString without quotes. A null string field prints
        // as the text null inside quotes, e.g. "serial":"null".
        return "{" + "\"TokenPushCommand\":{" + ", \"command\":\"" + command + "\"" + ", \"idpRuntimeId\":\""
                + idpRuntimeId + "\"" + ", \"digest\":\"" + digest + "\"" + ", \"serial\":\"" + serial + "\""
                + ", \"idpSerialNumber\":\"" + idpSerialNumber + "\"" + ", \"params\":" + params + "}" + "}";
    }
}
