package com.quarevia.mobiletoken.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Sends the requests of the older screens through one loopj client shared by the whole process;
 * the handler's callbacks run on the thread that made the call.
 */
public class AsyncHttpHelp {

    private static final AsyncHttpClient sClient = new AsyncHttpClient();

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        sClient.post(url, params, handler);
    }
}
