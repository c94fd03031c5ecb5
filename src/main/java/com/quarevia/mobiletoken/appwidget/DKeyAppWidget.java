/*
 * Widget provider that records in shared preferences whether the widget is enabled, and controls
 * an update service. Each update request tries to start the service, and deleting a widget marks
 * it disabled and stops the service.
 */
package com.quarevia.mobiletoken.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.ServiceHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;

/**
 * Implementation of App Widget functionality.
 */
public class DKeyAppWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LogHelper.d("AppWidget onUpdate ");
        // appWidgetIds are ignored, and no views are built here; one call covers all instances.
        ServiceHelper.tryStartAppWidgetUpdateServiceIfNeed(context);
    }

    @Override
    public void onEnabled(Context context) {
        LogHelper.d("AppWidget onEnabled");
        SharedPreferenceHelper.enableAppWidget();
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        LogHelper.d("AppWidget onDeleted");
        // Runs when any instance is removed, not only the last one, and clears the flag and stops
        // the service either way.
        SharedPreferenceHelper.disableAppWidget();
        ServiceHelper.safeStopAppWidgetUpdateService(context);
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        LogHelper.d("AppWidget onDisabled");
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
