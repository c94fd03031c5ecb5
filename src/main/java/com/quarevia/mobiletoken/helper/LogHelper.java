/*
 * Acts as a static front for the Logger library and passes an empty string instead of null, so
 * callers can log values that may be null without checking first.
 */
package com.quarevia.mobiletoken.helper;

import com.orhanobut.logger.Logger;

/**
 * 日志助手
 */

public class LogHelper {

    private LogHelper() {
        //禁止实例化该类
    }

    /**
     * A null throwable, or one whose localized message is null, is skipped and nothing is logged.
     */
    public static void e(Throwable throwable) {
        if (throwable != null && throwable.getLocalizedMessage() != null) {
            Logger.e(throwable, throwable.getLocalizedMessage());
        }
    }

    public static void e(String message) {
        Logger.e((message == null) ? "" : message);
    }

    public static void i(String message) {
        Logger.i((message == null) ? "" : message);
    }

    public static void d(String message) {
        Logger.d((message == null) ? "" : message);
    }

    public static void v(String message) {
        Logger.v((message == null) ? "" : message);
    }

    public static void w(String message) {
        Logger.w((message == null) ? "" : message);
    }

    public static void json(String json) {
        Logger.json((json == null) ? "" : json);
    }

}
