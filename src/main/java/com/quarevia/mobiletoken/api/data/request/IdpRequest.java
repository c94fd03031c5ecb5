/*
 * Body for the requestIdp call. It names an IDP by serial number and runtime id, and identifies a
 * token by serial, digest and device id. It also carries a command with AuthenticateResult
 * parameters and a SymmetricTicket. There is no constructor or builder, so every field is set
 * through a setter, and any field left unset stays null.
 */
package com.quarevia.mobiletoken.api.data.request;

import com.quarevia.security.SymmetricTicket;

public class IdpRequest {

    private String idpSerialNumber;
    private String idpRuntimeId;
    private String tokenSerial;
    private String tokenDigest;
    private String tokenDeviceId;
    private String command;
    /**
     * Holds the push authentication id and accept flag as the command's arguments.
     */
    private AuthenticateResult params;
    /**
     * Sent together with the command. SymmetricTicket comes from com.quarevia.security.
     */
    private SymmetricTicket symmetricTicket;

    public String getIdpSerialNumber() {
        return idpSerialNumber;
    }

    public void setIdpSerialNumber(String idpSerialNumber) {
        this.idpSerialNumber = idpSerialNumber;
    }

    public String getIdpRuntimeId() {
        return idpRuntimeId;
    }

    public void setIdpRuntimeId(String idpRuntimeId) {
        this.idpRuntimeId = idpRuntimeId;
    }

    public String getTokenSerial() {
        return tokenSerial;
    }

    public void setTokenSerial(String tokenSerial) {
        this.tokenSerial = tokenSerial;
    }

    public String getTokenDigest() {
        return tokenDigest;
    }

    public void setTokenDigest(String tokenDigest) {
        this.tokenDigest = tokenDigest;
    }

    public String getTokenDeviceId() {
        return tokenDeviceId;
    }

    public void setTokenDeviceId(String tokenDeviceId) {
        this.tokenDeviceId = tokenDeviceId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public AuthenticateResult getParams() {
        return params;
    }

    public void setParams(AuthenticateResult params) {
        this.params = params;
    }

    public SymmetricTicket getSymmetricTicket() {
        return symmetricTicket;
    }

    public void setSymmetricTicket(SymmetricTicket symmetricTicket) {
        this.symmetricTicket = symmetricTicket;
    }

    /**
     * params and the ticket are appended through their own string conversion; params is placed
     * inside single quotes, the ticket bare.
     */
    @Override
    public String toString() {
        return "{" +
                "\"idpSerialNumber\":'" + idpSerialNumber + '\'' +
                ", \"idpRuntimeId\":'" + idpRuntimeId + '\'' +
                ", \"tokenSerial\":'" + tokenSerial + '\'' +
                ", \"tokenDigest\":'" + tokenDigest + '\'' +
                ", \"tokenDeviceId\":'" + tokenDeviceId + '\'' +
                ", \"command\":'" + command + '\'' +
                ", \"params\":'" + params + '\'' +
                ", \"symmetricTicket\":" + symmetricTicket +
                '}';
    }
}
