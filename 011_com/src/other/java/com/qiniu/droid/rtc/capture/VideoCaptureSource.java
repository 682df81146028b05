/*
 * Lazily builds a WebRTC capture pipeline on the first startCapture, using the capturer a subclass
 * supplies: a video source, a "CaptureThread" texture helper that shares the EGL context, and a
 * frame-rate controller driven by that helper's handler. Later start and stop calls reuse the
 * pipeline and only restart or stop the capturer. release tears the pipeline down, so the next
 * start rebuilds it. Frames given to deliverFrame go to a local renderer for preview, and
 * createVideoTrack wraps the current source for publishing.
 */
package com.qiniu.droid.rtc.capture;

import android.content.Context;

import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.renderer.video.VideoRenderer;
import com.qiniu.droid.rtc.support.Logger;
import com.qiniu.droid.rtc.support.RTCConfigHelper;

import org.webrtc.EglBase;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public abstract class VideoCaptureSource extends MediaSourceBase {
    private final EglBase.Context eglContext;
    private VideoCapturer capturer;
    private SurfaceTextureHelper textureHelper;
    protected FrameRateController frameController;
    private VideoSource videoSource;
    /**
     * Guards startCapture and stopCapture against repeated calls; it is set only after the
     * capturer has actually been asked to start.
     */
    private boolean capturing = false;
    /**
     * Read only when a new capturer is being built, so changing it after the first startCapture
     * has no effect until release forces a rebuild.
     */
    private boolean textureEnabled;
    private VideoRenderer renderer;
    private QNVideoFormat videoFormat;

    VideoCaptureSource(String trackName, Context context, PeerConnectionFactory factory, EglBase.Context eglContext) {
        super(trackName, context, factory);
        this.eglContext = eglContext;
        this.renderer = new VideoRenderer();
    }

    public EglBase.Context getEglContext() {
        return eglContext;
    }

    /**
     * May return null; startCapture then logs an error, starts nothing and tries again on its next
     * call.
     */
    abstract VideoCapturer createCapturer();

    public void setSurfaceView(QNSurfaceView view) {
        this.renderer.setSurfaceView(view);
    }

    public void setRenderMirror(boolean mirror) {
        this.renderer.setMirror(mirror);
    }

    public void setTextureEnabled(boolean enabled) {
        this.textureEnabled = enabled;
    }

    public void startCapture(QNVideoFormat format) {
        Logger.info(TAG, "startCapture()");
        if (capturing) {
            Logger.info(TAG, "capturer has already started.");
            return;
        }

        // Only the first start after construction or after release builds the pipeline; after a
        // plain stopCapture the existing capturer, source and helper are reused.
        if (capturer == null) {
            capturer = createCapturer();
            if (capturer != null) {
                if (videoSource != null) {
                    Logger.info(TAG, "create video source again. it seems impossible, please check!!!!");
                }
                if (textureEnabled) {
                    // The texture variant also passes the configured resolution alignment to the
                    // new source.
                    videoSource = factory.createVideoSource(capturer.isScreencast(), true, RTCConfigHelper.getInstance().getResolutionAlignment());
                } else {
                    videoSource = factory.createVideoSource(capturer.isScreencast());
                }
                textureHelper = SurfaceTextureHelper.create("CaptureThread", getEglContext());
                // The capturer pushes its frames into the video source's observer, and its texture
                // work runs on the helper's thread.
                capturer.initialize(textureHelper, context, videoSource.getCapturerObserver());
                frameController = new FrameRateController(textureHelper.getHandler());
            }
        }
        if (capturer == null) {
            Logger.error(TAG, "Failed to create capture");
            return;
        }
        Logger.info(TAG, "startCapture " + format.toString());
        capturer.startCapture(format.width, format.height, format.frameRate);
        // frameController is created in the same block as the capturer, so it is non-null here and
        // is kept at the same rate the capturer was asked for.
        frameController.setFrameRate(format.frameRate);
        capturing = true;
    }

    /**
     * capturing is cleared only when stopCapture returns normally. If it throws, the flag stays
     * true and startCapture keeps returning early.
     */
    public void stopCapture() {
        Logger.info(TAG, "stopCapture()");
        if (!capturing) {
            Logger.info(TAG, "video capturer hasn't started.");
            return;
        }

        if (capturer == null) {
            Logger.warn(TAG, "video capturer null.");
            return;
        }

        try {
            capturer.stopCapture();
            capturing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVideoFormat(QNVideoFormat format) {
        videoFormat = format;
        // Before the first startCapture there is no source, so the format is only stored here and
        // not applied.
        if (videoSource != null) {
            Logger.debug(TAG, "setSourceFormat " + format);
            videoSource.adaptOutputFormat(format.width, format.height, format.frameRate);
        }
    }

    @Override
    public MediaStreamTrack createVideoTrack(String id) {
        // Returns null until startCapture has created the video source.
        if (videoSource != null) {
            return factory.createVideoTrack(id, videoSource);
        }
        return null;
    }

    @Override
    public void release(MediaSourceBase.ReleaseCallback callback) {
        stopCapture();
        if (textureHelper != null) {
            // Runs frameController.release on the capture thread and blocks until it has finished,
            // so it completes before the helper it runs on is disposed below.
            ThreadUtils.invokeAtFrontUninterruptibly(textureHelper.getHandler(),
                    () -> {
                        if (frameController != null) {
                            frameController.release();
                        }
                    });
        }
        // After this, createVideoTrack returns null until the next startCapture builds a new
        // source.
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if (textureHelper != null) {
            textureHelper.dispose();
            textureHelper = null;
        }

        // The next startCapture will create a new capturer, video source and texture helper.
        capturer = null;
    }

    public QNVideoFormat getVideoFormat() {
        return videoFormat;
    }

    /**
     * Hands the frame to the preview renderer that setSurfaceView and setRenderMirror configure.
     */
    void deliverFrame(VideoFrame frame) {
        if (renderer != null) {
            renderer.onFrame(frame);
        }
    }

}
