package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.core.Track;
import com.qiniu.droid.rtc.request.ResponseCallback;
import com.qiniu.droid.rtc.request.Result;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Response callback that forwards each result, track and JSON data, together with the stored
 * request and countdown latch, to the static SignalClient.handleTrackResponse. It never touches
 * the latch itself and only passes it along.
 */
final class StatsReceiver implements ResponseCallback {
    private final SignalClient.Request request;
    private final CountDownLatch latch;

    private StatsReceiver(SignalClient.Request request, CountDownLatch latch) {
        this.request = request;
        this.latch = latch;
    }

    @Override
    public void onResponse(Result result, Track track, JSONObject data) {
        SignalClient.handleTrackResponse(request, latch, result, track, data);
    }

    public static ResponseCallback create(SignalClient.Request request, CountDownLatch latch) {
        return new StatsReceiver(request, latch);
    }
}
