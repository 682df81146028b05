/*
 * A VideoCapturer that produces no frames itself: initialize only keeps the observer, and start,
 * stop, format change and dispose do nothing.
 */
package com.qiniu.droid.rtc.screencapture;

import android.content.Context;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

public final class ScreenVideoCapturer implements VideoCapturer {

    /**
     * Null until initialize runs; it is public so code outside this class can reach the observer.
     */
    public CapturerObserver capturerObserver;
    /**
     * Never assigned in this class.
     */
    public VideoSink videoSink;

    @Override
    public final void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public final void startCapture(int width, int height, int framerate) {
    }

    @Override
    public final void stopCapture() {
    }

    @Override
    public final void changeCaptureFormat(int width, int height, int framerate) {
    }


    @Override
    public final boolean isScreencast() {
        return false;
    }

    @Override
    public final void dispose() {
    }

}
