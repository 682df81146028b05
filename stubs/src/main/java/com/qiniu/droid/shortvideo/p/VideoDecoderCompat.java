// Stands in for the short-video SDK's internal class com.qiniu.droid.shortvideo.p.VideoDecoderCompat,
// the decoder the reader picks on Android M and later: here it decodes as VideoDecoder does.
package com.qiniu.droid.shortvideo.p;

import android.media.MediaExtractor;
import android.media.MediaFormat;

public class VideoDecoderCompat extends VideoDecoder {

    public VideoDecoderCompat(MediaExtractor extractor, MediaFormat format, boolean releaseExtractor) {
        super(extractor, format, releaseExtractor);
    }
}
