package com.qiniu.droid.rtc.signal;

import java.util.Set;

import org.json.JSONObject;

/**
 * Requests get replies through ResponseCallback; messages not matching a pending request go to
 * NotifyListener instances registered per endpoint.
 */
public interface SignalChannel {

    void sendCommand(String command, String[] param);

    boolean isConnected();

    void close();

    void setReconnecting(boolean reconnecting);

    /**
     * Send message and add a response message handler.
     *
     * @param endpoint signal type or method
     * @param msg      message as JSONObject
     * @param callback message error, response callback
     */
    void sendRequest(Endpoint endpoint, JSONObject msg, ResponseCallback callback);

    void onMessage(Endpoint endpoint, JSONObject message);

    /**
     * Add one listener to listener list to process endpoints that not containing in
     * response messages.
     *
     * @param endpoint The endpoint that need to be processed
     * @param listener the listener to notify
     */
    void addListener(Set<Endpoint> endpoint, NotifyListener listener);

    /**
     * Remove listener
     */
    void removeListener(NotifyListener listener);
}
