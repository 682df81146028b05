/*
 * Stands in for the recorder box's audio frame (com.qiniu.droidavbox, the maker's capture, encode
 * and mux library, which can't be had here): PCM from the data's position to its limit. Rate,
 * channels and sample format are not kept: the plain packer writes the bytes as they are.
 */
package com.qiniu.droidavbox.avcapture;

import com.qiniu.droidavbox.avparam.AVChannelConfig;
import com.qiniu.droidavbox.avparam.AVSampleFormat;

import java.nio.ByteBuffer;

public class AudioFrame {
    private final ByteBuffer data;

    public AudioFrame(int sampleRate, AVChannelConfig channelConfig, AVSampleFormat sampleFormat, ByteBuffer data) {
        this.data = data;
    }

    public ByteBuffer getData() {
        return data;
    }
}
