// Stands in for the maker's WebRTC Java API class org.webrtc.MediaCodecVideoEncoder (only its
// quality-mode switch here).
package org.webrtc;

/**
 * MediaCodec H264 encoding. setEncodeQualityMode asks hardware encoders for quality-first rate
 * control; the flag is kept for the process.
 */
public class MediaCodecVideoEncoder {
    private static volatile boolean encodeQualityMode;

    public static void setEncodeQualityMode() {
        encodeQualityMode = true;
    }
}
