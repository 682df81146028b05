/*
 * Runnable that hands a stored JSON message and its MessageType to the static
 * PeerSession.handleSignal for one peer. create takes its arguments in the same order the call
 * uses, peer then message then type.
 */
package com.qiniu.droid.rtc.signalhandler;

import com.qiniu.droid.rtc.signal.MessageType;

import org.json.JSONObject;

final class SendTask implements Runnable {
    private final PeerSession peer;
    private final JSONObject message;
    private final MessageType type;

    private SendTask(PeerSession peer, JSONObject message, MessageType type) {
        this.peer = peer;
        this.message = message;
        this.type = type;
    }

    @Override
    public void run() {
        PeerSession.handleSignal(peer, message, type);
    }

    public static Runnable create(PeerSession peer, JSONObject message, MessageType type) {
        return new SendTask(peer, message, type);
    }
}
