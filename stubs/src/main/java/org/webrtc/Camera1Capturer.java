// Stands in for WebRTC's Java API class org.webrtc.Camera1Capturer (no camera is opened here:
// it reports start, stop and switch, and delivers no frames).
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The capturer Camera1Enumerator makes. No camera device is opened: start succeeds when the
 * camera is listed, stop and switch are reported as the capturer reports them, and no frame
 * comes from it.
 */
public class Camera1Capturer implements CameraVideoCapturer {
    private String cameraName;
    private final CameraEventsHandler eventsHandler;
    private final boolean captureToTexture;
    private CapturerObserver capturerObserver;
    private CapturerObserver captureListener;
    private boolean capturing;

    public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.captureToTexture = captureToTexture;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    /** The maker's capturer tells its capture listener, when set, instead of the observer. */
    private CapturerObserver observer() {
        return captureListener != null ? captureListener : capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // Only whether the name is listed decides success here, unlike WebRTC's Camera1Capturer,
        // which opens the camera on its camera thread and reports the start once the session is
        // up.
        capturing = Camera1Enumerator.getCameraIndex(cameraName) >= 0;
        if (capturing) {
            eventsHandler.onCameraOpening(cameraName);
        } else {
            eventsHandler.onCameraError("Unknown camera: " + cameraName);
        }
        observer().onCapturerStarted(capturing);
    }

    @Override
    public void stopCapture() {
        if (!capturing) {
            return;
        }
        capturing = false;
        observer().onCapturerStoppedInCapturerThread();
        observer().onCapturerStopped();
        eventsHandler.onCameraClosed();
    }

    /**
     * This does nothing here, while WebRTC's camera capturer restarts its session with the new
     * format.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    /**
     * This does nothing here, while WebRTC's camera capturer stops capture on dispose.
     */
    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Moves to the next listed camera, while capturing and when there is one to move to. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        final Camera1Enumerator enumerator = new Camera1Enumerator(captureToTexture);
        final String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            switchEventsHandler.onCameraSwitchError("No camera to switch to.");
        } else if (!capturing) {
            switchEventsHandler.onCameraSwitchError("Camera is not running.");
        } else {
            cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        }
    }

    /** No camera is open, so the light is not switched. */
    @Override
    public boolean turnLight(boolean on) {
        return false;
    }

    @Override
    public void manualFocus(float x, float y, int viewWidth, int viewHeight) {
    }

    @Override
    public void setExposureCompensation(int value) {
    }

    @Override
    public int getMaxExposureCompensation() {
        return 0;
    }

    @Override
    public int getMinExposureCompensation() {
        return 0;
    }

    @Override
    public void setZoom(int zoomIndex) {
    }

    @Override
    public List<Integer> getZoomRatios() {
        return new ArrayList<>();
    }

    @Override
    public void setMirror(boolean mirror) {
    }

    @Override
    public void setCaptureListener(CapturerObserver captureListener) {
        this.captureListener = captureListener;
    }
}
