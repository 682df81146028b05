/*
 * Stands in for the recorder box's audio encode parameters (com.qiniu.droidavbox, the maker's
 * capture, encode and mux library, which can't be had here).
 */
package com.qiniu.droidavbox.avencoder;

import com.qiniu.droidavbox.avparam.AVChannelConfig;
import com.qiniu.droidavbox.avparam.AVSampleFormat;

public class AudioEncodeParam extends EncodeParam {
    private final int sampleRate;
    private final AVChannelConfig channelConfig;
    private final AVSampleFormat sampleFormat;
    private final int bitrate;

    public AudioEncodeParam(int sampleRate, AVChannelConfig channelConfig, AVSampleFormat sampleFormat, int bitrate) {
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.sampleFormat = sampleFormat;
        this.bitrate = bitrate;
    }

    @Override
    public String toString() {
        return "audio " + sampleRate + "Hz " + channelConfig + " " + sampleFormat + " " + bitrate + "bps";
    }
}
