/*
 * Provides a screen capture track source. createCapturer creates a ScreenVideoCapturer only when
 * screen capture is supported; otherwise it returns null and tries again on the next call. dispose
 * releases the capturer, and replacing video with an image is ignored.
 */
package com.qiniu.droid.rtc.media;

import com.qiniu.droid.rtc.Capturers.ScreenSources.ScreenVideoCapturer;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.model.QNImage;

import org.webrtc.CalledByNative;
import org.webrtc.VideoCapturer;

public class VideoTrackScreen extends RTCVideoTrackSource {

    private VideoCapturer screenCapturer;

    @CalledByNative
    public VideoTrackScreen() {

    }

    @Override
    final VideoCapturer createCapturer() {
        if (screenCapturer != null) {
            return screenCapturer;
        }
        // When unsupported the field stays null, so the supported check repeats on each call.
        if (QNScreenVideoTrack.isScreenCaptureSupported()) {
            screenCapturer = ScreenVideoCapturer.create();
        }
        return screenCapturer;
    }

    @Override
    public void replaceVideoWithImage(QNImage image) {

    }

    @Override
    public void dispose() {
        super.dispose();
        if (null != screenCapturer) {
            screenCapturer.dispose();
            screenCapturer = null;
        }
    }
}
