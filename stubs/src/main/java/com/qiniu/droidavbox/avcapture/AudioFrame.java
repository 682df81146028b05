/*
 * Stands in for the recorder box's audio frame (com.qiniu.droidavbox, the maker's capture,
 * encode and mux library, which can't be had here).
 */
package com.qiniu.droidavbox.avcapture;

import com.qiniu.droidavbox.avparam.AVChannelConfig;
import com.qiniu.droidavbox.avparam.AVSampleFormat;

import java.nio.ByteBuffer;

/**
 * PCM from the data's position to its limit.
 */
public class AudioFrame {
    private final int sampleRate;
    private final AVChannelConfig channelConfig;
    private final AVSampleFormat sampleFormat;
    private final ByteBuffer data;

    public AudioFrame(int sampleRate, AVChannelConfig channelConfig, AVSampleFormat sampleFormat, ByteBuffer data) {
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.sampleFormat = sampleFormat;
        this.data = data;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public AVChannelConfig getChannelConfig() {
        return channelConfig;
    }

    public AVSampleFormat getSampleFormat() {
        return sampleFormat;
    }

    public ByteBuffer getData() {
        return data;
    }
}
