/*
 * Binds a SessionCallback and a CountDownLatch into a ResponseCallback, and forwards each
 * response's type, error info and body to the static RoomSession.handleResponse.
 */
package com.qiniu.droid.rtc.signalhandler;

import com.qiniu.droid.rtc.common.SignalResult;
import com.qiniu.droid.rtc.signal.MessageType;
import com.qiniu.droid.rtc.signal.ResponseCallback;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

final class LatchCallback implements ResponseCallback {
    private final RoomSession.SessionCallback callback;
    private final CountDownLatch latch;

    private LatchCallback(RoomSession.SessionCallback callback, CountDownLatch latch) {
        this.callback = callback;
        this.latch = latch;
    }

    @Override
    public void onResponse(MessageType type, SignalResult errorInfo, JSONObject response) {
        // The latch is only forwarded here, never counted down. Whether a waiting thread wakes
        // depends on handleResponse.
        RoomSession.handleResponse(callback, latch, type, errorInfo, response);
    }

    public static ResponseCallback create(RoomSession.SessionCallback callback, CountDownLatch latch) {
        return new LatchCallback(callback, latch);
    }
}
