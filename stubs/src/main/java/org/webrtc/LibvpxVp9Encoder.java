// Stands in for WebRTC's Java API class org.webrtc.LibvpxVp9Encoder (no native encoder here).
package org.webrtc;

/**
 * The software VP9 (libvpx) encoder. Without the native library it encodes nothing.
 */
public class LibvpxVp9Encoder implements VideoEncoder {

    /** Whether the native library has this encoder; there is no native library here. */
    static boolean nativeIsSupported() {
        return false;
    }
}
