/*
 * Drives a device camera as a video source. configure sets the facing and an observer, and the
 * base class's startCapture then calls createVideoCapturer, which builds a CameraCapturer wrapper
 * that opens a Camera1-enumerated camera on its first startCapture. Each captured frame comes back
 * through onFrameCaptured: texture frames feed the image replacer, the observer and any frame
 * listener see the frame, and only non-callback frames go on to the base class for preview and
 * native delivery. Camera lifecycle and error events are forwarded to the camera event listener,
 * which is read and replaced under one lock. Light, focus, exposure, zoom, mirror and switch
 * controls reach the camera only once a capturer exists.
 */
package com.qiniu.droid.rtc.media;

import android.content.Context;

import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.core.VideoCaptureObserver;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.NV21Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * Serves as the events handler and frame observer for its inner capturer, and as the
 * ReplaceImageObserver that receives replaced frames through onFrame.
 */
public class CameraVideoTrackSource extends RTCVideoTrackSource implements ImageReplacer.ReplaceImageObserver, CameraVideoCapturer.CameraEventsHandler {
    /**
     * Null until the first createVideoCapturer; every camera control checks it and logs instead of
     * acting while it is null.
     */
    private CameraCapturer cameraCapturer;
    private QNCameraFacing facing;
    private QNCameraEventListener cameraEventListener;
    /**
     * Kept even with no camera so onCapturerStarted can apply it again once the camera is running.
     */
    private boolean mirror = false;
    /**
     * Guards mVideoFrameListener and cameraEventListener, which are set from caller threads and
     * read from capture callbacks.
     */
    private final Object lock = new Object();
    /**
     * Told of capture start, stop and every frame; it is read without the lock.
     */
    private VideoCaptureObserver callback;
    /**
     * Float ratios from the last getZooms; setZoom looks values up here, so it stays null until
     * getZooms has run.
     */
    private List<Float> zoomValues;

    /**
     * Must be called before the first startCapture, because createVideoCapturer reads facing only
     * when it builds the wrapper.
     */
    public void configure(QNCameraFacing facing, VideoCaptureObserver callback) {
        this.facing = facing;
        this.callback = callback;
    }

    @Override
    VideoCapturer createVideoCapturer() {
        // Returns the same wrapper on every call, so the facing in effect at the first call is the
        // one kept.
        if (this.cameraCapturer != null) {
            return this.cameraCapturer;
        }
        // The source is both the events handler and the frame observer; no camera is opened until
        // startCapture.
        cameraCapturer = new CameraCapturer(this.facing, this, this);
        return cameraCapturer;
    }

    @Override
    public void replaceVideoWithImage(QNImage image) {
        // The replacer exists only after the base startCapture has created a capturer, so an image
        // set earlier is dropped.
        if (mTrackImageReplacer != null) {
            mTrackImageReplacer.setReplaceImage(image);
        }
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        synchronized (this.lock) {
            this.mVideoFrameListener = listener;
        }
    }

    @Override
    public void dispose() {
        // The base dispose stops capture and disposes the texture helper before the camera wrapper
        // itself is disposed.
        super.dispose();
        if (this.cameraCapturer != null) {
            this.cameraCapturer.dispose();
        }
    }

    /**
     * Returns false both when there is no capturer and when the camera reports failure.
     */
    public boolean turnLightOn() {
        if (this.cameraCapturer == null) {
            Logger.error("VideoTrackCamera", "turnLightOn Error: video capture is null");
            return false;
        }
        return cameraCapturer.turnLight(true);
    }

    public boolean turnLightOff() {
        if (this.cameraCapturer == null) {
            Logger.error("VideoTrackCamera", "turnLightOff Error: video capture is null");
            return false;
        }
        return cameraCapturer.turnLight(false);
    }

    public void manualFocus(float px, float py, int width, int height) {
        if (this.cameraCapturer == null) {
            Logger.error("VideoTrackCamera", "manualFocus Error: video capture is null");
            return;
        }
        cameraCapturer.manualFocus(px, py, width, height);
    }

    public void setExposureCompensation(int exposure) {
        if (this.cameraCapturer == null) {
            Logger.warn("VideoTrackCamera", "setExposureCompensation error: video capture is null");
            return;
        }
        cameraCapturer.setExposureCompensation(exposure);
    }

    /**
     * Returns 0 when there is no capturer, the same value the wrapper gives when it has no camera.
     */
    public int getMaxExposureCompensation() {
        if (this.cameraCapturer == null) {
            Logger.warn("VideoTrackCamera", "getMaxExposureCompensation error: video capture is null");
            return 0;
        }
        return cameraCapturer.getMaxExposureCompensation();
    }

