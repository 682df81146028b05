/*
 * Identifies a mixer input only by the ID it was created with.
 */
package com.qiniu.droid.rtc;

/**
 * One PCM input of a QNAudioSourceMixer.
 */
public interface QNAudioSource {
    int getID();
}
