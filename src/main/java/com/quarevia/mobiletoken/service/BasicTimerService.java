/*
 * Base for services that run a repeating task once a second while the screen is on. onCreate
 * creates a silent notification channel and, on Android 8 and later, moves the service to the
 * foreground with the subclass's notification. It then registers a screen on/off receiver and
 * starts the timer. The receiver forwards each broadcast to the subclass hooks, which may call
 * startTimer and stopTimer. onDestroy removes the notification, stops the timer and unregisters
 * the receiver.
 */
package com.quarevia.mobiletoken.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.quarevia.mobiletoken.helper.LogHelper;

import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class BasicTimerService extends Service {
    public static final String CHANNEL_ID = "notification_desktop";
    public static final String CHANNEL_NAME = "com.quarevia.mobiletoken";
    protected Context mContext;
    public static final int NOTIFY_ID = 15985247;

    /**
     * Created on demand by startTimer and set back to null by stopTimer, because an executor that
     * has been shut down takes no new tasks.
     */
    protected ScheduledExecutorService scheduledExecutorService;

    protected BroadcastReceiver mScreenStateReceiver;

    protected abstract Notification buildNotification();

    protected abstract TimerTask getTimerTask();

    protected abstract void onReceiveActionScreenOn();

    protected abstract void onReceiveActionScreenOff();


    @Override
    public IBinder onBind(Intent intent) {
        // Only starting the service is supported, and any attempt to bind throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                try {
                    // Android gives a channel created again under a deleted id back the
                    // settings it had; this code only ever creates it silent, without vibration.
                    nm.deleteNotificationChannel(CHANNEL_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The channel is created silent and without vibration, so the foreground
                    // notification on this channel makes no alert sound.
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setVibrationPattern(null);
                    channel.enableVibration(false);
                    channel.setSound(null,null);

                    nm.createNotificationChannel(channel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try{
                // The notification is posted on CHANNEL_ID, so the channel created above must
                // exist before this call.
                startForeground(NOTIFY_ID,buildNotification());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        registerBroadcastReceiver();
        // The receiver is registered before the first run, so screen changes are caught from the
        // start.
        startTimer();
    }

    /**
     * Schedules a new task from getTimerTask with no delay and a 1000 ms period. Calling this
     * twice without stopTimer in between runs two tasks on the same executor.
     */
    protected void startTimer() {
        LogHelper.e("Start Timer");
        final TimerTask timerTask = getTimerTask();
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        scheduledExecutorService.scheduleAtFixedRate(timerTask, 0, 1000, TimeUnit.MILLISECONDS);
    }

    protected void stopTimer() {
        if (scheduledExecutorService != null){
            LogHelper.e("Stop Timer");
            // shutdown stops any further periodic runs, while a run already in progress finishes.
            scheduledExecutorService.shutdown();
            scheduledExecutorService =null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.d("......Service onStartCommand.....");

        // 若该服务在杀进程后关闭，在资源允许情况下，重新创建服务
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The notification is cancelled and the timer stopped before the receiver is unregistered,
        // so no screen event can restart the timer during teardown.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null){
            manager.cancel(NOTIFY_ID);
        }
        stopTimer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            stopForeground(true);
        }
        unregisterReceiver();

        super.onDestroy();
    }

    protected void unregisterReceiver() {
        unregisterReceiver(mScreenStateReceiver);
    }

    /**
     * 注册广播
     */
    public void registerBroadcastReceiver() {
        // Screen on and screen off broadcasts only reach receivers registered in code, which is
        // why this is registered here while the service runs.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mScreenStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogHelper.d("onReceive");
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    onReceiveActionScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    onReceiveActionScreenOff();
                }
            }
        };
        registerReceiver(mScreenStateReceiver, filter);
    }
}
