/*
 * Describes one sound effect by its ID and file path, with a start position and loop count that
 * can be set and read back.
 */
package com.qiniu.droid.rtc;

/**
 * One sound effect of a QNAudioEffectMixer; positions in milliseconds.
 */
public interface QNAudioEffect {
    int getID();

    String getFilePath();

    void setStartPosition(long position);

    long getStartPosition();

    void setLoopCount(int count);

    int getLoopCount();
}
