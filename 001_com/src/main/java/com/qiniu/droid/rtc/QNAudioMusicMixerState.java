/*
 * The four states reported through QNAudioMusicMixerListener.onStateChanged for one music mix.
 */
package com.qiniu.droid.rtc;

public enum QNAudioMusicMixerState {
    MIXING,
    PAUSED,
    STOPPED,
    COMPLETED
}
