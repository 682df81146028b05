// Stands in for WebRTC's Java API class org.webrtc.Camera1Enumerator, with the maker's
// setNeedPreviewCallback.
package org.webrtc;

import android.hardware.Camera;

/**
 * Cameras as android.hardware.Camera reports them, named "Camera N, Facing front|back,
 * Orientation D".
 */
@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {
    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    /** The maker's addition: also deliver NV21 preview frames (for frame callbacks). */
    public void setNeedPreviewCallback(boolean needPreviewCallback) {
    }

    @Override
    public String[] getDeviceNames() {
        final int count = Camera.getNumberOfCameras();
        final String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = getDeviceName(i);
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        final Camera.CameraInfo info = getCameraInfo(getCameraIndex(deviceName));
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, eventsHandler, captureToTexture);
    }

    private static Camera.CameraInfo getCameraInfo(int index) {
        if (index < 0) {
            return null;
        }
        final Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(index, info);
        } catch (Exception e) {
            Logging.e("Camera1Enumerator", "getCameraInfo failed on index " + index, e);
            return null;
        }
        return info;
    }

    static int getCameraIndex(String deviceName) {
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            if (deviceName.equals(getDeviceName(i))) {
                return i;
            }
        }
        // An unlisted name gives -1 here, unlike WebRTC's Camera1Enumerator, which throws
        // IllegalArgumentException.
        return -1;
    }

    static String getDeviceName(int index) {
        final Camera.CameraInfo info = getCameraInfo(index);
        if (info == null) {
            return null;
        }
        final String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }
}
