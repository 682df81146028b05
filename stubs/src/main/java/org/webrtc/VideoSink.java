// Stands in for WebRTC's Java API class org.webrtc.VideoSink.
package org.webrtc;

/**
 * Receives video frames.
 */
public interface VideoSink {
    @CalledByNative
    void onFrame(VideoFrame frame);
}
