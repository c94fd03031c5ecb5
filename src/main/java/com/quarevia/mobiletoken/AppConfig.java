package com.quarevia.mobiletoken;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Process-wide configuration shared between components.
 */
public class AppConfig {

    /**
     * Created and registered by CloudTokenSettingActivity; read by WXEntryActivity, which receives
     * the WeChat response.
     */
    public static IWXAPI sWXAPI;

    private AppConfig() {
    }
}
