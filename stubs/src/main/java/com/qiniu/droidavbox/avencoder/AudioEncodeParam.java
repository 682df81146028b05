/*
 * Stands in for the recorder box's audio encode parameters (com.qiniu.droidavbox, the maker's
 * capture, encode and mux library, which can't be had here): rate, channels, sample format and
 * bit rate of an audio track's encoding. The plain packer encodes nothing, so they are not kept.
 */
package com.qiniu.droidavbox.avencoder;

import com.qiniu.droidavbox.avparam.AVChannelConfig;
import com.qiniu.droidavbox.avparam.AVSampleFormat;

public class AudioEncodeParam extends EncodeParam {
    public AudioEncodeParam(int sampleRate, AVChannelConfig channelConfig, AVSampleFormat sampleFormat, int bitrate) {
    }
}
