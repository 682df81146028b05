/*
 * Base wrapper for local video tracks, which the camera and custom tracks extend. It covers
 * rendering into a view, sending SEI messages, encoder configuration and a frame listener. Each
 * operation checks isTrackValid, reports an invalid track, and otherwise calls a static native
 * method with the stored handle.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNLocalVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.core.EglContextHolder;

import org.webrtc.VideoSink;

public class LocalVideoTrackImpl extends LocalTrackImpl implements QNLocalVideoTrack {

    public LocalVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void play(QNRenderView view) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }

        // A null view passes a null sink to native code and skips EGL setup and view retention.
        if (view == null) {
            nativePlay(getNativeTrack(), null);
            return;
        }
        VideoSink videoSink = null;
        // Surface and texture views are initialized with the shared EGL context before use as the
        // sink; any other QNRenderView gives a null sink but is still retained.
        if (view instanceof QNSurfaceView) {
            videoSink = (QNSurfaceView) view;
            ((QNSurfaceView) videoSink).init(EglContextHolder.getEglContext(), null);
        } else if (view instanceof QNTextureView) {
            videoSink = (QNTextureView) view;
            ((QNTextureView) videoSink).init(EglContextHolder.getEglContext(), null);
        }
        EglContextHolder.retainView(view);
        nativePlay(getNativeTrack(), videoSink);
    }

    @Override
    public void sendSEI(String s, int times) {
        // Overloads without a uuid pass null for it.
        sendSEI(s, null, times);
    }

    @Override
    public void sendSEI(String s, byte[] uuid, int times) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        nativeSendSEI(getNativeTrack(), s, uuid, times);
    }

    @Override
    public int sendSEI(byte[] bytes, int times) {
        return sendSEI(bytes, null, times);
    }

    @Override
    public int sendSEI(byte[] bytes, byte[] uuid, int times) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            // The byte-array variant returns 10053 on an invalid track or otherwise the native
            // result; the string variant returns nothing.
            return 10053;
        }
        return nativeSendSEI2(getNativeTrack(), bytes, uuid, times);
    }

    @Override
    public void setVideoEncoderConfig(QNVideoEncoderConfig qnVideoEncoderConfig) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        nativeSetVideoEncoderConfig(getNativeTrack(), qnVideoEncoderConfig);
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener qnVideoFrameListener) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        nativeSetVideoFrameListener(getNativeTrack(), qnVideoFrameListener);
    }

    private static native void nativeSendSEI(long nativeHandle, String msg, byte[] uuid, int times);

    private static native int nativeSendSEI2(long nativeHandle, byte[] msg, byte[] uuid, int times);

    private static native void nativeSetVideoEncoderConfig(long nativeHandle, QNVideoEncoderConfig qnVideoEncoderConfig);

    private static native void nativePlay(long nativeHandle, VideoSink videoSink);

    private static native void nativeSetVideoFrameListener(long nativeHandle, QNVideoFrameListener frameListener);
}
