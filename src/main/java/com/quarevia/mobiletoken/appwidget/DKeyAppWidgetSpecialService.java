/*
 * On each timer event this singleton draws the favorite token into the home-screen widget. It
 * picks the text, countdown and font size from the token's state and from whether a local PIN is
 * set. It then builds RemoteViews whose text, countdown and logo all open MainTabActivity, and
 * pushes them to every placed DKeyAppWidget. Events reach it only while the base class's start or
 * resume is in effect.
 */
package com.quarevia.mobiletoken.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.google.common.eventbus.EventBus;
import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.TimerTriggerAppContext;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.ui.MainTabActivity;

public class DKeyAppWidgetSpecialService extends BaseTimeIntervalSpecialService {

    private static volatile DKeyAppWidgetSpecialService sInstance;

    /**
     * Lazily creates the instance, bound to the application's global event bus. The application
     * context must be an AppContext, or the cast throws ClassCastException.
     */
    public static DKeyAppWidgetSpecialService getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new DKeyAppWidgetSpecialService(((AppContext) context.getApplicationContext()).getGlobalEventBus(), context);
        }
        return sInstance;
    }

    private DKeyAppWidgetSpecialService(EventBus bus, Context context) {
        super(bus, context);
    }

    protected void onTimeEvent(TimerTriggerAppContext.TimeoutEvent event) {
        if ( this.mContext == null) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext.getApplicationContext());
        // The provider is named by a string, so renaming DKeyAppWidget means changing this text
        // too.
        ComponentName componentName = new ComponentName(mContext.getPackageName(), "com.quarevia.mobiletoken.appwidget.DKeyAppWidget");

        String tempWidgetText, tempLeftTime;
        // The default size, kept by the no-token and expired cases; the masked and live-code cases
        // replace it.
        float widgetTextFontSize = 20.0f;

        MultiTokensManager multiTokensManager = MultiTokensManager.getInstance(mContext);
        MobileTokenWrapper tokenWrapper = multiTokensManager.getFavoriteTokenWrapper();
        // Cases are checked in order: no valid token shows a prompt, then an expired token shows a
        // short expiry message, otherwise a code is shown. "--" stands in for the countdown
        // whenever no live code is shown.
        if(!tokenWrapper.isTargetValid()) {
            tempWidgetText = mContext.getString(R.string.alert_msg_for_no_token_in_app_widget);
            tempLeftTime="--"; //default value
        } else if(tokenWrapper.isTokenExpired()) {
            tempWidgetText =  mContext.getString(R.string.expired_time_message_short);
            tempLeftTime="--"; //default value
        } else {
            // While a local PIN is set the widget shows a fixed mask in a larger 32sp font with no
            // countdown, so it displays no code.
            if(SharedPreferenceHelper.hasLocalPIN()) {
                tempWidgetText = "* * * * * *";
                widgetTextFontSize = 32.0f;
                tempLeftTime="--"; //default value
            } else {
                // Live case: the widget code, its remaining seconds and a font size chosen by the
                // token wrapper.
                tempWidgetText = String.valueOf(tokenWrapper.getNewPasswordForAppWidget());
                tempLeftTime = "" + tokenWrapper.getLeftTime();
                widgetTextFontSize = tokenWrapper.getTextFontSizeForAppWidget();
            }
        }

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.d_key_app_widget);
        rv.setTextViewText(R.id.appwidget_text, tempWidgetText);
        LogHelper.d("widgetText :" + tempWidgetText);
        rv.setTextViewText(R.id.appwidget_btn, tempLeftTime);
        // Size is in scaled pixels, so it follows the user's font-scale setting.
        rv.setTextViewTextSize(R.id.appwidget_text, TypedValue.COMPLEX_UNIT_SP, widgetTextFontSize);

        // Create an Intent to launch MainTabActivity
        Intent myIntent = new Intent(mContext, MainTabActivity.class);
        //定义Action
        myIntent.setAction(Intent.ACTION_MAIN);
        //定义Category
        myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        //在新的 Task 中启动, 必要时重置 Task
        myIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |  Intent.FLAG_ACTIVITY_NEW_TASK);
        //定义PendingIntent 实际上是为Intent的行为创建了适配器
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A single PendingIntent serves all three views. Request code 0 with FLAG_UPDATE_CURRENT
        // makes each tick reuse the same PendingIntent rather than add another, and FLAG_IMMUTABLE
        // is required on recent Android versions.
        rv.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
        rv.setOnClickPendingIntent(R.id.appwidget_btn, pendingIntent);
        rv.setOnClickPendingIntent(R.id.appwidget_logo, pendingIntent);

        // Updating by ComponentName replaces the views of every placed widget of this provider at
        // once.
        appWidgetManager.updateAppWidget(componentName, rv);
    }
}
