// Stands in for WebRTC's Java API class org.webrtc.CameraVideoCapturer, with the maker's camera
// controls (torch, focus, exposure, zoom, mirror, capture listener).
package org.webrtc;

import java.util.List;

/**
 * A camera capturer.
 */
public interface CameraVideoCapturer extends VideoCapturer {

    /** Camera events. onCameraOpened and onFirstFrameAvailable(Size) are the maker's. */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraDisconnected();

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(String cameraName);

        /** Given the supported sizes and frame-rate ranges; returns the choice, or null. */
        int[] onCameraOpened(List<Size> sizes, List<Integer> frameRateRanges);

        void onFirstFrameAvailable(Size size);

        void onCameraClosed();
    }

    /** Result of switchCamera. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    boolean turnLight(boolean on);

    void manualFocus(float x, float y, int viewWidth, int viewHeight);

    void setExposureCompensation(int value);

    int getMaxExposureCompensation();

    int getMinExposureCompensation();

    void setZoom(int zoomIndex);

    List<Integer> getZoomRatios();

    void setMirror(boolean mirror);

    void setCaptureListener(CapturerObserver captureListener);
}
