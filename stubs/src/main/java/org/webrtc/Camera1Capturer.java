// Stands in for WebRTC's Java API class org.webrtc.Camera1Capturer (no camera is opened here:
// it keeps what it is told and delivers no frames).
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The capturer Camera1Enumerator makes. No camera device is opened, so no frame and no
 * start/stop event comes from it.
 */
public class Camera1Capturer implements CameraVideoCapturer {
    private final String cameraName;
    private final CameraEventsHandler eventsHandler;
    private final boolean captureToTexture;
    private final boolean needPreviewCallback;
    private CapturerObserver capturerObserver;
    private CapturerObserver captureListener;
    private boolean mirror;
    private int zoom;
    private int exposureCompensation;

    public Camera1Capturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture,
                           boolean needPreviewCallback) {
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
        this.captureToTexture = captureToTexture;
        this.needPreviewCallback = needPreviewCallback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /** Without a camera there is nothing to switch to. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchError("No camera device: " + cameraName);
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
        exposureCompensation = value;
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
        zoom = zoomIndex;
    }

    @Override
    public List<Integer> getZoomRatios() {
        return new ArrayList<>();
    }

    @Override
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public void setCaptureListener(CapturerObserver captureListener) {
        this.captureListener = captureListener;
    }
}
