/*
 * Starts and stops two background updaters according to switches stored in SharedPreferenceHelper.
 * One is the notification widget service, driven through explicit Intents. The other is the app
 * widget updater, driven through the DKeyAppWidgetSpecialService singleton's start and stop.
 * Starts happen only while the matching switch is on, and stops run whatever the switch says.
 */
package com.quarevia.mobiletoken.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quarevia.mobiletoken.appwidget.DKeyAppWidgetSpecialService;
import com.quarevia.mobiletoken.service.NotificationWidgetService;

public class ServiceHelper {

    // start NotificationWidgetService
    public static void tryStartNotificationUpdateServiceIfNeed(Context context) {
        if (SharedPreferenceHelper.isNotificationWidgetOpened()) {
            startNotificationWidgetService(context);
        }
    }

    private static void startNotificationWidgetService(Context context) {
        try {
            Intent intent = new Intent(context, NotificationWidgetService.class);
            // Ties the intent to this app's own package.
            intent.setPackage(context.getPackageName());
            //启动后台service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8.0, background starts go through startForegroundService, and the
                // service must then call startForeground promptly or the system raises an error.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //stop NotificationWidgetService
    public static void stopNotificationWidgetService(Context context) {
        Intent intent = new Intent(context, NotificationWidgetService.class);
        intent.setPackage(context.getPackageName());
        // No switch check is made, so this can be called right after closeNotificationWidget to
        // stop a running service.
        context.stopService(intent);
    }


    public static void tryStartAppWidgetUpdateServiceIfNeed(Context context) {
        if (SharedPreferenceHelper.isAppWidgetEnabled()) {
            DKeyAppWidgetSpecialService.getInstance(context).start();
        }
    }

    /**
     * Stops the app widget updater whether or not the switch is on.
     */
    public static void safeStopAppWidgetUpdateService(Context context) {
        DKeyAppWidgetSpecialService.getInstance(context).stop();
    }
}
