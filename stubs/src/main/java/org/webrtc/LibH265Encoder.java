// Stands in for WebRTC's Java API class org.webrtc.LibH265Encoder (no native encoder here).
package org.webrtc;

/**
 * The software H265 encoder. Without the native library it encodes nothing.
 */
public class LibH265Encoder implements VideoEncoder {

    /** Whether the native library has this encoder; there is no native library here. */
    static boolean nativeIsSupported() {
        return false;
    }
}
