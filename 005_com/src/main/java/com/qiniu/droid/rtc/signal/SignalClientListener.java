/*
 * Callbacks a signalling client reports to its owner: room joined, failure with code and message,
 * and close.
 */
package com.qiniu.droid.rtc.signal;

public interface SignalClientListener extends com.qiniu.droid.rtc.common.BaseListener {

    void onJoinRoom(String response);

    void onFailure(int errorCode, String errorMsg);

    void onClose(int errorCode, String errorInfo);
}
