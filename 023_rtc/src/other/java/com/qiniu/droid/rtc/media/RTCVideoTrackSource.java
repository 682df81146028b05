/*
 * Abstract video source that lazily builds a capturer on the first startCapture and receives its
 * frames as the CapturerObserver. Each frame goes first to a local preview proxy, then, if a
 * native observer handle is set, to native code after native-chosen cropping, scaling or dropping.
 * The capture thread's handler, from a SurfaceTextureHelper made alongside the capturer, also
 * drives a TrackImageReplacer whose GL objects dispose frees on that thread before the helper is
 * torn down.
 */
package com.qiniu.droid.rtc.media;

import android.opengl.GLES20;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.util.RtcLogger;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.format.VideoFormat;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.renderer.sink.VideoSinkProxy;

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
     * Preview target whose sink and enabled flag can be changed at any time; it sees every raw
     * frame before adaptation.
     */
    private final VideoSinkProxy mVideoSinkProxy;
    protected QNVideoFrameListener mVideoFrameListener;

    private SurfaceTextureHelper mSurfaceTextureHelper;
    private VideoCapturer mVideoCapturer;
    private boolean mCapturerStarted = false;
    /**
     * Handle to a native frame observer; zero means frames are not forwarded to native code.
     */
    private long mNativeObserver;

    protected TrackImageReplacer mTrackImageReplacer;

    RTCVideoTrackSource() {
        mVideoSinkProxy = new VideoSinkProxy();
    }

    public void setLocalWindow(VideoSink videoSink) {
        mVideoSinkProxy.setTarget(videoSink);
    }

    public void setPreviewEnabled(boolean isPreviewEnabled) {
        mVideoSinkProxy.enabled = isPreviewEnabled;
    }

    public void setNativeFrameObserver(long nativeObserver) {
        mNativeObserver = nativeObserver;
    }

    public abstract void setVideoFrameListener(QNVideoFrameListener listener);

    abstract VideoCapturer createVideoCapturer();

    public abstract void replaceVideoWithImage(QNImage image);

    public void startCapture(VideoFormat videoFormat) {
        startCapture(videoFormat.width, videoFormat.height, videoFormat.frameRate);
    }

    public void startCapture(int width, int height, int fps) {
        RtcLogger.debug("startCapture");
        // A second start while running returns early, so a new size or frame rate needs
        // stopCapture first.
        if (mCapturerStarted) {
            RtcLogger.debug("capturer has already started.");
            return;
        }

        // The capturer, helper and replacer are built once and reused across stop/start cycles
        // until dispose clears the capturer.
        if (mVideoCapturer == null) {
            mVideoCapturer = createVideoCapturer();
            if (mVideoCapturer != null) {
                mSurfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", QNRTCCore.getEglBaseContext());
                mVideoCapturer.initialize(mSurfaceTextureHelper, QNRTCCore.getContext(), this);
                mTrackImageReplacer = new TrackImageReplacer(mSurfaceTextureHelper.getHandler());
            }
        }

        // createVideoCapturer may return null, in which case nothing starts and mCapturerStarted
        // stays false.
        if (mVideoCapturer == null) {
            RtcLogger.error("Failed to create capture");
            return;
        }

        RtcLogger.info("startCapture [" + width + "x" + height + "@" + fps + "]");
        mVideoCapturer.startCapture(width, height, fps);
        // Interval between replacement frames, in nanoseconds
        if (fps > 0) {
            mTrackImageReplacer.frameIntervalNs = 1000000 * (1000 / fps);
        }
        mCapturerStarted = true;
    }

    public void stopCapture() {
        RtcLogger.debug("stopCapture");
        if (!mCapturerStarted) {
            RtcLogger.debug("video capturer hasn't started.");
            return;
        }

        if (mVideoCapturer == null) {
            RtcLogger.warn("video capturer null.");
            return;
        }

        try {
            mVideoCapturer.stopCapture();
            // The started flag is cleared only when the capturer's stop returns normally; if it
            // throws, the source still counts as started.
            mCapturerStarted = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCapturerStarted(boolean b) {
    }

    @Override
    public void onCapturerStopped() {
    }

    @Override
    public void onFrameCaptured(final VideoFrame frame) {
        mVideoSinkProxy.onFrame(frame);

        // Native code picks crop, scale and drop from the frame's size, rotation and timestamp;
        // applyFrameAdaptationParameters yields null for a dropped frame.
        if (mNativeObserver != 0) {
            VideoProcessor.FrameAdaptationParameters parameters = nativeOnAdaptParameters(
                    mNativeObserver, frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation(), frame.getTimestampNs());
            VideoFrame adaptedFrame = VideoProcessor.applyFrameAdaptationParameters(frame, parameters);

            if (adaptedFrame != null) {
                nativeOnFrameCaptured(mNativeObserver, adaptedFrame.getRotation(), adaptedFrame.getTimestampNs(), adaptedFrame.getBuffer());
                // The adapted frame is a separate reference, so it is released here once the
                // native call has consumed its buffer.
                adaptedFrame.release();
            }
        }
    }

    @Override
    public void onCapturerStoppedInCapturerThread() {
    }

    @CalledByNative
    static VideoProcessor.FrameAdaptationParameters createFrameAdaptationParameters(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth,
                                                                                    int scaleHeight, long timestampNs, boolean drop) {
        return new VideoProcessor.FrameAdaptationParameters(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight, timestampNs, drop);
    }

    public void dispose() {
        // Clearing the listener and stopping capture first keeps frames from arriving while
        // resources are being freed.
        setVideoFrameListener(null);
        stopCapture();
        if (mSurfaceTextureHelper != null) {
            // Free the image replacer's GL resources on the capture thread
            ThreadUtils.invokeAtFrontUninterruptibly(mSurfaceTextureHelper.getHandler(), () -> {
                if (mTrackImageReplacer != null) {
                    TrackImageReplacer replacer = mTrackImageReplacer;
                    replacer.setImage(null);
                    if (replacer.textureId > 0) {
                        GLES20.glDeleteTextures(1, new int[]{replacer.textureId}, 0);
                        replacer.textureId = 0;
                    }
                    replacer.drawer.release();
                    RtcLogger.info("release");
                }
            });
        }
        if (mSurfaceTextureHelper != null) {
            mSurfaceTextureHelper.dispose();
            mSurfaceTextureHelper = null;
        }
        // Nulling the capturer makes a later startCapture create a fresh capturer and helper.
        mVideoCapturer = null;
    }

    private static native void nativeOnFrameCaptured(long nativeSource, int rotation, long timestampNs, VideoFrame.Buffer buffer);

    private static native VideoProcessor.FrameAdaptationParameters nativeOnAdaptParameters(long nativeSource, int width, int height, int rotation, long timestampNs);
}