    public int getMinExposureCompensation() {
        if (this.cameraCapturer == null) {
            Logger.warn("VideoTrackCamera", "getMinExposureCompensation error: video capture is null");
            return 0;
        }
        return cameraCapturer.getMinExposureCompensation();
    }

    /**
     * Zoom is chosen by position in the cached list, not by value: with getZooms giving [1.0, 1.5,
     * 2.0], setZoom(1.5f) finds index 1 and passes 1 to the camera. The value must equal a listed
     * Float exactly.
     */
    public void setZoom(float value) {
        if (this.cameraCapturer == null) {
            Logger.warn("VideoTrackCamera", "setZoom error: video capture is null");
            return;
        }
        if (zoomValues != null) {
            int index = zoomValues.indexOf(value);
            if (index >= 0) {
                cameraCapturer.setZoom(index);
            } else {
                Logger.warn("VideoTrackCamera", "setZoom failed, invalid value.");
            }
        } else {
            Logger.warn("VideoTrackCamera", "setZoom failed, must call getZooms first.");
        }
    }

    /**
     * Also refreshes the cache used by setZoom, and clears it to null when the camera reports no
     * ratios.
     */
    public List<Float> getZooms() {
        if (this.cameraCapturer == null) {
            Logger.warn("VideoTrackCamera", "getZooms error: video capture is null");
            return null;
        }
        List<Integer> values = cameraCapturer.getZoomRatios();
        if (values != null) {
            zoomValues = new ArrayList<>(values.size());
            for (int v : values) {
                // The camera reports ratios in hundredths; casting before dividing keeps the
                // fraction, so 150 becomes 1.5 rather than 1.
                zoomValues.add((float) v / 100);
            }
        } else {
            zoomValues = null;
        }
        Logger.info("VideoTrackCamera", "get zoom values: " + zoomValues);
        return zoomValues;
    }

    public void setCameraEventListener(QNCameraEventListener callback) {
        Logger.debug("VideoTrackCamera", "setCameraVideoCallback()");
        synchronized (lock) {
            this.cameraEventListener = callback;
        }
    }

