/*
 * Turns the device camera into a video track source driven from native code. createCapturer lazily
 * builds the nested CameraCapturer, which picks a Camera1 device by facing and routes camera and
 * capture events back to this object. Each captured frame goes through the replace-image size
 * tracking, then the effect manager, then an optional user frame listener, and then reaches the
 * parent source unless it is a callback-only frame. One lock guards both listeners and the frame
 * timing. getZooms must run before setZoom, and start and stop events set up and release the
 * beauty and effect GL state.
 */
package com.qiniu.droid.rtc.media;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Matrix;
import android.graphics.Point;
import android.opengl.GLES20;
import android.view.WindowManager;

import com.qiniu.droid.beauty.BeautyFilter;
import com.qiniu.droid.beauty.BeautySupport;
import com.qiniu.droid.beauty.JNIControl;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;
import com.qiniu.droid.rtc.Stats.FrameStats;
import com.qiniu.droid.rtc.core.EglContextHolder;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.core.VideoEffectManager;
import com.qiniu.droid.rtc.core.WaterMarkState;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.CalledByNative;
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

public class VideoTrackCamera extends RTCVideoTrackSource implements ReplaceImageRenderer.ReplaceImageObserver, CameraVideoCapturer.CameraEventsHandler {
    private QNCameraFacing cameraFacing;
    /**
     * Built once by createCapturer and reused after that; every camera control below returns early
     * or returns a default while it is still null.
     */
    private CameraCapturer capturer2;
    private QNCameraEventListener cameraEventListener;
    /**
     * Guards videoFrameListener, cameraEventListener and frameTiming, because setters and frame or
     * event callbacks can come from different threads.
     */
    private final Object lock = new Object();
    /**
     * Remembered so that onCapturerStarted can apply it again once the inner capturer exists.
     */
    private boolean mirror = false;
    /**
     * Ratios cached by getZooms; setZoom matches against this list and refuses to work while it is
     * null.
     */
    private List<Float> zoomRatios;
    private VideoEffectManager effectManager;
    /**
     * Created lazily on the first frame that meets a listener; it holds the last YUV and texture
     * callback durations in milliseconds.
     */
    private FrameStats frameTiming;

    @CalledByNative
    public VideoTrackCamera() {
        // Starts with no beauty setting; setBeauty can replace it later while the manager is still
        // held.
        this.effectManager = new VideoEffectManager(EglContextHolder.getApplicationContext());
        this.effectManager.setBeautySetting(null);
    }

    @CalledByNative
    public void init(QNCameraFacing cameraID) {
        this.cameraFacing = cameraID;
    }

    @Override
    final VideoCapturer createCapturer() {
        // Returns the same instance on repeat calls, so dispose and every control act on the
        // capturer actually in use.
        if (this.capturer2 != null) {
            return this.capturer2;
        }
        // This object is passed as both the camera events handler and the capturer observer, so
        // device events and frames both come back here.
        this.capturer2 = new CameraCapturer(this.cameraFacing, this, this);
        return this.capturer2;
    }

