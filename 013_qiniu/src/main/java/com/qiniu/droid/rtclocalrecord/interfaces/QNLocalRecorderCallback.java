/*
 * Listener given to startMediaRecorder; it is told when recording starts, with a message, when it
 * stops, or on an error code and text.
 */
package com.qiniu.droid.rtclocalrecord.interfaces;

public interface QNLocalRecorderCallback {

    void onStart(String msg);

    void onStop();

    void onError(int errorCode, String errorMsg);
}
