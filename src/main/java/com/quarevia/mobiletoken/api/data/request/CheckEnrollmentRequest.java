/*
 * Describes a token and the device it runs on, and serves as the base of EnrollRequest, which
 * reads these protected fields directly. The nested Builder creates an instance and fills OS,
 * product, name and locale from device helpers as soon as it is constructed. Callers then chain
 * the token-specific values before create hands the object back. toString lists every field in
 * JSON-like form, nesting the OS and product objects.
 */
package com.quarevia.mobiletoken.api.data.request;

import com.quarevia.mobiletoken.util.DeviceInfoUtils;

public class CheckEnrollmentRequest {

    protected String idpSerialNumber;

    /**
     * Integer with no range check here; stays 0 when never set.
     */
    protected int method;

    protected String serial;

    protected String digest;

    protected String deviceId;

    protected DeviceOs deviceOs;

    protected DeviceProduct deviceProduct;

    protected String deviceName;

    protected String deviceLocale;

    /**
     * Also unchecked, and 0 unless set.
     */
    protected int pushPlatformType;

    public String getIdpSerialNumber() {
        return idpSerialNumber;
    }

    public void setIdpSerialNumber(String idpSerialNumber) {
        this.idpSerialNumber = idpSerialNumber;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceOs getDeviceOs() {
        return deviceOs;
    }

    public void setDeviceOs(DeviceOs deviceOs) {
        this.deviceOs = deviceOs;
    }

    public DeviceProduct getDeviceProduct() {
        return deviceProduct;
    }

    public void setDeviceProduct(DeviceProduct deviceProduct) {
        this.deviceProduct = deviceProduct;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceLocale() {
        return deviceLocale;
    }

    public void setDeviceLocale(String deviceLocale) {
        this.deviceLocale = deviceLocale;
    }

    public int getPushPlatformType() {
        return pushPlatformType;
    }

    public void setPushPlatformType(int pushPlatformType) {
        this.pushPlatformType = pushPlatformType;
    }

    /**
     * Strings are single-quoted, while method, pushPlatformType and the nested deviceOs and
     * deviceProduct are written bare by string concatenation.
     */
    @Override
    public String toString() {
        return "{" +
                "\"idpSerialNumber\":'" + idpSerialNumber + '\'' +
                ", \"method\":" + method +
                ", \"serial\":'" + serial + '\'' +
                ", \"digest\":'" + digest + '\'' +
                ", \"deviceId\":'" + deviceId + '\'' +
                ", \"deviceOs\":" + deviceOs +
                ", \"deviceProduct\":" + deviceProduct +
                ", \"deviceName\":'" + deviceName + '\'' +
                ", \"deviceLocale\":'" + deviceLocale + '\'' +
                ", \"pushPlatformType\":" + pushPlatformType +
                '}';
    }

    /**
     * create returns the same instance the Builder keeps changing, so setter calls made after
     * create still alter the returned request.
     */
    public static class Builder {

        private CheckEnrollmentRequest target;

        /**
         * Device fields are read once, here, when the Builder is made, not when create is called.
         */
        public Builder() {
            target = new CheckEnrollmentRequest();
            target.setDeviceOs(DeviceOs.getDefault());
            target.setDeviceProduct(DeviceProduct.getDefault());
            target.setDeviceName(DeviceInfoUtils.getDeviceName());
            target.setDeviceLocale(DeviceInfoUtils.getDeviceLocale());
        }

        /**
         * No validation: fields never set remain null or 0.
         */
        public CheckEnrollmentRequest create() {
            return target;
        }

        public Builder setIdpSerialNumber(String idpSerialNumber) {
            target.setIdpSerialNumber(idpSerialNumber);
            return this;
        }

        public Builder setSerial(String serial) {
            target.setSerial(serial);
            return this;
        }

        public Builder setMethod(int method) {
            target.setMethod(method);
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            target.setDeviceId(deviceId);
            return this;
        }

        public Builder setDigest(String digest) {
            target.setDigest(digest);
            return this;
        }

        public Builder setPushPlatformType(int pushPlatformType) {
            target.setPushPlatformType(pushPlatformType);
            return this;
        }
    }
}
