/*
 * Routes decoded frames of a remote video track from native code to a render view and an optional
 * frame listener through a FrameSinkRouter. play registers this object as the native play target
 * once, tracks that with the playing flag, and swaps the router's sink to the given view. A null
 * view clears the sink and unregisters if registered. The native-backed calls first run
 * syncFromNative and only log when the handle is gone. destroy zeroes the handle through the
 * superclass before releasing the router.
 */
package com.qiniu.droid.rtc.track;

import rtc.internal.core.common.video.sink.FrameSinkRouter;
import rtc.internal.core.common.render.RenderUtils;

import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNVideoFrameListener;

import org.webrtc.CalledByNative;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class RemoteVideoTrackImpl extends RemoteTrackImpl implements QNRemoteVideoTrack {

    public FrameSinkRouter frameSinkRouter = new FrameSinkRouter();
    /**
     * True while this track is registered as the native play target, so registration and
     * unregistration each happen once per transition.
     */
    public volatile boolean playing;

    @CalledByNative
    public RemoteVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    public static native void nativeAddPlayTarget(long nativeTrack, QNRemoteVideoTrack target);

    @Override
    public void play(QNRenderView renderView) {
        if (!syncFromNative()) {
            logMissingNativeTrack();
            return;
        }

        if (renderView == null && frameSinkRouter != null) {
            frameSinkRouter.setSink((VideoSink) null);
            if (playing) {
                nativeAddPlayTarget(getNativeTrack(), null);
                playing = false;
            }
            return;
        }

        // A second play with a different view skips registration and only replaces the router's
        // sink below.
        if (!playing) {
            nativeAddPlayTarget(getNativeTrack(), this);
            playing = true;
        }

        // Views other than QNSurfaceView or QNTextureView leave sink null, so the track stays
        // registered but the router gets no sink.
        VideoSink sink = null;
        if (renderView instanceof QNSurfaceView) {
            sink = ((QNSurfaceView) renderView);
            ((QNSurfaceView) sink).init(RenderUtils.getSharedContext(), null);
        } else if (renderView instanceof QNTextureView) {
            sink = ((QNTextureView) renderView);
            ((QNTextureView) sink).init(RenderUtils.getSharedContext(), null);
        }
        RenderUtils.prepareView(renderView);
        if (frameSinkRouter != null) {
            frameSinkRouter.setSink(sink);
        }
    }

    public static native void nativeSetProfile(long nativeTrack, QNTrackProfile profile);

    @Override
    public void setProfile(QNTrackProfile profile) {
        if (!syncFromNative()) {
            logMissingNativeTrack();
            return;
        }
        nativeSetProfile(getNativeTrack(), profile);
    }

    public static native boolean nativeIsMultiProfileEnabled(long nativeTrack);

    @Override
    public boolean isMultiProfileEnabled() {
        if (!syncFromNative()) {
            logMissingNativeTrack();
            // A detached track reports false, the same as a track without multiple profiles.
            return false;
        }
        return nativeIsMultiProfileEnabled(getNativeTrack());
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener videoFrameListener) {
        if (frameSinkRouter != null) {
            frameSinkRouter.setFrameListener(videoFrameListener);
        }
    }

    /**
     * Native code pushes each frame here, and the router holds both the sink set by play and the
     * listener set by setVideoFrameListener.
     */
    @CalledByNative
    public void onFrame(VideoFrame videoFrame) {
        if (frameSinkRouter != null) {
            frameSinkRouter.onFrame(videoFrame);
        }
    }

    @Override
    @CalledByNative
    public void destroy() {
        // The handle is zeroed first, so play, setProfile and isMultiProfileEnabled on a destroyed
        // track stop at syncFromNative before the router is released.
        super.destroy();
        frameSinkRouter.release();
    }
}
