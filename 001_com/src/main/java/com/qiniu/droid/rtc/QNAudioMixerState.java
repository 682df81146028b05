/*
 * The four states a music mix reports through QNAudioMixerListener.onStateChanged.
 */
package com.qiniu.droid.rtc;

public enum QNAudioMixerState {
    MIXING,
    PAUSED,
    STOPPED,
    COMPLETED
}
