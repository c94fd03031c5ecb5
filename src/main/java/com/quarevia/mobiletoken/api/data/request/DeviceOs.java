/*
 * Describes the device operating system as flavor, distribution and version; getDefault builds an
 * Android instance from DeviceInfoUtils.
 */
package com.quarevia.mobiletoken.api.data.request;

import com.quarevia.mobiletoken.util.DeviceInfoUtils;

public class DeviceOs {

    public static final String FLAVOR_TYPE_ANDROID = "Android";

    private String flavor;  // e.g. "Android" for Android

    private String distribution;

    private String version;

    //available for Android
    public static DeviceOs getDefault() {
        // Each call builds a new object and reads version and distribution again, so no instance
        // is shared between callers.
        DeviceOs deviceOs = new DeviceOs();
        deviceOs.setFlavor(FLAVOR_TYPE_ANDROID);
        deviceOs.setVersion(DeviceInfoUtils.getOSVersion());
        deviceOs.setDistribution(DeviceInfoUtils.getDistribution());
        return deviceOs;
    }

    public String getFlavor() {
        return flavor;
    }

    public void setFlavor(String flavor) {
        this.flavor = flavor;
    }

    public String getDistribution() {
        return distribution;
    }

    public void setDistribution(String distribution) {
        this.distribution = distribution;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Each field is single-quoted; a null version prints as 'null'.
     */
    public String toJsonString() {
        return "{" +
                "\"flavor\":'" + flavor + '\'' +
                ", \"distribution\":'" + distribution + '\'' +
                ", \"version\":'" + version + '\'' +
                '}';
    }
}
