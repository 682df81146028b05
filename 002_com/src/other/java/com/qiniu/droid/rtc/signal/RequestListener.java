/*
 * Adapts a result callback to the static SignalSession.handleResponse. It keeps a name, a request
 * and a countdown latch, and passes all three with each result and its data. This class never
 * counts the latch down itself; it only passes the latch on.
 */
package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.request.Result;
import com.qiniu.droid.rtc.request.ResultCallback;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

final class RequestListener implements ResultCallback {
    private final String name;
    private final SignalClient.Request request;
    private final CountDownLatch latch;

    private RequestListener(String name, SignalClient.Request request, CountDownLatch latch) {
        this.name = name;
        this.request = request;
        this.latch = latch;
    }

    @Override
    public void onResult(Result result, JSONObject data) {
        SignalSession.handleResponse(name, request, latch, result, data);
    }

    public static ResultCallback create(String name, SignalClient.Request request, CountDownLatch latch) {
        return new RequestListener(name, request, latch);
    }
}
