/*
 * A remote video track that sends frames delivered by native code through a VideoFrameRelay to a
 * render view and to an optional frame listener. play sets up a surface or texture view with
 * RtcCore's EGL context and registers this object with native code as the play target. It then
 * points the relay at the view, and native code pushes frames in through onFrame. destroy releases
 * the native side through the parent chain, then resets and nulls the relay, so later relay calls
 * become no-ops.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.renderer.relay.VideoFrameRelay;

import org.webrtc.CalledByNative;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class RemoteVideoTrackImpl extends RemoteTrackImpl implements QNRemoteVideoTrack {

    /**
     * This is null only after destroy(); every use checks for null first.
     */
    private VideoFrameRelay mVideoSinkProxy = new VideoFrameRelay();

    @CalledByNative
    public RemoteVideoTrackImpl(long track) {
        super(track);
    }

    @Override
    public synchronized void play(QNRenderView videoView) {
        // A null view only clears the relay target. It is handled before the native check, so it
        // works whenever the relay still exists, even without a live native track.
        if (videoView == null && mVideoSinkProxy != null) {
            mVideoSinkProxy.setTarget((VideoSink) null);
            return;
        }
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return;
        }
        // If the view is neither a QNSurfaceView nor a QNTextureView, sink stays null, so the
        // relay target is cleared while native registration and addRenderView still run.
        VideoSink sink = null;
        if (videoView instanceof QNSurfaceView) {
            QNSurfaceView rendererGLSurfaceView = (QNSurfaceView) videoView;
            // Each renderer is initialised with RtcCore's shared EGL context on every play call.
            rendererGLSurfaceView.init(RtcCore.getEglBaseContext(), null);
            rendererGLSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            sink = rendererGLSurfaceView;
        } else if (videoView instanceof QNTextureView) {
            QNTextureView rendererTextureView = (QNTextureView) videoView;
            rendererTextureView.init(RtcCore.getEglBaseContext(), null);
            rendererTextureView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            sink = rendererTextureView;
        }
        // The native play-target registration and RtcCore.addRenderView are called again on every
        // play call with a view.
        nativeAddPlayTarget(this.getNativeTrack(), this);
        RtcCore.addRenderView(videoView);
        if (mVideoSinkProxy != null) {
            mVideoSinkProxy.setTarget(sink);
        }
    }

    @Override
    public synchronized void setProfile(QNTrackProfile profile) {
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return;
        }
        nativeSetProfile(this.getNativeTrack(), profile);
    }

    @Override
    public synchronized boolean isMultiProfileEnabled() {
        if (!checkNativeTrack()) {
            warningNativeTrack();
            return false;
        }
        return nativeIsMultiProfileEnabled(this.getNativeTrack());
    }

    @Override
    public synchronized void setVideoFrameListener(QNVideoFrameListener listener) {
        if (mVideoSinkProxy != null) {
            mVideoSinkProxy.setFrameListener(listener);
        }
    }

    @Override
    @CalledByNative
    public synchronized void destroy() {
        // The parent destroy unregisters the info listener and zeroes the native handle before the
        // relay is reset.
        super.destroy();
        if (mVideoSinkProxy != null) {
            mVideoSinkProxy.reset();
        }
        mVideoSinkProxy = null;
    }

    @CalledByNative
    synchronized void onFrame(VideoFrame videoFrame) {
        if (mVideoSinkProxy != null) {
            mVideoSinkProxy.onFrame(videoFrame);
        }
    }

    private static native void nativeAddPlayTarget(long track, QNRemoteVideoTrack player);

    private static native boolean nativeIsMultiProfileEnabled(long track);

    private static native void nativeSetProfile(long track, QNTrackProfile profile);
}
