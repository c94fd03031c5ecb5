/*
 * Identifies one token by digest, serial and IDP serial number for the persisted push commands
 * request.
 */
package com.quarevia.mobiletoken.api.data.request;

public class TokenSimpleInfo {

    private String tokenDigest;
    private String serial;
    private String idpSerialNumber;

    /**
     * Arguments go in digest, serial, IDP order; all three are Strings, so passing them in the
     * wrong order still compiles.
     */
    public TokenSimpleInfo(String tokenDigest, String serial, String idpSerialNumber) {
        this.tokenDigest = tokenDigest;
        this.serial = serial;
        this.idpSerialNumber = idpSerialNumber;
    }

    public String getTokenDigest() {
        return tokenDigest;
    }

    public void setTokenDigest(String tokenDigest) {
        this.tokenDigest = tokenDigest;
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
        // Unlike the other request classes, this wraps the fields in an outer object named after
        // the class and uses double quotes: digest d, serial s and IDP i give
        // {"TokenSimpleInfo":{"tokenDigest":"d", "serial":"s", "idpSerialNumber":"i"}}.
        return "{\"TokenSimpleInfo\":{" +
                "\"tokenDigest\":\"" + tokenDigest + '\"' +
                ", \"serial\":\"" + serial + '\"' +
                ", \"idpSerialNumber\":\"" + idpSerialNumber + '\"' +
                '}' + '}';
    }
}
