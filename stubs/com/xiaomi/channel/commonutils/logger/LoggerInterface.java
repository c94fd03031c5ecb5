/*
 * Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk, com.xiaomi.channel.commonutils),
 * which is not served by Maven Central. Replaces LoggerInterface; here it is where
 * com.xiaomi.mipush.sdk.Logger sends the stand-in's own log lines.
 */
package com.xiaomi.channel.commonutils.logger;

/**
 * Log sink set by the app.
 */
public interface LoggerInterface {

    void setTag(String tag);

    void log(String content, Throwable t);

    void log(String content);
}
