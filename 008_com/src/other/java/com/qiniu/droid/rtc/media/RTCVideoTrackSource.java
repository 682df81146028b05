/*
 * Base for a video source that owns a WebRTC capturer and forwards its frames to a native
 * observer. Native code sets the observer pointer and calls startCapture, stopCapture and dispose.
 * The first startCapture builds the capturer from the subclass, a capture thread from
 * SurfaceTextureHelper and a ReplaceImageRenderer bound to that thread. Each captured frame goes
 * to native twice: once unchanged for rendering, and once after cropping and scaling by parameters
 * that native chooses, unless native asks for a drop.
 */
package com.qiniu.droid.rtc.media;

import android.opengl.GLES20;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.core.EglContextHolder;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.renderer.video.VideoFrameDispatcher;
import com.qiniu.droid.rtc.utils.Logger;

import org.webrtc.CalledByNative;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;

public abstract class RTCVideoTrackSource implements CapturerObserver {

    /**
     * Native pointer set through setNativeFrameObserver; while it is 0, onFrameCaptured forwards
     * nothing.
     */
    private long nativeObserver;
    private boolean capturing = false;
    private VideoCapturer capturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private final VideoFrameDispatcher frameDispatcher;
    protected ReplaceImageRenderer frameReplacer;
    protected QNVideoFrameListener videoFrameListener;

    RTCVideoTrackSource() {
        frameDispatcher = new VideoFrameDispatcher();
    }

    @CalledByNative
    public void setNativeFrameObserver(long observer) {
        nativeObserver = observer;
    }

    @CalledByNative
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        frameDispatcher.setFrameListener(listener);
    }

    abstract VideoCapturer createCapturer();

    public abstract void replaceVideoWithImage(QNImage image);

    @CalledByNative
    public void startCapture(int width, int height, int fps) {
        Logger.v("startCapture");
        if (capturing) {
            Logger.v("capturer has already started.");
            return;
        }

        // The capturer and its thread are built once and reused after stop; if createCapturer
        // returns null, nothing is built and a later call tries again.
        if (capturer == null) {
            capturer = createCapturer();
            if (capturer != null) {
                // create capture thread
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", EglContextHolder.getSharedContext());
                capturer.initialize(surfaceTextureHelper, EglContextHolder.getConfigAttributes(), this);
                // The renderer shares the capture thread's handler, so replacement frames are
                // produced on the thread that owns the GL context.
                frameReplacer = new ReplaceImageRenderer(surfaceTextureHelper.getHandler());
            }
        }

        if (capturer == null) {
            Logger.e("Failed to create capture");
            return;
        }

        Logger.i("startCapture [" + width + "x" + height + "@" + fps + "]");
        capturer.startCapture(width, height, fps);
        // The interval is whole milliseconds turned into nanoseconds; at 30 fps, 1000/30 gives 33,
        // so frames come every 33,000,000 ns. With fps 0 or less, the old interval stays.
        if (fps > 0) {
            frameReplacer.frameIntervalNs = 1000000 * (1000 / fps);
        }
        capturing = true;
    }

    @CalledByNative
    public void stopCapture() {
        Logger.v("stopCapture");
        if (!capturing) {
            Logger.v("video capturer hasn't started.");
            return;
        }
        if (capturer == null) {
            Logger.w("video capturer null.");
            return;
        }

        // When the capturer throws, capturing stays true, so a later stopCapture tries again
        // instead of returning early.
        try {
            capturer.stopCapture();
            capturing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // implementation of CapturerObserver
    public void onCapturerStarted(boolean success) {
    }

    public void onCapturerStopped() {
    }

    @Override
    public void onCapturerStoppedInCapturerThread() {
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        // Before native has set an observer, frames are dropped here.
        if (nativeObserver != 0) {
            nativeOnRenderFrameCaptured(nativeObserver, frame.getRotation(), frame.getTimestampNs(), frame.getBuffer());

            // The native side returns crop and scale values for this size and rotation, built
            // through createFrameAdaptationParameters; applyFrameAdaptationParameters gives null
            // when they ask for a drop.
            VideoFrame adaptedFrame = VideoProcessor.applyFrameAdaptationParameters(frame,
                    nativeOnAdaptParameters(nativeObserver, frame.getBuffer().getWidth(), frame.getBuffer().getHeight(),
                            frame.getRotation(), frame.getTimestampNs()
                    )
            );
            if (adaptedFrame != null) {
                nativeOnFrameCaptured(nativeObserver, adaptedFrame.getRotation(), adaptedFrame.getTimestampNs(), adaptedFrame.getBuffer());
                // The adapted frame is a new reference made here, so it is released after native
                // has used it; the incoming frame stays with its caller.
                adaptedFrame.release();
            }
        }
    }

    private static native void nativeOnFrameCaptured(long nativeObserver, int rotation, long timestampNs, VideoFrame.Buffer buffer);

    private static native void nativeOnRenderFrameCaptured(long nativeObserver, int rotation, long timestampNs, VideoFrame.Buffer buffer);

    private static native VideoProcessor.FrameAdaptationParameters nativeOnAdaptParameters(long nativeObserver, int width,
                                                                                   int height, int rotation, long timestampNs
    );

    @CalledByNative
    static VideoProcessor.FrameAdaptationParameters createFrameAdaptationParameters(
            int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight, long timestampNs, boolean drop) {
        return new VideoProcessor.FrameAdaptationParameters(
                cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight, timestampNs, drop);
    }

    @CalledByNative
    public void dispose() {
        Logger.i("dispose");
        setVideoFrameListener(null);
        stopCapture();
        if (surfaceTextureHelper != null) {
            // The texture and YUV converter belong to the capture thread's GL context, so they are
            // released on that thread; the call runs ahead of queued work and blocks until it
            // ends.
            ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), () -> {
                if (frameReplacer != null) {
                    frameReplacer.setReplaceImage(null);
                    // release the image texture
                    int textureId = frameReplacer.textureId;
                    if (textureId > 0) {
                        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                        frameReplacer.textureId = 0;
                    }
                    frameReplacer.yuvConverter.release();
                    Logger.i("release");
                }
            });
        }

        // Disposed only after the blocking cleanup above, so the GL objects are gone before their
        // thread stops; capturer is cleared so a later startCapture builds everything anew.
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        capturer = null;
    }

}
