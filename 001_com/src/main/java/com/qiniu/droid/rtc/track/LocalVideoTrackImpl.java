/*
 * Base for local video tracks, built around a video source that subclasses assign before use. play
 * attaches a render view as the source's local preview, and sendSEI passes SEI content to the
 * native track. Frame listeners go to the source. destroy detaches the preview and disposes the
 * source, and then the native track is destroyed.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNLocalVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.media.RTCVideoTrackSource;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import org.json.JSONObject;
import org.webrtc.CalledByNative;
import org.webrtc.RendererCommon;
import org.webrtc.VideoSink;

public class LocalVideoTrackImpl extends LocalTrackImpl implements QNLocalVideoTrack {

    /**
     * Never assigned in this class, and every method below dereferences it, so a subclass must set
     * it, as the custom video track does in its constructor.
     */
    protected RTCVideoTrackSource mVideoSource;

    public LocalVideoTrackImpl(long trackNative) {
        super(trackNative);
    }

    @Override
    public void play(QNRenderView renderView) {
        // Null detaches the preview and records no event.
        if (renderView == null) {
            mVideoSource.setLocalWindow(null);
            return;
        }

        VideoSink videoSink = null;
        // Surface and texture views are set up with the shared EGL context and aspect-fill
        // scaling. Any other view type leaves the sink null; that view is still registered, and
        // the null sink clears the preview.
        if (renderView instanceof QNSurfaceView) {
            videoSink = ((QNSurfaceView) renderView);
            ((QNSurfaceView) videoSink).init(RtcCore.getEglBaseContext(), null);
            ((QNSurfaceView) videoSink).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        } else if (renderView instanceof QNTextureView) {
            videoSink = ((QNTextureView) renderView);
            ((QNTextureView) videoSink).init(RtcCore.getEglBaseContext(), null);
            ((QNTextureView) videoSink).setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        }

        RtcCore.addRenderView(renderView);
        mVideoSource.setLocalWindow(videoSink);

        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.Play));
    }

    /**
     * Called from native code to hand the native frame observer handle on to the source.
     */
    @CalledByNative
    public void setNativeFrameObserver(long frameObserver) {
        mVideoSource.setNativeFrameObserver(frameObserver);
    }

    @Override
    public void sendSEI(String content, int repeatCount) {
        // Delegates with a null uuid.
        sendSEI(content, null, repeatCount);
    }

    @Override
    public void sendSEI(String content, byte[] uuid, int repeatCount) {
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return;
        }
        nativeSendSEI(getNativeTrack(), content, uuid, repeatCount);
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener videoFrameListener) {
        mVideoSource.setVideoFrameListener(videoFrameListener);

        JSONObject eventInfoJson = new JSONObject();
        JsonUtils.jsonPut(eventInfoJson, "valid_listener", videoFrameListener != null);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVideoFrameListener, eventInfoJson.toString()));
    }

    @Override
    public void destroy() {
        // Order of teardown: the preview is detached, the source is disposed, and then the base
        // class destroys the native track.
        mVideoSource.setLocalWindow(null);
        mVideoSource.dispose();
        super.destroy();
    }

    private static native void nativeSendSEI(long trackNative, String content, byte[] uuidBytes, int repeatCount);
}
