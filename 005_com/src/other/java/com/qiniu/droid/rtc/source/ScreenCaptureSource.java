/*
 * Video source for screen capture. It builds its capturer through ScreenCaptureManager on first
 * use and keeps it for later calls. A role change disposes the capturer, so the next capture
 * starts with a new one.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNScreenCaptureUtil;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.screencapture.ScreenCaptureManager;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;

public class ScreenCaptureSource extends VideoCaptureSource {
    private VideoCapturer screenCapturer;

    public ScreenCaptureSource(Context context, PeerConnectionFactory peerConnectionFactory, EglBase.Context eglContext) {
        super("VideoTrackScreen", context, peerConnectionFactory, eglContext);
    }

    @Override
    public QNSourceType getSourceType() {
        return QNSourceType.VIDEO_SCREEN;
    }

    @Override
    VideoCapturer createCapturer() {
        if (screenCapturer != null) {
            return screenCapturer;
        }
        // When screen capture is unsupported the result is null, and startCapture then logs a
        // failure and returns.
        if(QNScreenCaptureUtil.isScreenCaptureSupported()){
            screenCapturer = ScreenCaptureManager.Factory.createCapturer();
        }
        return screenCapturer;
    }

    @Override
    public void setRole(Role r) {
        super.setRole(r);
        // Runs after super.setRole, which has already stopped capture.
        if (screenCapturer != null) {
            screenCapturer.dispose();
            screenCapturer = null;
        }
    }
}
