/*
 * Password notification for API 31 and later. It is built with NotificationCompat, uses its own
 * layout and icon, and uses larger text than its parents. buildCustomContentViews picks one state
 * in a fixed order: local PIN set, invalid target, expired, marked invalid, or normal. The
 * unusable states go through modifyViewsUselessStatus, which shows a placeholder symbol in six
 * cells with a message. The normal state goes through modifyViewsNormalStatus, which puts one
 * password character in each cell and shows the remaining time in a progress bar.
 */
package com.quarevia.mobiletoken.service.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.ui.MainTabActivity;

public class NotificationAdapterAfterApi31Service extends NotificationAdapterAfterApi26Service {

    public NotificationAdapterAfterApi31Service(Context context, int notifyId, String channelId, String channelName) {
        super(context, notifyId, channelId, channelName);
    }



    @Override
    public Notification createPasswordNotification(MobileTokenWrapper wrapper) {

        Intent basicIntent = new Intent(mContext, MainTabActivity.class);
        basicIntent.setAction(Intent.ACTION_MAIN);
        basicIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        basicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Same PendingIntent setup as the parent class: request code 0 with FLAG_UPDATE_CURRENT
        // reuses one intent, and FLAG_IMMUTABLE is needed from API 31 on.
        PendingIntent basicPendingIntent = PendingIntent.getActivity(mContext, 0, basicIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mChannelId);

        builder.setContentTitle("")
                .setContentText("")
                .setContentIntent(basicPendingIntent)
                .setSmallIcon(R.mipmap.default_logo)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setAutoCancel(false)
                .setVibrate(null);

        // Resolves to the override below, so the layout for API 31 and later is used.
        builder.setCustomContentView(buildCustomContentViews(wrapper));

        builder.setChannelId(mChannelId);

        return builder.build();
    }


    @Override
    public RemoteViews buildCustomContentViews(MobileTokenWrapper wrapper) {

        final String pkg = mContext.getPackageName();

        // A new RemoteViews on every call, so each path must set the visibility of all nine cells,
        // the bar and the message.
        final RemoteViews views = new RemoteViews(pkg, R.layout.tool_notification_31);

        // Order matters: a local PIN hides the password even when the token is usable, and a token
        // that is both invalid and expired reports invalid because only the first matching branch
        // runs.
        if (SharedPreferenceHelper.hasLocalPIN()) {
            modifyViewsUselessStatus(views, "*", R.string.msg_widget_alert_token_using_security_psd);
        } else if (!wrapper.isTargetValid()) {
            modifyViewsUselessStatus(views, "-", R.string.msg_widget_alert_token_invalid);
        } else if (wrapper.isTokenExpired()) {
            modifyViewsUselessStatus(views, "-", R.string.msg_widget_alert_token_expired_time);
        } else if (wrapper.isMarkedAsInvalidToken()) {
            modifyViewsUselessStatus(views, "-", R.string.msg_widget_alert_token_marked_invalid);
        } else {

            String password = wrapper.getReadableTokenPassword();
            // getLeftTime is a long and is narrowed to int because setProgressBar takes ints.
            int leftTime = (int) wrapper.getLeftTime();
            modifyViewsNormalStatus(wrapper, views, password, leftTime);
        }

        return views;
    }

    private void modifyViewsNormalStatus(MobileTokenWrapper wrapper, RemoteViews views, String password, int leftTime) {
        views.setViewVisibility(R.id.tool_psd_alert_msg, View.GONE);
        views.setViewVisibility(R.id.tool_psd_progress_bar, View.VISIBLE);
        // The time step is the maximum and the time left is the progress. For example, a step of
        // 30 with 12 left fills the bar to 40%.
        views.setProgressBar(R.id.tool_psd_progress_bar, wrapper.getTarget().getTimeStep(), leftTime, false);

        // Cells past the password length are hidden. A six-character password shows cells 0 to 5
        // and hides 6 to 8. Characters past the ninth are not shown, and an empty password hides
        // every cell.
        for (int i = 0; i < psdTextArray.length; i++) {
            views.setTextViewTextSize(psdTextArray[i], TypedValue.COMPLEX_UNIT_SP, 28);

            if (i < password.length()) {
                views.setTextViewText(psdTextArray[i], String.valueOf(password.charAt(i)));
                views.setViewVisibility(psdTextArray[i], View.VISIBLE);
            } else {
                views.setViewVisibility(psdTextArray[i], View.GONE);
            }
        }
    }

    /**
     * Every cell gets the symbol at 20sp, but only indices 3 to 8 are visible, so six placeholders
     * appear.
     */
    private void modifyViewsUselessStatus(RemoteViews views, String tipSymol, int msgRid) {

        for (int i = 0; i < psdTextArray.length; i++) {

            views.setTextViewText(psdTextArray[i], tipSymol);
            views.setTextViewTextSize(psdTextArray[i], TypedValue.COMPLEX_UNIT_SP, 20);

            if (i <= 2) {
                views.setViewVisibility(psdTextArray[i], View.GONE);
            } else {
                views.setViewVisibility(psdTextArray[i], View.VISIBLE);
            }

        }

        // Swaps the progress bar for the message, the reverse of modifyViewsNormalStatus.
        views.setViewVisibility(R.id.tool_psd_progress_bar, View.GONE);
        views.setViewVisibility(R.id.tool_psd_alert_msg, View.VISIBLE);
        views.setTextViewText(R.id.tool_psd_alert_msg, mContext.getString(msgRid));
    }

}
