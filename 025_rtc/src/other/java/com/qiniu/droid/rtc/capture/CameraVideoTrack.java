/*
 * Feeds a video track from a device camera through a Camera1-based capturer. createCapturer builds
 * it lazily, picks a camera by the requested facing and registers this track as the capturer's
 * listener. Each captured frame goes to the optional CameraTrackListener. Frames not marked for
 * callback are dispatched to the base track and then handed to the capturer's own observer. Light,
 * focus, exposure, zoom, mirror and switching all delegate to the capturer, so createCapturer must
 * run first. Zoom works in two steps: getZooms caches the available ratios as floats, and setZoom
 * maps a chosen ratio back to the capturer's index.
 */
package com.qiniu.droid.rtc.capture;

import android.content.Context;

import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.core.CameraTrackListener;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * 摄像头视频采集类，用于采集摄像头数据
 */
public class CameraVideoTrack
        extends VideoTrack
        implements VideoCapturer.CapturerObserver {
    private static final String TAG = "VideoTrackCamera";

    /**
     * Requested facing, read only while isWantedCamera picks the camera to open.
     */
    private QNRTCSetting.CAMERA_FACING_ID facing;
    /**
     * Number of devices the enumerator reported; switchCamera refuses to switch when it is below
     * two.
     */
    private int cameraCount;
    private CameraVideoCapturer capturer;
    /**
     * The capturer's own observer; non-callback frames are forwarded to it after the track has
     * dispatched them.
     */
    private VideoCapturer.CapturerObserver capturerObserver;
    /**
     * Remembered so it can be applied again when capture starts, since the capturer may not exist
     * yet when setMirror is called.
     */
    private boolean mirror = false;
    /**
     * Float ratios from the last getZooms call; setZoom looks values up here to find the
     * capturer's zoom index.
     */
    private List<Float> zoomRatios;
    private CameraTrackListener listener;

    public CameraVideoTrack(Context context,
                            PeerConnectionFactory factory,
                            EglBase.Context eglContext,
                            QNRTCSetting.CAMERA_FACING_ID facing) {
        super("VideoTrackCamera", context, factory, eglContext);
        this.facing = facing;
    }

    public void setListener(CameraTrackListener listener) {
        this.listener = listener;
    }

    @Override
    public QNSourceType getSourceType() {
        return QNSourceType.VIDEO_CAMERA;
    }

    @Override
    VideoCapturer createCapturer() {
        // The capturer is created once, but while openCapturer keeps returning null, each call
        // tries again.
        if (capturer != null) {
            return capturer;
        }

        Logging.i(TAG, "Creating capture using camera2: " + isCamera2Supported());
        // Camera2 support is only logged. Capture always goes through the Camera1 enumerator, with
        // preview callbacks turned on.
        CameraEnumerator enumerator = new Camera1Enumerator(true);
        // add frame callback enable.
        ((Camera1Enumerator) enumerator).setNeedPreviewCallback(true);
        capturer = openCapturer(enumerator);

        if (capturer != null) {
            // Registering this track routes capture start, stop and frames through the observer
            // methods below.
            capturer.setCaptureListener(this);
            capturerObserver = capturer.getCapturerObserver();
        }
        return capturer;
    }

    @Override
    public void release(BaseTrack.ReleaseStage stage) {
        // Only the ENGINE stage releases anything; other stages skip both the base release and
        // disposal of the capturer.
        if (stage == BaseTrack.ReleaseStage.ENGINE) {
            super.release(stage);

            if (capturer != null) {
                capturer.dispose();
            }
        } else {
            Logging.d(TAG, "skip dispose from " + stage.name());
        }
    }

    /**
     * These camera controls need a capturer from createCapturer. Without one they log and return
     * false, 0, null or nothing.
     */
    public boolean turnLightOn() {
        if (capturer == null) {
            Logging.e(TAG, "turnLightOn Error: video capture is null");
            return false;
        } else {
            return capturer.turnLight(true);
        }
    }

    public boolean turnLightOff() {
        if (capturer == null) {
            Logging.e(TAG, "turnLightOff Error: video capture is null");
            return false;
        } else {
            return capturer.turnLight(false);
        }
    }

    public void manualFocus(float x, float y, int viewWidth, int viewHeight) {
        if (capturer == null) {
            Logging.e(TAG, "manualFocus Error: video capture is null");
            return;
        }
        capturer.manualFocus(x, y, viewWidth, viewHeight);
    }

    public void setExposureCompensation(int value) {
        if (capturer == null) {
            Logging.w(TAG, "setExposureCompensation error: video capture is null");
            return;
        }
        capturer.setExposureCompensation(value);
    }

    public int getMaxExposureCompensation() {
        if (capturer == null) {
            Logging.w(TAG, "getMaxExposureCompensation error: video capture is null");
            return 0;
        }
        return capturer.getMaxExposureCompensation();
    }

    public int getMinExposureCompensation() {
        if (capturer == null) {
            Logging.w(TAG, "getMinExposureCompensation error: video capture is null");
            return 0;
        }
        return capturer.getMinExposureCompensation();
    }

    public void setZoom(float value) {
        if (capturer == null) {
            Logging.w(TAG, "setZoom error: video capture is null");
            return;
        }

        if (zoomRatios != null) {
            // Exchange zoom value and index.
            int zoomIndex = zoomRatios.indexOf(value);
            if (zoomIndex >= 0) {
                capturer.setZoom(zoomIndex);
            } else {
                Logging.w(TAG, "setZoom failed, invalid value.");
            }
        } else {
            Logging.w(TAG, "setZoom failed, must call getZooms first.");
        }
    }

    public List<Float> getZooms() {
        if (capturer == null) {
            Logging.w(TAG, "getZooms error: video capture is null");
            return null;
        }

        // Exchange zoom value and index.
        List<Integer> zoomRatiosInt = capturer.getZoomRatios();
        if (zoomRatiosInt != null) {
            // A new list replaces the cache on every call, and that same list is handed back to
            // the caller.
            zoomRatios = new ArrayList<>(zoomRatiosInt.size());
            for (Integer ratio : zoomRatiosInt) {
                zoomRatios.add(ratio / 100f);
            }
        } else {
            // With no ratios the cache is cleared, so setZoom fails until a later getZooms returns
            // some.
            zoomRatios = null;
        }
        Logging.i(TAG, "get zoom values: " + zoomRatios);
        return zoomRatios;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        if (capturer != null) {
            capturer.setMirror(mirror);
        }
    }

    private boolean isCamera2Supported() {
        return Camera2Enumerator.isSupported(context);
    }

    private CameraVideoCapturer openCapturer(CameraEnumerator enumerator) {
        String[] deviceNames = enumerator.getDeviceNames();
        // Stored for isWantedCamera and switchCamera, which both read it later.
        cameraCount = deviceNames.length;
        if (cameraCount == 0) {
            Logging.e(TAG, "Error: no camera!");
            return null;
        }

        // Try to find a camera with the requested facing
        Logging.d(TAG, "Looking for cameras.");
        for (String deviceName : deviceNames) {
            if (isWantedCamera(enumerator, deviceName)) {
                Logging.i(TAG, "Creating camera capturer.");
                // The first wanted device whose capturer is created is used; if none succeeds, the
                // result is null.
                CameraVideoCapturer capturer = enumerator.createCapturer(deviceName, null);
                if (capturer != null) {
                    return capturer;
                }
            }
        }
        return null;
    }

    public void switchCamera(final QNCameraSwitchResultCallback callback) {
        if (capturer == null) {
            Logging.e(TAG, "Failed to switch camera. video capture is null");
            return;
        }
        // Both early returns only log; the callback is not called.
        if (cameraCount < 2) {
            Logging.e(TAG, "Failed to switch camera. The number of camera is less than 2");
            return;
        }

        Logging.i(TAG, "Switch camera");
        capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                // The callback is optional, and each result is passed through only when one was
                // given.
                if (callback != null) {
                    callback.onCameraSwitchDone(isFrontCamera);
                }

            }

            @Override
            public void onCameraSwitchError(String s) {
                if (callback != null) {
                    callback.onCameraSwitchError(s);
                }
            }
        });
    }

    private boolean isWantedCamera(CameraEnumerator enumerator, String deviceName) {
        // A lone camera is accepted whatever its facing.
        if (cameraCount == 1) {
            return true;
        }
        if (facing == QNRTCSetting.CAMERA_FACING_ID.FRONT) {
            return enumerator.isFrontFacing(deviceName);
        } else {
            return !enumerator.isFrontFacing(deviceName);
        }
    }

    @Override
    public void onCapturerStarted(boolean success) {
        Logging.d(TAG, "onCapturerStarted()");
        // The listener hears only a successful start, but mirror is applied either way, so a value
        // set before the capturer existed takes effect.
        if (success && listener != null) {
            listener.onStarted();
        }
        setMirror(mirror);
    }

    @Override
    public void onCapturerStopped() {
        Logging.d(TAG, "onCapturerStopped()");
        if (listener != null) {
            listener.onStopped();
        }
    }

    @Override
    public void onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timeStamp) {

    }

    @Override
    public void onTextureFrameCaptured(int width, int height, int oesTextureId, float[] transformMatrix, int rotation, long timestamp) {

    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        // The listener sees every frame, including those marked for callback; only the other
        // frames reach the track and the capturer's observer.
        if (listener != null) {
            listener.onFrame(frame);
        }
        if (!frame.isForCallback()) {
            super.dispatchFrame(frame);
            // If createCapturer stored no observer, it is fetched here before the frame is
            // forwarded.
            if (capturerObserver == null) {
                capturerObserver = capturer.getCapturerObserver();
            }
            capturerObserver.onFrameCaptured(frame);
        }
    }
}
