/*
 * Receives a broadcast and only writes a debug log line, changing no state.
 */
package com.quarevia.mobiletoken.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;

public class LocaleChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("Test", "Language change");
    }
}
