/*
 * Integer codes identifying push platforms; the Android vendor platforms use five-digit values,
 * the others three-digit ones.
 */
package com.quarevia.mobiletoken.pushservice;

public interface PushPlatFormType {
    /**
     * ios设备
     */
    int PUSH_PLATFORM_TYPE_IOS = 100;
    /**
     * android设备谷歌平台
     */
    int PUSH_PLATFORM_TYPE_GOOGLE = 200;
    /**
     * android设备信鸽平台
     */
    int PUSH_PLATFORM_TYPE_XINGE = 300;

    /**
     * android华为平台
     */
    int PUSH_PLATFORM_TYPE_HUAWEI = 10100;

    /**
     * android小米平台
     */
    int PUSH_PLATFORM_TYPE_XIAOMI = 10200;
}
