// Stands in for WebRTC's Java API class org.webrtc.VideoEncoder (type only; no encoding here).
package org.webrtc;

/**
 * A video encoder.
 */
public interface VideoEncoder {
}
