// Stands in for WebRTC's Java API class org.webrtc.CameraEnumerator.
package org.webrtc;

/**
 * Lists cameras and makes capturers for them.
 */
public interface CameraEnumerator {
    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
