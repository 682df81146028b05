/*
 * Camera-backed video source: CameraCapturer drives a WebRTC Camera1 capturer and routes camera
 * events and frames back to this class, which is both events handler and capture observer. Each
 * frame updates the image replacer's frame info, then goes through the optional videoProcessor. It
 * is then offered to the user's frame listener as NV21 data or as a texture the listener may swap.
 * Non-callback frames continue to the WebRTC source. Capture start sets up beauty and GL state,
 * capture stop on the capturer thread releases the processor's GL objects and buffers, and lock
 * guards the user listeners.
 */
package com.qiniu.droid.rtc.media;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Point;
import android.opengl.GLES20;
import android.view.WindowManager;

import com.qiniu.droid.beauty.BeautyLibrary;
import com.qiniu.droid.beauty.BeautyProcessor;
import com.qiniu.droid.beauty.JNIControl;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;
import com.qiniu.droid.rtc.RtcCommon.RtcLogger;
import com.qiniu.droid.rtc.core.AppContextHolder;
import com.qiniu.droid.rtc.core.BuiltinYUVToRGBALoader;
import com.qiniu.droid.rtc.core.ImageTextureDrawer;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.qos.PlatformEvent;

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

public final class CameraVideoTrackSource extends RTCVideoTrackSource implements TrackImageReplacer.FrameObserver, CameraVideoCapturer.CameraEventsHandler {

    /**
     * Guards mVideoFrameListener and cameraEventListener, which callers may replace while
     * capturer-thread callbacks read them.
     */
    public final Object lock = new Object();
    public QNCameraFacing facing;
    public CameraCapturer capturer;
    public List<Float> cameraParams;
    public QNCameraEventListener cameraEventListener;
    public BuiltinYUVToRGBALoader videoProcessor;
    /**
     * Kept so it can be reapplied once capture starts, since the inner camera capturer may not
     * exist when setMirror is first called.
     */
    private boolean mirrorEnabled = false;

    @Override
    VideoCapturer createVideoCapturer() {
        if (capturer != null) {
            return capturer;
        }

        capturer = new CameraCapturer(facing, this, this);
        return capturer;
    }

    @Override
    public void replaceVideoWithImage(QNImage image) {
        if (mTrackImageReplacer != null) {
            mTrackImageReplacer.replaceImage(image);
        }
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        synchronized (lock) {
            mVideoFrameListener = listener;
        }
    }

    @Override
    public void dispose() {
        super.dispose();

        if (capturer != null) {
            capturer.dispose();
        }
    }

    /**
     * Stores the flag even when there is no camera capturer yet; onCapturerStarted calls this
     * again, so the value reaches the camera once it is open.
     */
    public void setMirror(boolean mirror) {
        mirrorEnabled = mirror;

        if (capturer != null) {
            if (capturer.cameraVideoCapturer != null) {
                capturer.cameraVideoCapturer.setMirror(mirror);
            }
        }
    }

    @Override
    public void onCapturerStarted(boolean started) {
        RtcLogger.debug("onCapturerStarted()");
        // Attaches this source to the image replacer, which can then hand frames back through
        // forwardFrame.
        mTrackImageReplacer.attachSource(this);

        // Beauty setup runs only on a successful start with a processor present. When the beauty
        // library is available, a fresh BeautyProcessor replaces any previous one. It is released
        // once before its GL setup runs.
        if (started && videoProcessor != null) {
            BuiltinYUVToRGBALoader processor = videoProcessor;
            if (!BeautyLibrary.available) {
                RtcLogger.warn("Beauty is not available");
            }
            if (BeautyLibrary.available) {
                RtcLogger.info("using the built-in fb");
                processor.beauty = new BeautyProcessor();
            }
            if (processor.beauty != null) {
                processor.beauty.release();
                BeautyProcessor beauty = processor.beauty;
                Context applicationContext = processor.context.getApplicationContext();
                // Major OpenGL ES version is kept in the upper 16 bits
                ConfigurationInfo configurationInfo = ((ActivityManager) processor.context
                        .getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
                // reqGlEsVersion keeps the major version in the upper 16 bits: 0x00030000 gives 3,
                // 0x00020000 gives 2, and 0 is treated as 1. Any major version other than 3
                // selects GLES 2 below.
                int glEsVersion = configurationInfo.reqGlEsVersion != 0
                        ? (configurationInfo.reqGlEsVersion & 0xffff0000) >> 16 : 1;
                beauty.initialized = true;
                // The GL version is set and onSurfaceCreated is called only while surfaceHandle is
                // still -1.
                if (beauty.surfaceHandle == -1) {
                    if (glEsVersion == 3) {
                        JNIControl.setGLES(3);
                    } else {
                        JNIControl.setGLES(2);
                    }
                    JNIControl.onSurfaceCreated(applicationContext, 0);
                }
                Point point = new Point();
                ((WindowManager) processor.context.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getSize(point);
                // The display counts as portrait when width <= height, so a square display is
                // portrait; for example, 1080x2340 gives true.
                JNIControl.setIsPortraitDisplay(point.x <= point.y);
                // glGetError reads and clears the pending GL error flag, so errors from the setup
                // above are not reported by later GL calls.
                GLES20.glGetError();
            }
        }

        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onCaptureStarted();
            }
        }

        // Reapplies the stored mirror flag now that the camera capturer exists.
        setMirror(mirrorEnabled);
    }