    @Override
    @CalledByNative
    public void replaceVideoWithImage(QNImage image) {
        // The image is ignored while the parent has no frame replacer.
        if (this.frameReplacer != null) {
            this.frameReplacer.setReplaceImage(image);
        }
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener videoFrameListener) {
        synchronized (this.lock) {
            this.videoFrameListener = videoFrameListener;
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        if (this.capturer2 != null) {
            this.capturer2.dispose();
        }

        // The manager is flagged disposed and then dropped, so later frames, setWaterMark and
        // setBeauty skip effects entirely.
        if (this.effectManager != null) {
            VideoEffectManager manager = this.effectManager;
            Logger.debug("dispose()");
            if (!manager.disposed) {
                manager.disposed = true;
            }
            this.effectManager = null;
        }
    }

    @CalledByNative
    public boolean turnLightOn() {
        if (this.capturer2 == null) {
            Logger.error("turnLightOn Error: video capture is null");
            return false;
        }
        // Returns false both when the inner camera is missing and when it rejects the torch
        // change.
        return this.capturer2.setTorch(true);
    }

    @CalledByNative
    public boolean turnLightOff() {
        if (this.capturer2 == null) {
            Logger.error("turnLightOff Error: video capture is null");
            return false;
        }
        return this.capturer2.setTorch(false);
    }

    @CalledByNative
    public void manualFocus(float x, float y, int w, int h) {
        if (this.capturer2 == null) {
            Logger.error("manualFocus Error: video capture is null");
            return;
        }
        // The inner camera exists only after startCapture found a device, so this check is
        // separate from the outer null check.
        if (this.capturer2.capturer != null) {
            this.capturer2.capturer.manualFocus(x, y, w, h);
        }
    }

    @CalledByNative
    public void setExposureCompensation(int step) {
        if (this.capturer2 == null) {
            Logger.warn("setExposureCompensation error: video capture is null");
            return;
        }
        if (this.capturer2.capturer != null) {
            this.capturer2.capturer.setExposureCompensation(step);
        }
    }

    @CalledByNative
    public int getMaxExposureCompensation() {
        if (this.capturer2 == null) {
            Logger.warn("getMaxExposureCompensation error: video capture is null");
            return 0;
        }
        // With no camera both bounds report 0, so callers see the range 0..0.
        if (this.capturer2.capturer != null) {
            return this.capturer2.capturer.getMaxExposureCompensation();
        }
        return 0;
    }

    @CalledByNative
    public int getMinExposureCompensation() {
        if (this.capturer2 == null) {
            Logger.warn("getMinExposureCompensation error: video capture is null");
            return 0;
        }
        if (this.capturer2.capturer != null) {
            return this.capturer2.capturer.getMinExposureCompensation();
        }
        return 0;
    }

    @CalledByNative
    public void setZoom(float value) {
        if (this.capturer2 == null) {
            Logger.warn("setZoom error: video capture is null");
            return;
        }
        // The value has to equal one of the floats from getZooms exactly, because indexOf uses
        // Float equality. The camera receives the list index, not the ratio. Example: raw ratios
        // [100, 150, 200] cache as [1.0, 1.5, 2.0], so setZoom(1.5f) sends index 1 and
        // setZoom(1.4f) only logs a warning.
        if (this.zoomRatios != null) {
            int index = this.zoomRatios.indexOf(value);
            if (index >= 0) {
                if (this.capturer2.capturer != null) {
                    this.capturer2.capturer.setZoom(index);
                }
            } else {
                Logger.warn("setZoom failed, invalid value.");
            }
        } else {
            Logger.warn("setZoom failed, must call getZooms first.");
        }
    }

    @CalledByNative
    public List<Float> getZooms() {
        if (this.capturer2 == null) {
            Logger.warn("getZooms error: video capture is null");
            return null;
        }

        // Clearing the cache first means a missing camera or a null ratio list leaves setZoom
        // refusing until a later getZooms succeeds.
        List<Integer> values = this.capturer2.capturer != null ? this.capturer2.capturer.getZoomRatios() : null;
        this.zoomRatios = null;
        if (values != null) {
            this.zoomRatios = new ArrayList<>(values.size());
            for (Integer val : values) {
                // Raw ratios are integer percentages, so 150 becomes 1.5f.
                this.zoomRatios.add(((float) val) / 100);
            }
        }
        Logger.info("get zoom values: " + this.zoomRatios);
        return this.zoomRatios;
    }

    @CalledByNative
    public void setCameraEventListener(QNCameraEventListener listener) {
        Logger.debug("setCameraVideoCallback()");
        synchronized (this.lock) {
            this.cameraEventListener = listener;
        }
    }

    @CalledByNative
    public void setMirror(boolean mirror) {
        // Stored even when no capturer exists yet; onCapturerStarted applies it later.
        this.mirror = mirror;
        if (this.capturer2 != null) {
            if (this.capturer2.capturer != null) {
                this.capturer2.capturer.setMirror(mirror);
            }
        }
    }

    @CalledByNative
    public void switchCamera(QNCameraSwitchResultCallback callback) {
        if (this.capturer2 == null) {
            Logger.error("Failed to switch camera. video capture is null");
            return;
        }
        Logger.info("Switch camera");
        // The handler records a device-changed platform event labelled Front or Back and then
        // forwards the result; a switch failure is reported with code 23001, the same code as a
        // camera error.
        CameraVideoCapturer.CameraSwitchHandler switchHandler = new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public final void onCameraSwitchDone(boolean isFrontCamera) {
                if (isFrontCamera) {
                    QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.DeviceChanged, new PlatformEvent.EventDeviceChanged(0, "Front"));
                } else {
                    QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.DeviceChanged, new PlatformEvent.EventDeviceChanged(0, "Back"));
                }
                if (callback != null) {
                    callback.onSwitched(isFrontCamera);
                }
            }

