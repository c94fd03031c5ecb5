/*
 * Base for services driven by TimeoutEvent posts on a Guava EventBus. start registers the instance
 * with the bus once and enables handling. pause and resume only flip a skip flag and leave the
 * registration in place. stop sets the flag and unregisters. Subclasses put their work in
 * onTimeEvent, which runs only while the flag is clear.
 */
package com.quarevia.mobiletoken.appwidget;

import android.content.Context;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.quarevia.mobiletoken.TimerTriggerAppContext;

public abstract class BaseTimeIntervalSpecialService implements ISpecialService {

    // prevent init state error when init operation invoked twice or more.
    protected volatile boolean mIsInited = false;

    protected EventBus mBus;
    protected Context mContext;

    /**
     * Starts true, so no event reaches onTimeEvent before start or resume is called.
     */
    private boolean mSkipTimeEvent = true;

    public BaseTimeIntervalSpecialService(EventBus bus, Context context) {
        mBus = bus;
        // Keeps the application context rather than the one passed in, so no shorter-lived context
        // is held.
        mContext = context.getApplicationContext();
    }

    synchronized void tryInit() {
        if(!mIsInited) { //判断是否初始化过(false才能往下执行)
            // register to event bus
            mBus.register(this); // 将当前类的订阅方法(onHandleTimeoutEvent)注册到EventBus中
            mIsInited = true;
        }
    }

    /** 从EventBus注销当前对象 */
    synchronized void destroy() {
        if(mBus != null) {
            mBus.unregister(this);
        }
        // Cleared so that a later start registers with the bus again.
        mIsInited = false;
    }

    protected void startHandleTimeEvent() {
        mSkipTimeEvent = false;
    }

    protected void stopHandleTimeEvent() {
        mSkipTimeEvent = true;
    }

    protected abstract void onTimeEvent(TimerTriggerAppContext.TimeoutEvent event);

    @Subscribe
    private void onHandleTimeoutEvent(TimerTriggerAppContext.TimeoutEvent event) {
        if(!mSkipTimeEvent) {
            onTimeEvent(event);
        }
    }

    /** 初始化并开始处理时间事件 */
    @Override
    public void start() {
        tryInit(); //连续调用时仅第一次注册
        startHandleTimeEvent(); //mSkipTimeEvent=false
    }

    /** 暂停 */
    @Override
    public void pause() {
        stopHandleTimeEvent(); //skipTimeEvent->true
    }

    /** 唤醒 */
    @Override
    public void resume() {
        startHandleTimeEvent(); //skipTimeEvent->false
    }

    /** 停止 */
    @Override
    public void stop() {
        stopHandleTimeEvent(); //skipTimeEvent->true
        destroy(); //从EventBus取消注册当前类的订阅方法(onHandleTimeoutEvent)
    }
}
