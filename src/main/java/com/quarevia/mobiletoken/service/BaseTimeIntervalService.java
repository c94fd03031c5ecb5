/*
 * Base for services that listen on the application's global Guava EventBus: onCreate registers the
 * service and onDestroy unregisters it through onBeforeDestroy.
 */
package com.quarevia.mobiletoken.service;

import android.app.Service;
import android.content.Context;

import com.google.common.eventbus.EventBus;
import com.quarevia.mobiletoken.AppContext;

public abstract class BaseTimeIntervalService extends Service {

    protected EventBus mBus;
    protected Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mBus = ((AppContext) getApplicationContext()).getGlobalEventBus();
        mBus.register(this);
    }

    /**
     * Subclasses overriding this must call super, or the service stays registered on the bus.
     */
    protected void onBeforeDestroy() {
        if (null != mBus) {
            mBus.unregister(this);
        }
    }

    @Override
    public void onDestroy() {
        onBeforeDestroy();
        super.onDestroy();
    }
}
