package com.quarevia.mobiletoken.api.data.request;

import com.quarevia.mobiletoken.util.DeviceInfoUtils;

/**
 * Describes the device hardware in check-enrollment and enroll requests.
 */
public class DeviceProduct {

    private String brand;  // e.g. "google"

    private String model;

    //available for Android
    public static DeviceProduct getDefault() {
        DeviceProduct deviceProduct = new DeviceProduct();
        deviceProduct.brand = DeviceInfoUtils.getBrand();
        deviceProduct.model = DeviceInfoUtils.getModel();
        return deviceProduct;
    }

    /**
     * Strings are single-quoted, so this is not valid JSON (same form as DeviceOs).
     */
    public String toJsonString() {
        return "{" +
                "\"brand\":'" + brand + '\'' +
                ", \"model\":'" + model + '\'' +
                '}';
    }
}
