/*
 * Extends the enrollment check request with a push receiver id and an enroll time, and adds its
 * own Builder that copies the parent's. The parent Builder creates a plain CheckEnrollmentRequest,
 * so an EnrollRequest must come from this Builder. It presets the same device fields and adds
 * setters for the two new ones.
 */
package com.quarevia.mobiletoken.api.data.request;

import com.quarevia.mobiletoken.util.DeviceInfoUtils;

public class EnrollRequest extends CheckEnrollmentRequest {

    private String pushReceiverId;

    /**
     * A long with no unit fixed here; stays 0 if never set.
     */
    private long enrollTime;

    public String getPushReceiverId() {
        return pushReceiverId;
    }

    public void setPushReceiverId(String pushReceiverId) {
        this.pushReceiverId = pushReceiverId;
    }

    public long getEnrollTime() {
        return enrollTime;
    }

    public void setEnrollTime(long enrollTime) {
        this.enrollTime = enrollTime;
    }

    /**
     * Writes the two new fields first, then repeats every parent field, read from the protected
     * members, in the parent's order.
     */
    @Override
    public String toString() {
        return "{" +
                "\"pushReceiverId\":'" + pushReceiverId + '\'' +
                ", \"enrollTime\":" + enrollTime +
                ", \"idpSerialNumber\":'" + idpSerialNumber + '\'' +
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
     * Like the parent Builder, it hands out the instance it holds, so later setter calls still
     * change a request already returned by create.
     */
    public static class Builder {

        private EnrollRequest target;

        /**
         * Same four device defaults as CheckEnrollmentRequest.Builder, read when this Builder is
         * constructed.
         */
        public Builder() {
            target = new EnrollRequest();
            target.setDeviceOs(DeviceOs.getDefault());
            target.setDeviceProduct(DeviceProduct.getDefault());
            target.setDeviceName(DeviceInfoUtils.getDeviceName());
            target.setDeviceLocale(DeviceInfoUtils.getDeviceLocale());
        }

        public EnrollRequest create() {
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

        public Builder setPushReceiverId(String pushReceiverId) {
            target.setPushReceiverId(pushReceiverId);
            return this;
        }

        public Builder setEnrollTime(long enrollTime) {
            target.setEnrollTime(enrollTime);
            return this;
        }
    }
}
