/*
 * Keeps the home-screen widget showing the favorite token's current one-time password, refreshed
 * once a second by the timer in BasicTimerService. On each tick the task reads the favorite token
 * from MultiTokensManager and picks the password text, the countdown and the font size. It then
 * builds a fresh RemoteViews and pushes it to the widget provider named by class string. Screen-on
 * and screen-off broadcasts from the base class start and stop that timer, so no refreshes run
 * while the screen is off. buildNotification supplies the notification the base class passes to
 * startForeground.
 */
package com.quarevia.mobiletoken.appwidget;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.BasicTimerService;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.MainTabActivity;

import java.util.TimerTask;

public class DKeyAppWidgetUpdateService extends BasicTimerService {

    /**
     * The base class calls this only from onCreate on Android 8 and later, after it has created
     * CHANNEL_ID, so the channel exists when this notification is posted.
     */
    @Override
    protected Notification buildNotification() {
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(mContext, CHANNEL_ID);
            builder.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.msg_running))
                    .setSmallIcon(R.mipmap.icon)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setChannelId(CHANNEL_ID);
            notification = builder.build();
        } else {
            // Builders before Android 8 take no channel, so a maximum priority is set instead of a
            // channel importance.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.msg_running))
                    .setSmallIcon(R.mipmap.icon)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
            notification = builder.build();
        }
        return notification;
    }

    @Override
    protected TimerTask getTimerTask() {
        // Each run rebuilds the whole widget state from the token, so a skipped tick only delays
        // the display by one second.
        return new TimerTask() {
            @Override
            public void run() {
                AppWidgetManager appWidgetMgr = AppWidgetManager.getInstance(getApplicationContext());
                ComponentName componentName = new ComponentName(mContext.getPackageName(),
                        "com.quarevia.mobiletoken.appwidget.DKeyAppWidget");
                // These are the placeholders. The countdown stays "--" in every case except a
                // valid, unexpired token with no local PIN.
                String pwd = "--";
                float textFontSize = 20f;
                MobileTokenWrapper mobileTokenWrapper = MultiTokensManager.getInstance(mContext).getFavoriteTokenWrapper();
                String strTimeleft = "--";
                // The checks run in a fixed order: a missing token first, then expiry, and only
                // then the PIN check, so an expired token shows the expiry message even when a PIN
                // is set.
                if (!mobileTokenWrapper.isTargetValid()) {
                    pwd = getString(R.string.alert_msg_for_no_token_in_app_widget);
                } else if (mobileTokenWrapper.isTokenExpired()) {
                    pwd = getString(R.string.expired_time_message_short);
                } else {
                    // With a local PIN set, the widget shows a fixed mask and no countdown instead
                    // of the live password, and a larger font for the asterisks.
                    if (SharedPreferenceHelper.hasLocalPIN()) {
                        pwd = "* * * * * *";
                        textFontSize = 32f;
                    } else {
                        pwd = String.valueOf(mobileTokenWrapper.getNewPasswordForAppWidget());
                        strTimeleft = "" + mobileTokenWrapper.getLeftTime();
                        textFontSize = mobileTokenWrapper.getTextFontSizeForAppWidget();
                    }
                }

                // A new RemoteViews replaces the previous one whole, so the text, the size and all
                // three click targets must be set again on every tick.
                RemoteViews v = new RemoteViews(mContext.getPackageName(), R.layout.d_key_app_widget);
                v.setTextViewText(R.id.appwidget_text, pwd);
                v.setTextViewText(R.id.appwidget_btn, strTimeleft);
                v.setTextViewTextSize(R.id.appwidget_text, TypedValue.COMPLEX_UNIT_SP, textFontSize);

                Intent mainIntent = new Intent(mContext, MainTabActivity.class);
                mainIntent.setAction(Intent.ACTION_MAIN);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across ticks
                // instead of piling up new ones; Android 12 on requires a mutability flag.
                PendingIntent pi = PendingIntent
                        .getActivity(mContext, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The same PendingIntent goes on the text, the countdown and the logo, so tapping
                // any of them brings the app's launcher activity forward.
                v.setOnClickPendingIntent(R.id.appwidget_text, pi);
                v.setOnClickPendingIntent(R.id.appwidget_btn, pi);
                v.setOnClickPendingIntent(R.id.appwidget_logo, pi);

                appWidgetMgr.updateAppWidget(componentName, v);
            }
        };
    }

    /**
     * Screen on restarts the once-a-second refresh, and the first run happens at once because the
     * base class schedules with no initial delay.
     */
    @Override
    protected void onReceiveActionScreenOn() {
        startTimer();
    }

    /**
     * Screen off shuts the executor down, so the widget keeps the last values it was given until
     * the screen comes back on.
     */
    @Override
    protected void onReceiveActionScreenOff() {
        stopTimer();
    }
}
