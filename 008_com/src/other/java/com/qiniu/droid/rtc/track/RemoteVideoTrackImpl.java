/*
 * Wraps a native remote video track and routes its decoded frames to a Java-side dispatcher, which
 * feeds an optional render view and an optional frame listener. The constructor registers this
 * object with native code as the play target, and native code then calls onFrame per frame. play
 * attaches or detaches a view's sink. destroy releases the dispatcher and sets it to null, after
 * which the null checks make frames and listener calls no-ops.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.core.EglContextHolder;
import com.qiniu.droid.rtc.renderer.video.VideoFrameDispatcher;

import org.webrtc.CalledByNative;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class RemoteVideoTrackImpl extends RemoteTrackImpl implements QNRemoteVideoTrack {

    /**
     * Created with the track and set to null in destroy. play, setVideoFrameListener and onFrame
     * check it for null.
     */
    private VideoFrameDispatcher videoRenderer = new VideoFrameDispatcher();

    @CalledByNative
    public RemoteVideoTrackImpl(long trackNative) {
        super(trackNative);
        nativeAddPlayTarget(getNativeTrack(), this);
    }

    /**
     * 播放远端用户的视频轨道
     *
     * @param renderView: 视频轨道的渲染接口
     */
    @Override
    public synchronized void play(QNRenderView renderView) {
        // A null view detaches the current sink before, and regardless of, the native track check.
        if (renderView == null && videoRenderer != null) {
            videoRenderer.setVideoSink((VideoSink) null);
            return;
        }
        if (!isNativeTrackValid()) {
            reportInvalidTrack();
            return;
        }
        VideoSink videoSink = null;

        // Only the SDK's surface and texture views act as sinks. Any other render view leaves
        // videoSink null, which clears the dispatcher's sink while the view is still registered.
        if (renderView instanceof QNSurfaceView) {
            videoSink = (QNSurfaceView) renderView;
            ((QNSurfaceView) videoSink).init(EglContextHolder.getEglContext(), null);
        } else if (renderView instanceof QNTextureView) {
            videoSink = (QNTextureView) renderView;
            ((QNTextureView) videoSink).init(EglContextHolder.getEglContext(), null);
        }
        // Registered with the shared EGL holder on each play call, including views of neither sink
        // type.
        EglContextHolder.registerRenderView(renderView);
        if (videoRenderer != null) {
            videoRenderer.setVideoSink(videoSink);
        }
    }

    /**
     * 设置订阅视频的参数
     *
     * @param profile: 订阅视频的参数
     */
    @Override
    public synchronized void setProfile(QNTrackProfile profile) {
        if (!isNativeTrackValid()) {
            reportInvalidTrack();
            return;
        }
        nativeSetProfile(getNativeTrack(), profile);
    }

    /**
     * 判断远端用户的视频轨道是否开启视频多档
     *
     * @return 远端用户的视频轨道是否开启视频多档
     */
    @Override
    public synchronized boolean isMultiProfileEnabled() {
        if (!isNativeTrackValid()) {
            reportInvalidTrack();
            return false;
        }
        return nativeIsMultiProfileEnabled(getNativeTrack());
    }

    /**
     * 设置视频帧回调监听
     *
     * @param listener: 视频帧回调监听
     */
    @Override
    public synchronized void setVideoFrameListener(QNVideoFrameListener listener) {
        if (videoRenderer != null) {
            videoRenderer.setVideoFrameListener(listener);
        }
    }

    /**
     * Called from native code for each frame under the same lock as destroy, so a frame can't
     * reach the dispatcher while destroy is releasing it.
     */
    @CalledByNative
    synchronized void onFrame(VideoFrame frame) {
        if (videoRenderer != null) {
            videoRenderer.onFrame(frame);
        }
    }

    @CalledByNative
    @Override
    public synchronized void destroy() {
        // The parent's destroy runs first, then the dispatcher is released and dropped.
        super.destroy();
        videoRenderer.release();
        videoRenderer = null;
    }

    private static native boolean nativeIsMultiProfileEnabled(long trackNative);

    private static native void nativeSetProfile(long trackNative, QNTrackProfile profile);

    private static native void nativeAddPlayTarget(long trackNative, QNRemoteVideoTrack videoView);
}
