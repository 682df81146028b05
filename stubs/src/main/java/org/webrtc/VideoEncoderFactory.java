// Stands in for WebRTC's Java API class org.webrtc.VideoEncoderFactory.
package org.webrtc;

/**
 * Makes video encoders.
 */
public interface VideoEncoderFactory {
    /** An encoder for the codec, or null when there is none. */
    VideoEncoder createEncoder(VideoCodecInfo info);

    VideoCodecInfo[] getSupportedCodecs();
}
