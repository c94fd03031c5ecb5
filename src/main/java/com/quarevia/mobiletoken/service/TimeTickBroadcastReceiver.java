/*
 * On each broadcast it looks for NotificationWidgetService among the running services. When the
 * service is absent, it calls both ServiceHelper start helpers.
 */
package com.quarevia.mobiletoken.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.helper.ServiceHelper;

public class TimeTickBroadcastReceiver extends BroadcastReceiver {
    private static final String SERVICE_NAME = "com.quarevia.mobiletoken.service.NotificationWidgetService";
    /**
     * Set afresh by each broadcast: true when that broadcast finds the service running.
     */
    private boolean isToolNotificationServiceRunning = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reset first so a result from an earlier broadcast never carries over.
        isToolNotificationServiceRunning = false;
        ActivityManager manager = (ActivityManager) AppContext.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            // Matches by the fully qualified class name held in SERVICE_NAME.
            if (SERVICE_NAME.equals(service.service.getClassName())) {
                isToolNotificationServiceRunning = true;
            }
        }
        // Both helpers are called only when no running service matched.
        if (!isToolNotificationServiceRunning) {
            ServiceHelper.tryStartNotificationUpdateServiceIfNeed(context);
            ServiceHelper.tryStartAppWidgetUpdateServiceIfNeed(context);
        }
    }
}
