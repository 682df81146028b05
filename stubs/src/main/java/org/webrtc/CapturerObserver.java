// Stands in for WebRTC's Java API class org.webrtc.CapturerObserver.
package org.webrtc;

/**
 * Receives a capturer's start and stop and its frames.
 */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);

    // The maker's addition: the capturer has stopped, told on its own thread.
    void onCapturerStoppedInCapturerThread();
}
