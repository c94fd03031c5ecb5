/*
 * Builds the password notification with the platform Notification.Builder constructor that takes a
 * channel id, an API 26 feature, and keeps the custom RemoteViews of the class below API 26.
 * Because the content view comes from buildCustomContentViews, a subclass that overrides that
 * method also changes the layout used here.
 */
package com.quarevia.mobiletoken.service.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.ui.MainTabActivity;

public class NotificationAdapterAfterApi26Service extends NotificationAdapterBelowApi26Service {


    public NotificationAdapterAfterApi26Service(Context context, int notifyId, String channelId, String channelName) {
        super(context, notifyId, channelId, channelName);
    }


    @Override
    public Notification createPasswordNotification(MobileTokenWrapper wrapper) {

        Intent basicIntent = new Intent(mContext, MainTabActivity.class);
        basicIntent.setAction(Intent.ACTION_MAIN);
        basicIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        basicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent.
        // FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
        PendingIntent basicPendingIntent = PendingIntent.getActivity(mContext, 0, basicIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        final Notification.Builder builder = new Notification.Builder(mContext, mChannelId);

        // Title and text stay empty because the custom view carries the content. Ongoing with no
        // auto-cancel means the user cannot swipe it away and a tap does not remove it.
        builder.setContentTitle("")
                .setContentText("")
                .setContentIntent(basicPendingIntent)
                .setSmallIcon(R.mipmap.icon)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setAutoCancel(false)
                .setVibrate(null);

        // Uses the inherited layout built for versions below API 26, not the API 31 one.
        builder.setCustomContentView(buildCustomContentViews(wrapper));

        builder.setChannelId(mChannelId);

        return builder.build();
    }


}
