/*
 * Base for sources that feed frames from a VideoCapturer into a WebRTC VideoSource and hand out
 * tracks built on that source. Subclasses supply the capturer through createCapturer. startCapture
 * creates the capturer and source once, builds a new SurfaceTextureHelper on the shared EGL
 * context, and starts capture at the given size and rate. stopCapture only stops the capturer,
 * while release also disposes the source and helper and drops the capturer, so the next
 * startCapture builds them again. deliverFrame passes frames to the preview renderer.
 */
package com.qiniu.droid.rtc.capture;

import android.content.Context;

import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.renderer.video.VideoFrameRenderer;
import com.qiniu.droid.rtc.util.RtcConfigHelper;

import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;

/**
 * 视频源
 */
public abstract class VideoCaptureBase extends TrackSource {
    private EglBase.Context eglContext;

    private VideoCapturer videoCapturer;
    private VideoSource videoSource;
    private SurfaceTextureHelper surfaceTextureHelper;

    private VideoFrameRenderer renderer;
    /**
     * Set only by updateVideoFormat. startCapture does not store its own format argument here.
     */
    private QNVideoFormat videoFormat;
    /**
     * True only between a successful startCapture and a stopCapture that did not throw. Both
     * methods check it to ignore repeated calls.
     */
    private boolean capturing = false;
    private boolean useInternalConfig;


    VideoCaptureBase(final String TAG, final Context context,
                     final PeerConnectionFactory peerConnectionFactory,
                     final EglBase.Context eglContext) {
        super(TAG, context, peerConnectionFactory);

        this.eglContext = eglContext;
        renderer = new VideoFrameRenderer();
    }

    public EglBase.Context getEglContext() {
        return eglContext;
    }

    public void setRenderView(QNSurfaceView renderView) {
        renderer.setSurfaceView(renderView);
    }

    public void setMirror(boolean enable) {
        renderer.setMirror(enable);
    }

    /**
     * 是否按内部配置的分辨率对齐创建视频源
     */
    public void setUseInternalConfig(boolean enable){
        useInternalConfig = enable;
    }

    /**
     * May return null. startCapture then logs the failure and returns without starting.
     */
    abstract VideoCapturer createCapturer();

    public void startCapture(QNVideoFormat videoFormat) {
        Logging.d(mTAG, "startCapture()");

        // A second start while capturing is ignored, even with a different format. Use
        // updateVideoFormat to change the output format.
        if (capturing) {
            Logging.d(mTAG, "capturer has already started.");
            return;
        }

        // The capturer and source are created once and reused across stop and start. Only release
        // clears them.
        if (videoCapturer == null) {
            videoCapturer = createCapturer();

            if (videoCapturer != null) {
                if (videoSource != null) {
                    Logging.d(mTAG, "create video source again. it seems impossible, please check!!!!");
                }
                // With the internal config, the source is created with the resolution alignment
                // taken from RtcConfigHelper.
                if(useInternalConfig){
                    videoSource = mPeerConnectionFactory.createVideoSource(
                            videoCapturer.isScreencast(),
                            true,
                            RtcConfigHelper.getInstance().getResolutionAlignment()
                    );
                }else {
                    videoSource = mPeerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
                }
            }
        }

        if (videoCapturer == null) {
            Logging.e(mTAG, "Failed to create capture");
            return;
        }

        // videoFormat must not be null from here on.
        Logging.d(mTAG, "startCapture " + videoFormat.toString());

        // Each start initializes the capturer with a new helper, so a helper left from an earlier
        // start is disposed first.
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
        }
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", getEglContext());
        // The source's capturer observer connects the capturer's frames to the video source.
        videoCapturer.initialize(surfaceTextureHelper, mContext, videoSource.getCapturerObserver());
        videoCapturer.startCapture(videoFormat.width, videoFormat.height, videoFormat.frameRate);

        capturing = true;
    }

    public void stopCapture() {
        Logging.d(mTAG, "stopCapture()");

        if (!capturing) {
            Logging.d(mTAG, "video capturer hasn't started.");
            return;
        }

        if (videoCapturer == null) {
            Logging.w(mTAG, "video capturer null.");
            return;
        }

        try {
            videoCapturer.stopCapture();
            // If stopCapture throws, capturing stays true, so a later stopCapture or release tries
            // again.
            capturing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateVideoFormat(QNVideoFormat videoFormat) {
        this.videoFormat = videoFormat;

        // Without a source the format is only stored. startCapture does not apply it to the source
        // it creates later.
        if (null != videoSource) {
            videoSource.adaptOutputFormat(videoFormat.width, videoFormat.height,
                    videoFormat.frameRate);
        }
    }

    @Override
    public MediaStreamTrack createTrack(String id) {
        // Null until startCapture has created the source.
        if (videoSource != null) {
            return mPeerConnectionFactory.createVideoTrack(id, videoSource);
        }

        return null;
    }

    @Override
    public void release(ReleaseCause cause) {
        // The capturer is stopped before the source and helper it feeds are disposed.
        stopCapture();

        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }

        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }

        // Clearing the capturer makes the next startCapture create both a new capturer and a new
        // source.
        videoCapturer = null;
    }


    public QNVideoFormat getVideoFormat() {
        return videoFormat;
    }

    /**
     * Package-private entry point for subclasses to show frames in the preview view set by
     * setRenderView.
     */
    void deliverFrame(VideoFrame frame) {
        if (renderer != null) {
            renderer.onFrame(frame);
        }
    }
}
