/*
 * Base for capturer-backed video sources. startCapture lazily builds the subclass's capturer, a
 * WebRTC VideoSource, a SurfaceTextureHelper with its capture thread, and a FrameRateController.
 * It then starts capture at the requested size and rate. stopCapture pauses capture but keeps
 * those objects. setRole stops capture and tears them down, so createVideoTrack returns null until
 * the next startCapture. Frames passed to onFrame go to a gated sink whose target is the view set
 * by addRenderView.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.util.EglManager;
import com.qiniu.droid.rtc.util.Logger;
import com.qiniu.droid.rtc.renderer.sink.GatedVideoSink;

import org.webrtc.EglBase;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

public abstract class VideoCaptureSource extends VideoSourceBase {
    /**
     * Used for the capture thread's SurfaceTextureHelper, not for the video source.
     */
    private EglBase.Context eglContext;
    private GatedVideoSink renderer;
    private QNSurfaceView renderView;
    private VideoSource videoSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoCapturer capturer;
    private QNVideoFormat videoFormat;

    /**
     * Built on the capture thread's handler, and released on that same thread in setRole.
     */
    protected FrameRateController frameRateController;
    /**
     * True between a successful start and stop; it guards both methods against repeat calls.
     */
    private boolean capturing = false;
    /**
     * Read only when the video source is created, so it takes effect only if set before the first
     * startCapture or after setRole.
     */
    private boolean useSharedEgl;

    VideoCaptureSource(String trackName, Context appContext, PeerConnectionFactory peerConnectionFactory, EglBase.Context eglContext) {
        super(trackName, appContext, peerConnectionFactory);
        this.eglContext = eglContext;
        renderer = new GatedVideoSink();
    }

    public EglBase.Context getEglContext() {
        return eglContext;
    }

    public void addRenderView(QNSurfaceView qNSurfaceView) {
        renderView = qNSurfaceView;
        renderer.setTarget(qNSurfaceView);
    }

    public void setRenderMirror(boolean mirror) {
        if (renderView != null) {
            renderView.setMirror(mirror);
        }
    }

    public void setUseSharedEgl(boolean useSharedEgl) {
        this.useSharedEgl = useSharedEgl;
    }

    abstract VideoCapturer createCapturer();

    /**
     * A call while already capturing is ignored. The capturer, video source, capture thread and
     * frame rate controller are created only when no capturer exists, so a restart after
     * stopCapture reuses them.
     */
    public void startCapture(QNVideoFormat format) {
        Logger.info(trackName, "startCapture()");
        if (capturing) {
            Logger.info(trackName, "capturer has already started.");
            return;
        }
        if (capturer == null) {
            capturer = createCapturer();
            if (capturer != null) {
                if (videoSource != null) {
                    Logger.info(trackName, "create video source again. it seems impossible, please check!!!!");
                }
                if (useSharedEgl) {
                    videoSource = peerConnectionFactory.createVideoSource(capturer.isScreencast(), true, EglManager.getInstance().getSharedContext());
                } else {
                    videoSource = peerConnectionFactory.createVideoSource(capturer.isScreencast());
                }
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", getEglContext());
                // The capturer delivers its frames to the video source's observer, using the
                // helper's surface texture and thread.
                capturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
                frameRateController = new FrameRateController(surfaceTextureHelper.getHandler());
            }
        }
        // Reached when createCapturer returned null; capturing stays false, so a later call tries
        // again.
        if (capturer == null) {
            Logger.error(trackName, "Failed to create capture");
            return;
        }

        Logger.info(trackName, "startCapture " + format.toString());
        capturer.startCapture(format.width, format.height, format.frameRate);
        // The controller gets the same frame rate the capturer was started with.
        frameRateController.setFrameRate(format.frameRate);
        capturing = true;
    }

    public void stopCapture() {
        Logger.info(trackName, "stopCapture()");
        if (!capturing) {
            Logger.info(trackName, "video capturer hasn't started.");
            return;
        }

        if (capturer == null) {
            Logger.warn(trackName, "video capturer null.");
            return;
        }

        // If stopCapture throws, the trace is printed and capturing stays true, so a later
        // stopCapture tries again.
        try {
            capturer.stopCapture();
            capturing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The format is stored even when no video source exists yet, but adaptOutputFormat is applied
     * only to an existing source. For example, 640x480 at 15 fps asks the source to adapt its
     * output to that size and rate.
     */
    public void setSourceFormat(QNVideoFormat format) {
        this.videoFormat = format;
        if (null != videoSource) {
            Logger.debug(trackName, "setSourceFormat " + format);
            videoSource.adaptOutputFormat(format.width, format.height, format.frameRate);
        }
    }

    @Override
    public MediaStreamTrack createVideoTrack(String trackId) {
        // Returns null until startCapture has created the video source, and again after setRole.
        if (videoSource != null) {
            return peerConnectionFactory.createVideoTrack(trackId, videoSource);
        } else {
            return null;
        }
    }

    // Stops capturing and frees the video source, the capture thread and the capturer.
    @Override
    public void setRole(Role r) {
        // Stopping first leaves the capturer idle before its thread and source are freed.
        stopCapture();
        if (surfaceTextureHelper != null) {
            // The frame rate controller runs on the capture thread, so it is released there.
            ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), () -> {
                if (frameRateController != null) {
                    frameRateController.release();
                }
            });
        }

        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        // Clearing the reference makes the next startCapture build the capturer, source, thread
        // and controller anew.
        capturer = null;
    }

    public QNVideoFormat getVideoFormat() {
        return videoFormat;
    }

    /**
     * Package-private hook; frames pass through the gated sink, which forwards them to the view
     * set by addRenderView.
     */
    void onFrame(VideoFrame virtualFrame) {
        if (null != renderer) {
            renderer.onFrame(virtualFrame);
        }
    }
}