    @Override
    public void onCapturerStoppedInCapturerThread() {
        RtcLogger.debug("onCapturerStoppedInCapturerThread()");

        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onCaptureStopped();
            }
        }

        if (videoProcessor != null) {
            BuiltinYUVToRGBALoader processor = videoProcessor;
            if (processor.beauty != null) {
                processor.beauty.release();
                GLES20.glGetError();
            }
            processor.textureDrawer.release();
            ImageTextureDrawer imageDrawer = processor.imageDrawer;
            if (imageDrawer.drawer != null) {
                imageDrawer.drawer.release();
                imageDrawer.drawer = null;
            }
            // A texture id of 0 means none is allocated; resetting it after deletion stops a later
            // call from deleting it again.
            if (imageDrawer.textureId > 0) {
                GLES20.glDeleteTextures(1, new int[]{imageDrawer.textureId}, 0);
                imageDrawer.textureId = 0;
            }
            if (imageDrawer.bitmap != null && !imageDrawer.bitmap.isRecycled()) {
                imageDrawer.bitmap.recycle();
                imageDrawer.bitmap = null;
            }
            RtcLogger.debug("release()");
            processor.beautyFrameBuffer.release();
            processor.outputFrameBuffer.release();
            processor.inputFrameBuffer.release();
            processor.frameWidth = 0;
            processor.frameHeight = 0;
        }
    }

    @Override
    public void onCapturerStopped() {
        RtcLogger.debug("onCapturerStopped()");
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {

        // Only texture frames update the replacer's frame info, with the latest timestamp and
        // rotated size. sizeChanged is set when either dimension differs from the previous frame,
        // for example 720x1280 followed by 1280x720. It is never cleared here.
        if (mTrackImageReplacer != null && frame.getBuffer() instanceof VideoFrame.TextureBuffer) {
            TrackImageReplacer replacer = mTrackImageReplacer;
            replacer.frameInfo.timestampNs = frame.getTimestampNs();
            if (replacer.frameInfo.width != frame.getRotatedWidth()
                    || replacer.frameInfo.height != frame.getRotatedHeight()) {
                replacer.frameInfo.sizeChanged = true;
            }
            replacer.frameInfo.width = frame.getRotatedWidth();
            replacer.frameInfo.height = frame.getRotatedHeight();
        }

        // The processor runs on the frame before the user listener sees it.
        if (videoProcessor != null) {
            videoProcessor.onFrame(frame);
        }

        synchronized (lock) {
            if (mVideoFrameListener != null) {
                // Callback frames carry an NV21 buffer meant only for the listener; every other
                // frame is handled as a texture buffer.
                if (frame.isForCallback()) {
                    final NV21Buffer buffer = (NV21Buffer) frame.getBuffer();
                    mVideoFrameListener.onYUVFrameAvailable(buffer.getData(), QNVideoFrameType.YUV_NV21,
                            buffer.getWidth(), buffer.getHeight(), frame.getRotation(), frame.getTimestampNs());
                } else {
                    final VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();
                    float[] matrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(buffer.getTransformMatrix());

                    // The transform is passed as a 4x4 float array that the listener may edit in
                    // place. Both it and the returned texture id are written back into the buffer,
                    // so the frame sent on carries the listener's output.
                    int newTextureId = mVideoFrameListener.onTextureFrameAvailable(buffer.getTextureId(),
                            QNVideoFrameType.TEXTURE_RGB, buffer.getWidth(), buffer.getHeight(),
                            frame.getRotation(), frame.getTimestampNs(), matrix);

                    buffer.getTransformMatrix().set(RendererCommon.convertMatrixToAndroidGraphicsMatrix(matrix));
                    buffer.setTextureId(newTextureId);
                }
            }
        }

        // Callback-only frames end here, and only the other frames reach the WebRTC source.
        if (!frame.isForCallback()) {
            // Pass processed frame to webrtc engine
            super.onFrameCaptured(frame);
        }
    }

    @Override
    public void forwardFrame(VideoFrame frame) {
        super.onFrameCaptured(frame);
    }

    @Override
    public void onFirstFrameAvailable(Size size) {
    }

    @Override
    public void onCameraError(String reason) {
        // Camera errors go to the native layer and to the listener with the same code, 23001;
        // disconnects below use 23002.
        QNRTCNative.reportSdkError(new PlatformEvent.EventSDKError(23001, reason));
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onError(23001, reason);
            }
        }
    }

    @Override
    public void onCameraDisconnected() {
        String reason = "camera error evicted";
        QNRTCNative.reportSdkError(new PlatformEvent.EventSDKError(23002, reason));
        synchronized (lock) {
            if (cameraEventListener != null) {
                cameraEventListener.onError(23002, reason);
            }
        }
    }

    @Override
    public void onCameraFreezed(String reason) {
    }

    @Override
    public void onCameraOpening(String s) {
    }

    @Override
    public void onCameraClosed() {
    }

    @Override
    public int[] onCameraOpened(List<Size> sizes, List<Integer> fpsRanges) {
        synchronized (lock) {
            if (cameraEventListener != null) {
                return cameraEventListener.onCameraOpened(sizes, fpsRanges);
            }
        }

        return null;
    }


    /**
     * VideoCapturer that creates its Camera1-based camera capturer on the first startCapture and
     * forwards captured frames to the observer given at construction.
     */
    public static final class CameraCapturer implements VideoCapturer {
        private QNCameraFacing facing;
        public CameraVideoCapturer cameraVideoCapturer;
        public int deviceCount;

        private SurfaceTextureHelper surfaceTextureHelper;

        private CameraVideoCapturer.CameraEventsHandler eventsHandler;

        private CapturerObserver capturerObserver;

        public CameraCapturer(QNCameraFacing facing, CameraVideoCapturer.CameraEventsHandler eventsHandler, CapturerObserver capturerObserver) {
            this.facing = facing;
            this.eventsHandler = eventsHandler;
            this.capturerObserver = capturerObserver;
        }

        /**
         * Picks the first camera whose facing matches, or the only camera when there is just one.
         * For example, FRONT on a device with a single back camera still opens it. deviceCount is
         * recorded, and null is returned when there are no cameras or no match yields a capturer.
         */
        private CameraVideoCapturer createCapturer(CameraEnumerator enumerator) {
            final String[] deviceNames = enumerator.getDeviceNames();

            deviceCount = deviceNames.length;
            if (deviceCount == 0) {
                RtcLogger.warn("Error: no camera!");
                return null;
            }

            RtcLogger.debug("Looking for cameras.");
            for (String deviceName : deviceNames) {
                if (deviceCount == 1 || (facing == QNCameraFacing.FRONT ? enumerator.isFrontFacing(deviceName) : !enumerator.isFrontFacing(deviceName))) {
                    RtcLogger.info("Creating camera capturer.");
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, eventsHandler);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }

            return null;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                               CapturerObserver capturerObserver) {
            RtcLogger.debug("initialize() inner");
            // Only the SurfaceTextureHelper is kept; frames go to the observer given at
            // construction.
            this.surfaceTextureHelper = surfaceTextureHelper;
        }

        @Override
        public void startCapture(int width, int height, int frameRate) {
            RtcLogger.debug("startCapture() inner");
            // The camera capturer is created once, on the first start, using Camera1 with preview
            // callbacks enabled; Camera2 support is only logged, and later starts reuse the same
            // capturer.
            if (cameraVideoCapturer == null) {
                RtcLogger.info("Creating capture is camera2 supported: " + Camera2Enumerator.isSupported(AppContextHolder.getContext()));

                Camera1Enumerator enumerator = new Camera1Enumerator(true);
                enumerator.setNeedPreviewCallback(true);

                cameraVideoCapturer = createCapturer(enumerator);
            }

            if (cameraVideoCapturer != null) {
                // Frames reach the outer source through setCaptureListener, while the observer
                // given to initialize below has empty methods.
                cameraVideoCapturer.setCaptureListener(capturerObserver);
                cameraVideoCapturer.initialize(surfaceTextureHelper, AppContextHolder.getContext(), new CapturerObserver() {
                    @Override
                    public void onCapturerStarted(boolean success) {

                    }

                    @Override
                    public void onCapturerStoppedInCapturerThread() {

                    }

                    @Override
                    public void onCapturerStopped() {

                    }

                    @Override
                    public void onFrameCaptured(VideoFrame videoFrame) {

                    }
                });
                cameraVideoCapturer.startCapture(width, height, frameRate);
            }
        }

        @Override
        public void stopCapture() throws InterruptedException {
            if (cameraVideoCapturer != null) {
                cameraVideoCapturer.stopCapture();
            }
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
            if (cameraVideoCapturer != null) {
                cameraVideoCapturer.changeCaptureFormat(width, height, framerate);
            }
        }

        @Override
        public void dispose() {
            if (cameraVideoCapturer != null) {
                cameraVideoCapturer.dispose();
            }
        }

        @Override
        public boolean isScreencast() {
            // False until a camera capturer exists.
            return cameraVideoCapturer != null && cameraVideoCapturer.isScreencast();
        }

        /**
         * Returns false without any change when no camera capturer exists yet.
         */
        public boolean setTorchEnabled(boolean enable) {
            if (cameraVideoCapturer != null) {
                return cameraVideoCapturer.turnLight(enable);
            }

            return false;
        }
    }
}
