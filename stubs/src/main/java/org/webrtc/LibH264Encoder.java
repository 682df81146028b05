// Stands in for WebRTC's Java API class org.webrtc.LibH264Encoder (no native encoder here).
package org.webrtc;

/**
 * The software H264 (OpenH264) encoder. Without the native library it encodes nothing.
 */
public class LibH264Encoder implements VideoEncoder {

    public LibH264Encoder(VideoCodecInfo codecInfo) {
    }

    /** Whether the native library has this encoder; there is no native library here. */
    static boolean nativeIsSupported() {
        return false;
    }
}
