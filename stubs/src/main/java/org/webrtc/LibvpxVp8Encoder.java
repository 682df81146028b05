// Stands in for WebRTC's Java API class org.webrtc.LibvpxVp8Encoder (no native encoder here).
package org.webrtc;

/**
 * The software VP8 (libvpx) encoder. Without the native library it encodes nothing.
 */
public class LibvpxVp8Encoder implements VideoEncoder {
}
