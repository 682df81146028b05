/*
 * Receives source mixer errors as a code and a message.
 */
package com.qiniu.droid.rtc;

public interface QNAudioSourceMixerListener {
    void onError(int errorCode, String errorMessage);
}
