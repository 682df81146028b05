/*
 * Binds a tag, a SessionCallback and a CountDownLatch into an AckCallback, and forwards each
 * pushed message with its type to the static PeerSession.handleAck.
 */
package com.qiniu.droid.rtc.signalhandler;

import com.qiniu.droid.rtc.signal.AckCallback;
import com.qiniu.droid.rtc.signal.MessageType;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

final class NodeAckCallback implements AckCallback {
    private final String tag;
    private final RoomSession.SessionCallback callback;
    private final CountDownLatch latch;

    private NodeAckCallback(String tag, RoomSession.SessionCallback callback, CountDownLatch latch) {
        this.tag = tag;
        this.callback = callback;
        this.latch = latch;
    }

    @Override
    public void onMessage(MessageType type, JSONObject pushMessage) {
        // The latch is only forwarded here, never counted down. Whether a waiting thread wakes
        // depends on handleAck.
        PeerSession.handleAck(tag, callback, latch, type, pushMessage);
    }

    public static AckCallback create(String tag, RoomSession.SessionCallback callback, CountDownLatch latch) {
        return new NodeAckCallback(tag, callback, latch);
    }
}
