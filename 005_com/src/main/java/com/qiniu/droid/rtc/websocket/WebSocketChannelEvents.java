/*
 * Callbacks that WebSocketChannel posts to its handler thread when a connection opens, closes,
 * receives text or fails.
 */
package com.qiniu.droid.rtc.websocket;

public interface WebSocketChannelEvents {

    void onConnected(String endpoint);

    void onClosed(int code, String reason);

    void onMessage(final String message);

    void onError(final String description);

}
