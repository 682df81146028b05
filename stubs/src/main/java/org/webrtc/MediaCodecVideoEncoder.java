// Stands in for the maker's WebRTC Java API class org.webrtc.MediaCodecVideoEncoder (only its
// quality-mode switch here).
package org.webrtc;

/**
 * MediaCodec H264 encoding. setEncodeQualityMode asks hardware encoders for quality-first rate
 * control; with no encoder here it changes nothing.
 */
public class MediaCodecVideoEncoder {

    public static void setEncodeQualityMode() {
    }
}
