/*
 * Receives a music mixer's state changes, its mixing position, and errors with a code and a
 * message.
 */
package com.qiniu.droid.rtc;

public interface QNAudioMusicMixerListener {
    void onStateChanged(QNAudioMusicMixerState state);

    void onMixing(long position);

    void onError(int errorCode, String errorMessage);
}
