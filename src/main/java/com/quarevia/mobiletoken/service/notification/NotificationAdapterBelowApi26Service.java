/*
 * Base notification service, used directly below API 26 and extended by the later variants, which
 * reuse its fields and its table of cell ids. createPasswordNotification wraps the RemoteViews
 * from buildCustomContentViews in an ongoing, maximum-priority notification that opens
 * MainTabActivity when tapped. buildCustomContentViews tests for a local PIN, an invalid target,
 * an expired token and an invalid mark in that order. On the first match it returns early with
 * 10sp placeholder cells and a message. Only when all four tests pass does it draw the password
 * and the time-left bar. Each call starts from a new RemoteViews, so every path sets all nine
 * cells, the bar and the message.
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

public class NotificationAdapterBelowApi26Service implements INotificationService {

    protected int mNotifyId;

    /**
     * Channel passed to every builder here and in the subclasses.
     */
    protected String mChannelId;

    protected String mChannelName;


    /**
     * The nine text cell ids in display order. Index i shows password character i, so at most nine
     * characters appear. The same order decides which placeholder cells are hidden: the first
     * three.
     */
    protected int[] psdTextArray = {R.id.tool_psd_text_1, R.id.tool_psd_text_2, R.id.tool_psd_text_3,
            R.id.tool_psd_text_4, R.id.tool_psd_text_5, R.id.tool_psd_text_6,
            R.id.tool_psd_text_7, R.id.tool_psd_text_8, R.id.tool_psd_text_9};

    /**
     * Used for resource strings, the package name and the PendingIntent.
     */
    protected Context mContext;

    public NotificationAdapterBelowApi26Service(Context context, int notifyId, String channelId, String channelName) {
        this.mNotifyId = notifyId;
        this.mChannelId = channelId;
        this.mChannelName = channelName;
        this.mContext = context;
    }


    @Override
    public Notification createPasswordNotification(MobileTokenWrapper wrapper) {

        Intent basicIntent = new Intent(mContext, MainTabActivity.class);
        basicIntent.setAction(Intent.ACTION_MAIN);
        basicIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        basicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls share one PendingIntent.
        // FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
        PendingIntent basicPendingIntent = PendingIntent.getActivity(mContext, 0, basicIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, mChannelId);

        builder.setContentTitle("");
        builder.setContentText("");
        builder.setContentIntent(basicPendingIntent);
        builder.setSmallIcon(R.mipmap.icon);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        // Priority applies per notification only before API 26. From API 26 on, the channel's
        // importance decides.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // Sets the collapsed content view to the custom layout.
        builder.setContent(buildCustomContentViews(wrapper));

        return builder.build();
    }

    @Override
    public RemoteViews buildCustomContentViews(MobileTokenWrapper wrapper) {

        final String pkg = mContext.getPackageName();

        final RemoteViews views = new RemoteViews(pkg, R.layout.tool_notification);

        // A local PIN takes precedence over every token state, so the password is never drawn
        // while one is set.
        if (SharedPreferenceHelper.hasLocalPIN()) {

            // Puts "*" in all nine cells but hides indices 0 to 2, leaving six placeholders
            // visible.
            for (int i = 0; i < psdTextArray.length; i++) {

                views.setTextViewText(psdTextArray[i], "*");
                views.setTextViewTextSize(psdTextArray[i], TypedValue.COMPLEX_UNIT_SP, 10);

                if (i <= 2) {
                    views.setViewVisibility(psdTextArray[i], View.GONE);
                } else {
                    views.setViewVisibility(psdTextArray[i], View.VISIBLE);
                }

            }

            views.setViewVisibility(R.id.tool_psd_progress_bar, View.GONE);
            views.setViewVisibility(R.id.tool_psd_alert_msg, View.VISIBLE);
            views.setTextViewText(R.id.tool_psd_alert_msg, mContext.getString(R.string.msg_widget_alert_token_using_security_psd));

            return views;
        }

        // Reached only when no local PIN is set. It uses the same six-cell placeholder pattern
        // with "-".
        if (!wrapper.isTargetValid()) {

            for (int i = 0; i < psdTextArray.length; i++) {

                views.setTextViewText(psdTextArray[i], "-");
                views.setTextViewTextSize(psdTextArray[i], TypedValue.COMPLEX_UNIT_SP, 10);

                if (i <= 2) {
                    views.setViewVisibility(psdTextArray[i], View.GONE);
                } else {
                    views.setViewVisibility(psdTextArray[i], View.VISIBLE);
                }

            }

            views.setViewVisibility(R.id.tool_psd_progress_bar, View.GONE);
            views.setViewVisibility(R.id.tool_psd_alert_msg, View.VISIBLE);
            views.setTextViewText(R.id.tool_psd_alert_msg, mContext.getString(R.string.msg_widget_alert_token_invalid));

            return views;
        }

        // Checked only for a valid target without a local PIN.
        if (wrapper.isTokenExpired()) {

            for (int i = 0; i < psdTextArray.length; i++) {

                views.setTextViewText(psdTextArray[i], "-");
                views.setTextViewTextSize(psdTextArray[i], TypedValue.COMPLEX_UNIT_SP, 10);

                if (i <= 2) {
                    views.setViewVisibility(psdTextArray[i], View.GONE);
                } else {
                    views.setViewVisibility(psdTextArray[i], View.VISIBLE);
                }

            }

            views.setViewVisibility(R.id.tool_psd_progress_bar, View.GONE);
            views.setViewVisibility(R.id.tool_psd_alert_msg, View.VISIBLE);
            views.setTextViewText(R.id.tool_psd_alert_msg, mContext.getString(R.string.msg_widget_alert_token_expired_time));

            return views;
        }

        // Last rejection; a token marked invalid is caught here only if it is not already expired.
        if (wrapper.isMarkedAsInvalidToken()) {

            for (int i = 0; i < psdTextArray.length; i++) {

                views.setTextViewText(psdTextArray[i], "-");
                views.setTextViewTextSize(psdTextArray[i], TypedValue.COMPLEX_UNIT_SP, 10);

                if (i <= 2) {
                    views.setViewVisibility(psdTextArray[i], View.GONE);
                } else {
                    views.setViewVisibility(psdTextArray[i], View.VISIBLE);
                }

            }

            views.setViewVisibility(R.id.tool_psd_progress_bar, View.GONE);
            views.setViewVisibility(R.id.tool_psd_alert_msg, View.VISIBLE);
            views.setTextViewText(R.id.tool_psd_alert_msg, mContext.getString(R.string.msg_widget_alert_token_marked_invalid));

            return views;
        }

        // Normal path: every earlier check passed, so the password and time left are read only for
        // a usable token.
        final String pwd = wrapper.getReadableTokenPassword();
        final long leftTime = wrapper.getLeftTime();

        views.setViewVisibility(R.id.tool_psd_alert_msg, View.GONE);
        views.setViewVisibility(R.id.tool_psd_progress_bar, View.VISIBLE);
        // The target's time step is the bar maximum and the time left is narrowed to int. For
        // example, a step of 60 with 45 left fills the bar to 75%.
        views.setProgressBar(R.id.tool_psd_progress_bar, wrapper.getTarget().getTimeStep(), (int) leftTime, false);

        // Cells past the password length are hidden. "123456" fills cells 0 to 5 with 1 to 6 and
        // hides 6 to 8. Characters past the ninth are dropped.
        for (int i = 0; i < psdTextArray.length; i++) {
            views.setTextViewTextSize(psdTextArray[i], TypedValue.COMPLEX_UNIT_SP, 22);

            if (i < pwd.length()) {
                views.setTextViewText(psdTextArray[i], String.valueOf(pwd.charAt(i)));
                views.setViewVisibility(psdTextArray[i], View.VISIBLE);
            } else {
                views.setViewVisibility(psdTextArray[i], View.GONE);
            }
        }

        return views;
    }

}
