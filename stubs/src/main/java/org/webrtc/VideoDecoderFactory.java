// Stands in for WebRTC's Java API class org.webrtc.VideoDecoderFactory (type only).
package org.webrtc;

/**
 * Makes video decoders.
 */
public interface VideoDecoderFactory {
}