    /**
     * The flag is stored even without a camera, so the setting survives until capture starts.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        if (this.cameraCapturer != null) {
            this.cameraCapturer.setMirror(mirror);
        }
    }

    /**
     * The result arrives asynchronously through the handler. No callback fires when there is no
     * capturer or fewer than two cameras.
     */
    public void switchCamera(QNCameraSwitchResultCallback callback) {
        if (this.cameraCapturer == null) {
            Logger.error("VideoTrackCamera", "Failed to switch camera. video capture is null");
            return;
        }
        Logger.info("VideoTrackCamera", "Switch camera");
        cameraCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                // A successful switch is recorded as a device-change event named Front or Back.
                QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.DeviceChanged, new PlatformEvent.EventDeviceChanged(0, isFrontCamera ? "Front" : "Back"));
                if (callback != null) {
                    callback.onCameraSwitchDone(isFrontCamera);
                }
            }

            @Override
            public void onCameraSwitchError(String s) {
                // A failed switch is reported with the same code 23001 that onCameraError uses.
                QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(23001, s));
                if (callback != null) {
                    callback.onCameraSwitchError(s);
                }
            }
        });
    }

    /**
     * Relies on mTrackImageReplacer being set; the base startCapture creates it before starting
     * the camera.
     */
    @Override
    public void onCapturerStarted(boolean success) {
        Logger.debug("VideoTrackCamera", "onCapturerStarted()");
        // From here on, replaced frames come back to this source through onFrame.
        mTrackImageReplacer.setObserver(this);
        // The observer hears only of a successful start, while the event listener is told in
        // either case.
        if (success && callback != null) {
            callback.onCaptureStarted();
        }
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onCaptureStarted();
            }
        }
        // Applies the stored mirror now that the camera is open, covering setMirror calls made
        // before start.
        setMirror(mirror);
    }

    @Override
    public void onCapturerStoppedInCapturerThread() {
        // Notifies the event listener first and the observer second, the reverse of the start
        // order.
        Logger.debug("VideoTrackCamera", "onCapturerStoppedInCapturerThread()");
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onCaptureStopped();
            }
        }
        if (callback != null) {
            callback.onCaptureStopped();
        }
    }

    @Override
    public void onCapturerStopped() {
        // Only logs; stop notifications are sent from onCapturerStoppedInCapturerThread.
        Logger.debug("VideoTrackCamera", "onCapturerStopped()");
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        // Only texture frames give the replacer its latest frame; NV21 callback frames are
        // skipped.
        if (mTrackImageReplacer != null && frame.getBuffer() instanceof VideoFrame.TextureBuffer) {
            mTrackImageReplacer.updateFrame(frame);
        }
        if (callback != null) {
            callback.onFrame(frame);
        }
        synchronized (lock) {
            if (mVideoFrameListener != null) {
                // Callback frames carry an NV21 buffer and go to the listener as YUV; all other
                // frames are cast to texture buffers.
                if (frame.isForCallback()) {
                    NV21Buffer nv21Buffer = (NV21Buffer) frame.getBuffer();
                    mVideoFrameListener.onYUVFrameAvailable(nv21Buffer.getData(), QNVideoFrameType.YUV_NV21,
                            nv21Buffer.getWidth(), nv21Buffer.getHeight(), frame.getRotation(), frame.getTimestampNs());
                } else {
                    VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) frame.getBuffer();
                    // The listener may change the matrix in place and return another texture; both
                    // are written back into the buffer, so preview and native delivery use the
                    // processed texture.
                    float[] matrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(textureBuffer.getTransformMatrix());
                    int newTextureId = mVideoFrameListener.onTextureFrameAvailable(textureBuffer.getTextureId(), QNVideoFrameType.TEXTURE_RGB,
                            textureBuffer.getWidth(), textureBuffer.getHeight(), frame.getRotation(), frame.getTimestampNs(), matrix);
                    textureBuffer.getTransformMatrix().set(RendererCommon.convertMatrixToAndroidGraphicsMatrix(matrix));
                    textureBuffer.setTextureId(newTextureId);
                }
            }
        }
        // 用于回调的frame不需要发送到Native端
        if (!frame.isForCallback()) {
            super.onFrameCaptured(frame);
        }
    }

    @Override
    public void onCameraError(String s) {
        // Reported to the platform and passed to the event listener under code 23001.
        QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(23001, s));
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onError(23001, s);
            }
        }
    }

    @Override
    public void onCameraDisconnected() {
        // A disconnected camera is reported under code 23002 with a fixed message.
        QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(23002, "camera error evicted"));
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onError(23002, "camera error evicted");
            }
        }
    }

    @Override
    public void onCameraFreezed(String s) {

    }

    @Override
    public void onCameraOpening(String s) {

    }

    /**
     * Lets the event listener pick the capture format from the supported sizes and frame-rate
     * ranges; returns null when no listener is set.
     */
    @Override
    public int[] onCameraOpened(List<Size> sizes, List<Integer> rateRanges) {
        synchronized (lock) {
            if (cameraEventListener != null) {
                return cameraEventListener.onCameraOpened(sizes, rateRanges);
            }
        }
        return null;
    }

    @Override
    public void onFirstFrameAvailable(Size size) {

    }

    @Override
    public void onCameraClosed() {

    }

    /**
     * Replaced-image frames skip the listeners and the replacer and go straight to the base
     * preview and native path.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        super.onFrameCaptured(frame);
    }

    /**
     * Wraps a CameraVideoCapturer but builds it only on startCapture; until then, or when no
     * camera matches, every control does nothing or returns false, 0 or null.
     */
    private static class CameraCapturer implements VideoCapturer {
        private CameraVideoCapturer cameraCapturer;
        private SurfaceTextureHelper textureHelper;
        private CameraVideoCapturer.CameraEventsHandler eventsHandler;
        private CapturerObserver observer;
        private QNCameraFacing facing;
        /**
         * Device count from the last enumeration; it stays 0 until the first startCapture, so
         * switchCamera refuses before then.
         */
        private int cameraCount;

        public CameraCapturer(QNCameraFacing facing, CameraVideoCapturer.CameraEventsHandler eventsHandler, CapturerObserver observer) {
            this.facing = facing;
            this.eventsHandler = eventsHandler;
            this.observer = observer;
        }

        /**
         * Builds the camera only once. If none matches, cameraCapturer stays null and the next
         * startCapture tries again. The Camera1 enumerator is used whether or not Camera2 is
         * supported; that support is only logged.
         */
        private void createCamera() {
            if (cameraCapturer == null) {
                Logger.info("VideoTrackCamera", "Creating capture is camera2 supported: " + isCamera2Supported());
                Camera1Enumerator enumerator = new Camera1Enumerator(true);
                enumerator.setNeedPreviewCallback(true);
                cameraCapturer = createCameraCapturer(enumerator);
            }
        }

        private boolean isCamera2Supported() {
            return Camera2Enumerator.isSupported(RtcCore.getContext());
        }

        /**
         * Returns the first matching device that yields a capturer, or null when there are no
         * devices or none produces one.
         */
        private CameraVideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
            final String[] deviceNames = enumerator.getDeviceNames();
            cameraCount = deviceNames.length;
            if (cameraCount == 0) {
                Logger.error("VideoTrackCamera", "Error: no camera!");
                return null;
            }
            Logger.debug("VideoTrackCamera", "Looking for cameras.");
            for (String deviceName : deviceNames) {
                if (isTargetCamera(enumerator, deviceName)) {
                    Logger.info("VideoTrackCamera", "Creating camera capturer.");
                    final CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, eventsHandler);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
            return null;
        }

        /**
         * A lone camera is accepted whatever the facing; otherwise FRONT matches front-facing
         * devices and any other facing matches the rest.
         */
        private boolean isTargetCamera(CameraEnumerator enumerator, String deviceName) {
            if (cameraCount == 1) {
                return true;
            }
            if (facing == QNCameraFacing.FRONT) {
                return enumerator.isFrontFacing(deviceName);
            } else {
                return !enumerator.isFrontFacing(deviceName);
            }
        }

        /**
         * Keeps only the texture helper; the observer passed here is not stored, because frames
         * reach the observer given to the constructor.
         */
        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, final CapturerObserver capturerObserver) {
            Logger.debug("VideoTrackCamera", "initialize() inner");
            this.textureHelper = surfaceTextureHelper;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            Logger.debug("VideoTrackCamera", "startCapture() inner");
            createCamera();
            if (cameraCapturer != null) {
                // Frames and start/stop events go to the outer observer through
                // setCaptureListener; the observer given to initialize below does nothing.
                cameraCapturer.setCaptureListener(this.observer);
                cameraCapturer.initialize(this.textureHelper, RtcCore.getContext(), new CapturerObserver() {
                    @Override
                    public void onCapturerStarted(boolean success) {

                    }

                    @Override
                    public void onCapturerStopped() {

                    }

                    @Override
                    public void onFrameCaptured(VideoFrame frame) {

                    }

                    @Override
                    public void onCapturerStoppedInCapturerThread() {

                    }
                });
                cameraCapturer.startCapture(width, height, framerate);
            }
        }

        @Override
        public void stopCapture() throws InterruptedException {
            if (this.cameraCapturer != null) {
                this.cameraCapturer.stopCapture();
            }
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
            if (this.cameraCapturer != null) {
                this.cameraCapturer.changeCaptureFormat(width, height, framerate);
            }
        }

        @Override
        public void dispose() {
            if (this.cameraCapturer != null) {
                this.cameraCapturer.dispose();
            }
        }

        @Override
        public boolean isScreencast() {
            // Reports false when there is no camera.
            return this.cameraCapturer != null && this.cameraCapturer.isScreencast();
        }

        boolean turnLight(boolean status) {
            return this.cameraCapturer != null && this.cameraCapturer.turnLight(status);
        }

        void manualFocus(float px, float py, int width, int height) {
            if (this.cameraCapturer != null) {
                this.cameraCapturer.manualFocus(px, py, width, height);
            }
        }

        void setExposureCompensation(int exposure) {
            if (this.cameraCapturer != null) {
                this.cameraCapturer.setExposureCompensation(exposure);
            }
        }

        public int getMaxExposureCompensation() {
            if (this.cameraCapturer != null) {
                return this.cameraCapturer.getMaxExposureCompensation();
            }
            return 0;
        }

        public int getMinExposureCompensation() {
            if (this.cameraCapturer != null) {
                return this.cameraCapturer.getMinExposureCompensation();
            }
            return 0;
        }

        public void setZoom(int ratio) {
            if (this.cameraCapturer != null) {
                this.cameraCapturer.setZoom(ratio);
            }
        }

        public List<Integer> getZoomRatios() {
            if (this.cameraCapturer != null) {
                return cameraCapturer.getZoomRatios();
            }
            return null;
        }

        public void setMirror(boolean mirror) {
            if (this.cameraCapturer != null) {
                this.cameraCapturer.setMirror(mirror);
            }
        }

        /**
         * Needs at least two devices, as counted when the camera was built.
         */
        public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
            if (this.cameraCount < 2) {
                Logger.error("VideoTrackCamera", "Failed to switch camera. The number of camera is less than 2");
                return;
            }
            if (this.cameraCapturer != null) {
                this.cameraCapturer.switchCamera(handler);
            }
        }
    }
}