            @Override
            public final void onCameraSwitchError(String s) {
                QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(23001, s));
                if (callback != null) {
                    callback.onError(s);
                }
            }
        };
        // deviceCount is filled only when startCapture enumerates devices, so before the first
        // start it is 0 and switching is refused. On these early returns the callback is never
        // invoked.
        if (this.capturer2.deviceCount < 2) {
            Logger.error("Failed to switch camera. The number of camera is less than 2");
            return;
        }
        if (this.capturer2.capturer != null) {
            this.capturer2.capturer.switchCamera(switchHandler);
        }
    }

    @CalledByNative
    public void setWaterMark(QNVideoWaterMark watermark) {
        if (effectManager != null) {
            // The watermark is stored with a changed flag for the effect manager to pick up;
            // nothing happens after dispose.
            WaterMarkState waterMarkState = effectManager.waterMarkState;
            waterMarkState.waterMark = watermark;
            waterMarkState.changed = true;
        }
    }

    @CalledByNative
    public void setBeauty(QNBeautySetting beautySetting) {
        if (effectManager != null) {
            effectManager.setBeautySetting(beautySetting);
        }
    }

    @Override
    public void onCapturerStarted(boolean success) {
        Logger.debug("onCapturerStarted()");
        // Registered on every start so that a ready replacement image can stop the camera through
        // onImageReady.
        this.frameReplacer.setReplaceImageObserver(this);
        if (success && this.effectManager != null) {
            VideoEffectManager manager = this.effectManager;
            if (!BeautySupport.isAvailable) {
                Logger.error("Beauty is not available");
            }
            // A new filter is created on each successful start while beauty support is available;
            // otherwise an existing filter from an earlier start, if any, is reused.
            if (BeautySupport.isAvailable) {
                Logger.info("using the built-in fb");
                manager.beautyFilter = new BeautyFilter();
            }
            if (manager.beautyFilter != null) {
                manager.beautyFilter.reset();
                BeautyFilter beautyFilter = manager.beautyFilter;
                Context applicationContext = manager.context.getApplicationContext();
                // The major GLES version is the upper 16 bits of reqGlEsVersion, and 0 is treated
                // as version 1. Example: 0x30002 masks to 0x30000 and shifts to 3.
                ConfigurationInfo configurationInfo = ((ActivityManager) manager.context.getSystemService("activity"))
                        .getDeviceConfigurationInfo();
                // Major OpenGL ES version sits in the upper 16 bits
                int glesVersion = configurationInfo.reqGlEsVersion != 0
                        ? (configurationInfo.reqGlEsVersion & ~0xffff) >> 16 : 1;
                beautyFilter.started = true;
                // Native GL setup runs only while the filter has no GL handle (-1); version 3
                // selects GLES 3 and any other version falls back to GLES 2.
                if (beautyFilter.glHandle == -1) {
                    if (glesVersion == 3) {
                        JNIControl.setGLES(3);
                    } else {
                        JNIControl.setGLES(2);
                    }
                    JNIControl.onSurfaceCreated(applicationContext, 0);
                }
                Point point = new Point();
                ((WindowManager) manager.context.getSystemService("window")).getDefaultDisplay().getSize(point);
                // A square display counts as portrait because the test is width <= height.
                JNIControl.setIsPortraitDisplay(point.x <= point.y);
                // Reads and discards one pending GL error flag left by the setup above.
                GLES20.glGetError();
            }
        }
        synchronized (this.lock) {
            if (this.cameraEventListener != null) {
                this.cameraEventListener.onCaptureStarted();
            }
        }
        // Applies the stored mirror flag now that the inner camera may have been created.
        setMirror(this.mirror);
    }

    @Override
    public void onCapturerStoppedInCapturerThread() {
        Logger.debug("onCapturerStoppedInCapturerThread()");
        // The listener is told first, then the beauty filter, drawer, watermark texture and
        // bitmap, and the three frame buffers are released.
        synchronized (this.lock) {
            if (this.cameraEventListener != null) {
                this.cameraEventListener.onCaptureStopped();
            }
        }
        if (this.effectManager != null) {
            VideoEffectManager manager = this.effectManager;
            if (manager.beautyFilter != null) {
                manager.beautyFilter.reset();
                GLES20.glGetError();
            }
            manager.drawer.release();
            WaterMarkState waterMarkState = manager.waterMarkState;
            if (waterMarkState.drawer != null) {
                waterMarkState.drawer.release();
                waterMarkState.drawer = null;
            }
            // Only a positive id is treated as an allocated texture; resetting it to 0 stops a
            // second stop event from deleting it again.
            if (waterMarkState.textureId > 0) {
                GLES20.glDeleteTextures(1, new int[]{waterMarkState.textureId}, 0);
                waterMarkState.textureId = 0;
            }
            if (waterMarkState.bitmap != null && !waterMarkState.bitmap.isRecycled()) {
                waterMarkState.bitmap.recycle();
                waterMarkState.bitmap = null;
            }
            Logger.debug("release()");
            manager.outputBuffer.release();
            manager.effectBuffer.release();
            manager.inputBuffer.release();
            // The recorded frame size is cleared together with the released buffers.
            manager.frameWidth = 0;
            manager.frameHeight = 0;
        }
    }

    @Override
    public void onCapturerStopped() {
        Logger.debug("onCapturerStopped()");
    }

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        // Only texture frames update the replace-image info. sizeChanged is set when the rotated
        // size differs from the last one, for example 720x1280 after 1280x720, and is never
        // cleared here.
        if (this.frameReplacer != null && videoFrame.getBuffer() instanceof VideoFrame.TextureBuffer) {
            this.frameReplacer.frameInfo.timestampNs = videoFrame.getTimestampNs();
            if (this.frameReplacer.frameInfo.width != videoFrame.getRotatedWidth()
                    || this.frameReplacer.frameInfo.height != videoFrame.getRotatedHeight()) {
                this.frameReplacer.frameInfo.sizeChanged = true;
            }
            this.frameReplacer.frameInfo.width = videoFrame.getRotatedWidth();
            this.frameReplacer.frameInfo.height = videoFrame.getRotatedHeight();
        }
        // Effects run before the user listener, so the listener sees frames with beauty and
        // watermark already applied.
        if (this.effectManager != null) {
            this.effectManager.onFrame(videoFrame);
        }
        synchronized (this.lock) {
            if (this.videoFrameListener != null) {
                if (frameTiming == null) {
                    frameTiming = new FrameStats();
                }
                // Callback-only frames are cast to NV21Buffer and delivered as YUV; all other
                // frames are cast to a texture buffer.
                if (videoFrame.isForCallback()) {
                    NV21Buffer outNV21Buffer = (NV21Buffer) videoFrame.getBuffer();
                    long timeConvertStart = System.currentTimeMillis();
                    this.videoFrameListener.onYUVFrameAvailable(outNV21Buffer.getData(), QNVideoFrameType.YUV_NV21, outNV21Buffer.getWidth(), outNV21Buffer.getHeight(), videoFrame.getRotation(), videoFrame.getTimestampNs());
                    frameTiming.yuvTime = System.currentTimeMillis() - timeConvertStart;
                } else {
                    VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) videoFrame.getBuffer();
                    Matrix matrix = buffer.getTransformMatrix();
                    // The transform is passed as a float array, and the listener may change it in
                    // place.
                    float[] qnMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(matrix);

                    long timeConvertStart = System.currentTimeMillis();
                    int texture = this.videoFrameListener.onTextureFrameAvailable(buffer.getTextureId(), QNVideoFrameType.TEXTURE_RGB, buffer.getWidth(), buffer.getHeight(), videoFrame.getRotation(), videoFrame.getTimestampNs(), qnMatrix);
                    frameTiming.textureTime = System.currentTimeMillis() - timeConvertStart;

                    // Writing the matrix back and swapping in the returned texture id means the
                    // rest of the pipeline uses the listener's output texture.
                    buffer.getTransformMatrix().set(RendererCommon.convertMatrixToAndroidGraphicsMatrix(qnMatrix));
                    buffer.setTextureId(texture);
                }
                // After each report both times are reset to MAX_VALUE, so the next report waits
                // until a YUV frame and a texture frame have each been timed. Example: 3 ms for
                // YUV and 5 ms for texture record a processing time of 8.
                if (frameTiming.yuvTime != Long.MAX_VALUE && frameTiming.textureTime != Long.MAX_VALUE) {
                    QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.VideoProcessingTime, frameTiming.yuvTime + frameTiming.textureTime);
                    frameTiming.yuvTime = Long.MAX_VALUE;
                    frameTiming.textureTime = Long.MAX_VALUE;
                }
            }
        }

        // Callback-only frames exist just for the listener and are not forwarded as track video.
        if (!videoFrame.isForCallback()) {
            super.onFrameCaptured(videoFrame);
        }
    }

    @Override
    public void onCameraError(String s) {
        // Camera errors go to native as 23001 and then to the listener with the same code.
        QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(23001, s));
        synchronized (this.lock) {
            if (this.cameraEventListener != null) {
                this.cameraEventListener.onError(23001, s);
            }
        }
    }

    @Override
    public void onCameraDisconnected() {
        // A disconnect is reported as 23002, both to native and to the listener.
        QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(23002, "camera error evicted"));
        synchronized (this.lock) {
            if (this.cameraEventListener != null) {
                this.cameraEventListener.onError(23002, "camera error evicted");
            }
        }
    }

    @Override
    public void onCameraFreezed(String s) {
    }

    @Override
    public void onCameraOpening(String s) {
    }

    @Override
    public int[] onCameraOpened(List<Size> sizes, List<Integer> fps) {
        // Lets the listener choose from the offered sizes and frame rates; with no listener the
        // result is null.
        synchronized (this.lock) {
            if (this.cameraEventListener != null) {
                return this.cameraEventListener.onCameraOpened(sizes, fps);
            }
            return null;
        }
    }

    @Override
    public void onFirstFrameAvailable(Size size) {
    }

    @Override
    public void onCameraClosed() {
    }

    /**
     * Once a replacement image is ready the camera capture is stopped, and the image frames then
     * arrive through onFrame.
     */
    @Override
    public final void onImageReady() {
        this.stopCapture();
    }

    @Override
    public final void onFrame(VideoFrame videoFrame) {
        // Replacement frames go straight to the parent, skipping effects and the user listener.
        super.onFrameCaptured(videoFrame);
    }

    @Override
    public final void onError(String s) {
        synchronized (this.lock) {
            if (this.cameraEventListener != null) {
                // Failures in the replacement image path are reported as 25004.
                this.cameraEventListener.onPushImageError(25004, s);
            }
        }
    }

    /**
     * Adapts a lazily created CameraVideoCapturer to the VideoCapturer interface; every call is a
     * no-op or returns false until startCapture has found a device.
     */
    static final class CameraCapturer implements VideoCapturer {
        private QNCameraFacing cameraFacing;
        private CameraVideoCapturer.CameraEventsHandler eventsHandler;
        private CapturerObserver observer;
        private SurfaceTextureHelper textureHelper;
        /**
         * Number of devices from the last enumeration; VideoTrackCamera.switchCamera needs at
         * least 2.
         */
        int deviceCount;
        CameraVideoCapturer capturer;

        public CameraCapturer(QNCameraFacing cameraFacing, CameraVideoCapturer.CameraEventsHandler handler, CapturerObserver observer) {
            this.cameraFacing = cameraFacing;
            this.eventsHandler = handler;
            this.observer = observer;
        }

        /**
         * With one device it is used whatever its facing. Otherwise FRONT takes front-facing
         * devices and any other facing takes non-front ones, and the first one whose capturer is
         * created wins; the result is null if none works. Example: two devices and BACK requested
         * picks the first non-front device.
         */
        private CameraVideoCapturer selectCapturer(CameraEnumerator enumerator) {
            String[] deviceNames = enumerator.getDeviceNames();
            this.deviceCount = deviceNames.length;
            if (this.deviceCount == 0) {
                Logger.error("Error: no camera!");
                return null;
            }

            Logger.debug("Looking for cameras.");
            for (String deviceName : deviceNames) {
                boolean needTry = false;
                if (this.deviceCount == 1) {
                    needTry = true;
                } else if (this.cameraFacing == QNCameraFacing.FRONT) {
                    if (enumerator.isFrontFacing(deviceName)) {
                        needTry = true;
                    }
                } else {
                    if (!enumerator.isFrontFacing(deviceName)) {
                        needTry = true;
                    }
                }
                if (needTry) {
                    Logger.info("Creating camera capturer.");
                    CameraVideoCapturer capturer = enumerator.createCapturer(deviceName, this.eventsHandler);
                    if (capturer != null) {
                        return capturer;
                    }
                }
            }
            return null;
        }

        @Override
        public final void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            Logger.debug("initialize() inner");
            this.textureHelper = helper;
        }

        @Override
        public final void startCapture(int width, int height, int framerate) {
            Logger.debug("startCapture() inner");
            if (this.capturer == null) {
                // Camera2 support is only logged; a Camera1 enumerator with preview callbacks
                // enabled is always used.
                boolean isSupported = Camera2Enumerator.isSupported(EglContextHolder.getApplicationContext());
                Logger.info("Creating capture is camera2 supported: " + isSupported);
                Camera1Enumerator enumerator = new Camera1Enumerator(true);
                enumerator.setNeedPreviewCallback(true);
                this.capturer = selectCapturer(enumerator);
            }
            if (this.capturer != null) {
                // Frames and start or stop events go to the real observer through
                // setCaptureListener, so initialize receives a no-op observer.
                this.capturer.setCaptureListener(this.observer);
                this.capturer.initialize(this.textureHelper, EglContextHolder.getApplicationContext(), new CapturerObserver() {

                    @Override
                    public final void onCapturerStarted(boolean success) {
                    }

                    @Override
                    public final void onCapturerStoppedInCapturerThread() {
                    }

                    @Override
                    public final void onCapturerStopped() {
                    }

                    @Override
                    public final void onFrameCaptured(VideoFrame videoFrame) {
                    }
                });
                // If no device was found nothing starts and no error is raised.
                this.capturer.startCapture(width, height, framerate);
            }
        }

        @Override
        public final void stopCapture() throws InterruptedException {
            if (this.capturer != null) {
                this.capturer.stopCapture();
            }
        }

        @Override
        public final void changeCaptureFormat(int width, int height, int framerate) {
            if (this.capturer != null) {
                this.capturer.changeCaptureFormat(width, height, framerate);
            }
        }

        @Override
        public final void dispose() {
            if (this.capturer != null) {
                this.capturer.dispose();
            }
        }

        @Override
        public final boolean isScreencast() {
            if (this.capturer != null && this.capturer.isScreencast()) {
                return true;
            }
            return false;
        }

        final boolean setTorch(boolean on) {
            if (this.capturer != null && this.capturer.turnLight(on)) {
                return true;
            }
            return false;
        }

    }
}
