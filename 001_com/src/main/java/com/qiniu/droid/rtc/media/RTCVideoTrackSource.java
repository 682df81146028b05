/*
 * Base for a local video source that owns a capturer, its capture-thread SurfaceTextureHelper and
 * an ImageReplacer. startCapture builds the capturer through the subclass's createVideoCapturer,
 * initializes it with this object as its CapturerObserver, and starts it. onFrameCaptured sends
 * each frame to the preview forwarder and, once a native observer handle is set, asks native code
 * how to crop and scale, then passes the adapted frame to native code. dispose stops capture,
 * releases the replacer on the capture thread, then disposes the helper.
 */
package com.qiniu.droid.rtc.media;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.renderer.sink.VideoFrameForwarder;
import com.qiniu.droid.rtc.videoformat.VideoFormat;

import org.webrtc.CalledByNative;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

public abstract class RTCVideoTrackSource implements CapturerObserver {
    /**
     * Preview path; setLocalWindow picks the sink and setPreviewEnabled switches forwarding on or
     * off.
     */
    protected final VideoFrameForwarder mVideoSinkProxy;
    private VideoCapturer mVideoCapturer;
    /**
     * Makes startCapture and stopCapture return early when called twice in a row.
     */
    private boolean mCapturerStarted = false;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    /**
     * Zero means no native side is attached, so frames go only to preview.
     */
    private long mNativeObserver;
    protected ImageReplacer mTrackImageReplacer;
    protected QNVideoFrameListener mVideoFrameListener;

    RTCVideoTrackSource() {
        mVideoSinkProxy = new VideoFrameForwarder();
    }

    public void setLocalWindow(VideoSink videoSink) {
        mVideoSinkProxy.setTarget(videoSink);
    }

    public void setPreviewEnabled(boolean enabled) {
        mVideoSinkProxy.setForwardEnabled(enabled);
    }

    public void setNativeFrameObserver(long nativeObserver) {
        mNativeObserver = nativeObserver;
    }

    public abstract void setVideoFrameListener(QNVideoFrameListener listener);

    abstract VideoCapturer createVideoCapturer();

    public abstract void replaceVideoWithImage(QNImage image);

    public void startCapture(VideoFormat format) {
        startCapture(format.width, format.height, format.frameRate);
    }

    /**
     * A call while already running returns at once, so a new size or frame rate is not applied.
     */
    public void startCapture(int width, int height, int fps) {
        Logger.debug("QRTCDroid", "startCapture");
        if (mCapturerStarted) {
            Logger.debug("QRTCDroid", "capturer has already started.");
            return;
        }
        if (mVideoCapturer == null) {
            mVideoCapturer = createVideoCapturer();
            if (mVideoCapturer != null) {
                // The helper and replacer are created only along with the capturer; the replacer
                // uses the helper's handler so its work runs on the capture thread.
                mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", RtcCore.getEglBaseContext());
                mVideoCapturer.initialize(mSurfaceTextureHelper, RtcCore.getContext(), this);
                mTrackImageReplacer = new ImageReplacer(mSurfaceTextureHelper.getHandler());
            }
        }
        if (mVideoCapturer == null) {
            Logger.error("QRTCDroid", "Failed to create capture");
        } else {
            Logger.info("QRTCDroid", "startCapture [" + width + "x" + height + "@" + fps + "]");
            mVideoCapturer.startCapture(width, height, fps);
            mTrackImageReplacer.setFrameRate(fps);
            mCapturerStarted = true;
        }
    }

    public void stopCapture() {
        Logger.debug("QRTCDroid", "stopCapture");
        if (!mCapturerStarted) {
            Logger.debug("QRTCDroid", "video capturer hasn't started.");
            return;
        }
        if (mVideoCapturer == null) {
            Logger.warn("QRTCDroid", "video capturer null.");
        } else {
            try {
                mVideoCapturer.stopCapture();
                // The flag is cleared only when stop succeeds, so after an exception a later
                // stopCapture tries again.
                mCapturerStarted = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCapturerStarted(boolean success) {

    }

    @Override
    public void onCapturerStopped() {

    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        mVideoSinkProxy.onFrame(frame);
        if (mNativeObserver != 0) {
            VideoFrame.Buffer buffer = frame.getBuffer();
            // Native code decides the crop, scale and whether to drop; a null adapted frame means
            // the frame is not sent.
            VideoProcessor.FrameAdaptationParameters adapt = nativeOnAdaptParameters(mNativeObserver,
                    buffer.getWidth(), buffer.getHeight(), frame.getRotation(), frame.getTimestampNs());
            VideoFrame adaptedFrame = VideoProcessor
                    .applyFrameAdaptationParameters(frame, adapt);
            if (adaptedFrame != null) {
                nativeOnFrameCaptured(mNativeObserver, adaptedFrame.getRotation(), adaptedFrame.getTimestampNs(), adaptedFrame.getBuffer());
                // The adapted frame is a separate reference and is released once native code has
                // taken it.
                adaptedFrame.release();
            }
        }
    }

    @Override
    public void onCapturerStoppedInCapturerThread() {

    }

    private static native void nativeOnFrameCaptured(long
                                                             observer, int rotation, long timestampNs,
                                                     VideoFrame.Buffer buffer);

    private static native VideoProcessor.FrameAdaptationParameters nativeOnAdaptParameters(long
                                                                                                  observer, int width, int height, int rotation, long timestampNs);

    /**
     * Invoked from native code to build the parameters that nativeOnAdaptParameters returns.
     */
    @CalledByNative
    static VideoProcessor.FrameAdaptationParameters createFrameAdaptationParameters(int cropX, int cropY,
                                                                     int cropWidth, int cropHeight, int scaleWidth, int scaleHeight, long timestampNs,
                                                                     boolean drop) {
        return new VideoProcessor.FrameAdaptationParameters(
                cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight, timestampNs, drop);
    }

    public void dispose() {
        // Clearing the listener first stops further frame callbacks before capture is stopped.
        setVideoFrameListener(null);
        stopCapture();
        if (mSurfaceTextureHelper != null) {
            // Blocks until the replacer is released on the capture thread, which must happen
            // before the helper that owns that thread is disposed.
            ThreadUtils.invokeAtFrontUninterruptibly(mSurfaceTextureHelper.getHandler(), () -> {
                if (mTrackImageReplacer != null) {
                    mTrackImageReplacer.release();
                }
            });
        }
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }
        // The capturer is not disposed here; subclasses dispose their own.
        mVideoCapturer = null;
    }
}
