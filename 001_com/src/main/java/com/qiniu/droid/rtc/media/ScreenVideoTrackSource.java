/*
 * Screen-sharing video source whose capturer comes from ScreenCaptureHelper when screen capture is
 * supported; frame listeners and image replacement are ignored.
 */
package com.qiniu.droid.rtc.media;

import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.screencapture.projection.ScreenCaptureHelper;
import com.qiniu.droid.rtc.model.QNImage;

import org.webrtc.VideoCapturer;

public class ScreenVideoTrackSource extends RTCVideoTrackSource {
    private VideoCapturer capturer;

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        // ignored for screen capture
    }

    @Override
    VideoCapturer createVideoCapturer() {
        if (this.capturer != null) {
            return this.capturer;
        }
        // When unsupported, null is returned and the base startCapture logs a failure.
        if (QNScreenVideoTrack.isScreenCaptureSupported()) {
            this.capturer = ScreenCaptureHelper.createCapturer();
        }
        return this.capturer;
    }

    @Override
    public void replaceVideoWithImage(QNImage image) {
    }

    @Override
    public void dispose() {
        // The base stops capture first; clearing the capturer lets a later start build a new one.
        super.dispose();
        if (this.capturer != null) {
            this.capturer.dispose();
            this.capturer = null;
        }
    }
}
