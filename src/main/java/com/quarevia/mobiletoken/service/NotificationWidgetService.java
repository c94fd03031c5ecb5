/*
 * Keeps a notification showing the favorite token's password up to date. The constructor picks a
 * notification adapter by Android version. On API 26 and later, onCreate sets up a silent channel
 * and enters the foreground. Each TimeoutEvent from the global EventBus rebuilds the notification
 * from MultiTokensManager's favorite token while the widget setting is on. Every post uses
 * NOTIFY_ID, so each update replaces the same notification, and teardown cancels it.
 */
package com.quarevia.mobiletoken.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.google.common.eventbus.Subscribe;
import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.TimerTriggerAppContext;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.notification.INotificationService;
import com.quarevia.mobiletoken.service.notification.NotificationAdapterAfterApi26Service;
import com.quarevia.mobiletoken.service.notification.NotificationAdapterAfterApi31Service;
import com.quarevia.mobiletoken.service.notification.NotificationAdapterBelowApi26Service;

public class NotificationWidgetService extends BaseTimeIntervalService {
    /**
     * Shared by startForeground, the timeout updates and cancel, which is why later posts
     * overwrite the foreground notification.
     */
    public static final int NOTIFY_ID = 15985246;

    private final static String CHANNEL_ID = "notification";
    private final static String CHANNEL_NAME = "com.quarevia.mobiletoken";
    private MultiTokensManager multiTokensManager;
    private INotificationService mProvider;

    public NotificationWidgetService() {
        mContext = this;
        multiTokensManager = MultiTokensManager.getInstance(AppContext.getInstance());
        // Checked from newest to oldest: API 31 and up, then 26 to 30, else anything older.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mProvider = new NotificationAdapterAfterApi31Service(this, NOTIFY_ID, CHANNEL_ID, CHANNEL_NAME);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mProvider = new NotificationAdapterAfterApi26Service(this, NOTIFY_ID, CHANNEL_ID, CHANNEL_NAME);
            } else {
                mProvider = new NotificationAdapterBelowApi26Service(this, NOTIFY_ID, CHANNEL_ID, CHANNEL_NAME);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != nm) {
                try {
                    // Deleting first means the channel is recreated with the silent, non-vibrating
                    // settings below rather than keeping settings saved for an existing channel of
                    // this ID; failures are only printed.
                    nm.deleteNotificationChannel(CHANNEL_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setVibrationPattern(null);
                    channel.enableVibration(false);
                    // null for silent
                    channel.setSound(null, null);
                    nm.createNotificationChannel(channel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only reached on API 26 and later; on older versions the service is not put in the
            // foreground here.
            startForeground(NOTIFY_ID, createPasswordNotification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.d("......Service onStartCommand.....");
        // START_STICKY asks the system to recreate the service after it kills it.
        return START_STICKY;
    }
    
    @Subscribe
    public void onHandleTimeoutEvent(TimerTriggerAppContext.TimeoutEvent event) {
        // While the setting is off, events are ignored and the notification keeps its last
        // content.
        if (!SharedPreferenceHelper.isNotificationWidgetOpened()) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
        if (null != notificationManager) {
            notificationManager.notify(NOTIFY_ID, createPasswordNotification());
        }
    }

    private Notification createPasswordNotification() {
        // Content comes from the adapter chosen in the constructor, fed with the current favorite
        // token.
        return mProvider.createPasswordNotification(multiTokensManager.getFavoriteTokenWrapper());
    }

    @Override
    protected void onBeforeDestroy() {
        // Unregisters from the bus first, then cancels the notification and leaves the foreground
        // state.
        super.onBeforeDestroy();
        LogHelper.d("......Service onDestroy.....");
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != nm) {
            nm.cancel(NOTIFY_ID);
        }

        stopForeground(true);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
