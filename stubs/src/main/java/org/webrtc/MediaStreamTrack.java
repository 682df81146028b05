// Stands in for WebRTC's Java API class org.webrtc.MediaStreamTrack (type only; no native
// track here).
package org.webrtc;

/**
 * An audio or video track.
 */
public class MediaStreamTrack {
}
