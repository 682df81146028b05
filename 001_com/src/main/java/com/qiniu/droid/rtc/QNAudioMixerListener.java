/*
 * Receives a music mixer's state changes, its mixing position and its error codes.
 */
package com.qiniu.droid.rtc;

public interface QNAudioMixerListener {
    void onStateChanged(QNAudioMixerState state);

    void onMixing(long position);

    void onError(int errorCode);
}
