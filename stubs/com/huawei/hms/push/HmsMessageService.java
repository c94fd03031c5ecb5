/*
 * Stand-in for the Huawei HMS push SDK (com.huawei.hms.aaid, com.huawei.hms.push), which is not
 * served by Maven Central. Replaces HmsMessageService, the app's push Service base. Here onStartCommand
 * turns the intents sent by deliverMessage (which plays the HMS server) into onMessageReceived
 * calls. The app must declare its subclass with an intent filter
 * for ACTION_MESSAGING_EVENT. Under Robolectric the started service is not run by itself: build it
 * with Robolectric.buildService(cls, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

/**
 * Receives data messages; each callback does nothing unless overridden.
 */
public class HmsMessageService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";

    private static final String EXTRA_KIND = "hms_kind";
    private static final String EXTRA_VALUE = "hms_value";
    private static final String KIND_MESSAGE = "message";

    /**
     * Sends a data message to this app's HmsMessageService: ends in onMessageReceived.
     */
    public static void deliverMessage(Context context, String data) {
        send(context, KIND_MESSAGE, data);
    }

    private static void send(Context context, String kind, String value) {
        Intent intent = new Intent(ACTION_MESSAGING_EVENT);
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (!services.isEmpty()) {
            intent.setClassName(context.getPackageName(), services.get(0).serviceInfo.name);
        }
        intent.putExtra(EXTRA_KIND, kind);
        intent.putExtra(EXTRA_VALUE, value);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            String value = intent.getStringExtra(EXTRA_VALUE);
            if (KIND_MESSAGE.equals(intent.getStringExtra(EXTRA_KIND))) {
                onMessageReceived(new RemoteMessage(value));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /**
     * The token together with details of whom it belongs to.
     */
    public void onNewToken(String token, Bundle bundle) {
    }
}
