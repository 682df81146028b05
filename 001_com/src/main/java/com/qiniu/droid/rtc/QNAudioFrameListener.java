/*
 * Receives PCM audio frames with their byte size, sample width, rate and channel count.
 */
package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

public interface QNAudioFrameListener {
    void onAudioFrameAvailable(ByteBuffer audioData, int size, int bitsPerSample, int sampleRate, int numberOfChannels);
}
