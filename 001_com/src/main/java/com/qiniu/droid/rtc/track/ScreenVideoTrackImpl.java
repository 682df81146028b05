/*
 * A local video track whose source is a ScreenVideoTrackSource, created in the constructor and
 * stored as the inherited mVideoSource. Capture starts only when init is called with a config that
 * has a video encoder config. Without one, no capture is started.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.media.ScreenVideoTrackSource;

import org.webrtc.CalledByNative;

public class ScreenVideoTrackImpl extends LocalVideoTrackImpl implements QNScreenVideoTrack {

    private ScreenVideoTrackSource mScreenTrack;

    @CalledByNative
    public ScreenVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
        mScreenTrack = new ScreenVideoTrackSource();
        mVideoSource = mScreenTrack;
    }

    public void init(QNScreenVideoTrackConfig screenVideoTrackConfig) {
        QNVideoEncoderConfig videoEncoderConfig = screenVideoTrackConfig.getVideoEncoderConfig();
        if (videoEncoderConfig != null) {
            // The capture width, height and frame rate are taken straight from the encoder config.
            mScreenTrack.startCapture(videoEncoderConfig.getWidth(), videoEncoderConfig.getHeight(),
                    videoEncoderConfig.getFrameRate());
        }
    }
}
