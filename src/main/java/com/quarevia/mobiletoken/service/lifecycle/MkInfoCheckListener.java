/*
 * On each return to the foreground, sets the service's need-check flag to whether the cloud token
 * service is enabled in stored preferences, so a disabled service also clears any pending check.
 * Going to the background does nothing here.
 */
package com.quarevia.mobiletoken.service.lifecycle;

import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.IMkInfoCheckService;

class MkInfoCheckListener implements IAppFrontBackSwitchListener {

    private IMkInfoCheckService mService;

    public MkInfoCheckListener(IMkInfoCheckService mService) {
        this.mService = mService;
    }

    @Override
    public void onAppInFront() {
        if (SharedPreferenceHelper.isCloudTokenServiceEnabled()) {
            // 如果激活过云令牌，需要标志需要进行Master Key的检查
            mService.setNeedCheck(true);
        } else {
            // 如果未激活过云令牌，就不需要检查
            mService.setNeedCheck(false);
        }
    }

    @Override
    public void onAppInBackground() {

    }
}
