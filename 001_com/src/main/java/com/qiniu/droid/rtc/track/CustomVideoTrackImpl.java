/*
 * Local video track whose frames come from the application rather than a camera. The constructor
 * installs an external video source as the base class's mVideoSource, so the base class's play,
 * frame listener and teardown act on it. init starts that source at the encoder's size and frame
 * rate. pushVideoFrame hands frames to the source and counts them in one-minute windows reported
 * as platform events, and destroy flushes a partial window before the source is disposed.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.media.ExternalVideoSource;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class CustomVideoTrackImpl extends LocalVideoTrackImpl implements QNCustomVideoTrack {

    private int mVideoFrameCount;
    private long mFirstPushVideoFrameTime;
    private long mLastPushVideoFrameTime;
    private ExternalVideoSource mTrackImport;

    @CalledByNative
    public CustomVideoTrackImpl(long trackNative) {
        super(trackNative);
        mTrackImport = new ExternalVideoSource();
        // Must be assigned here, because every method of the base class dereferences mVideoSource.
        mVideoSource = mTrackImport;
    }

    /**
     * Without an encoder config the source is not started here.
     */
    public void init(QNCustomVideoTrackConfig config) {
        QNVideoEncoderConfig qnVideoEncoderConfig = config.getVideoEncoderConfig();
        if (qnVideoEncoderConfig != null) {
            startCapture(qnVideoEncoderConfig.getWidth(), qnVideoEncoderConfig.getHeight(), qnVideoEncoderConfig.getFrameRate());
        }
    }

    @Override
    public void pushVideoFrame(QNVideoFrame frame) {
        mTrackImport.inputFrame(frame);
        if (mFirstPushVideoFrameTime == 0) {
            mFirstPushVideoFrameTime = System.currentTimeMillis();
        }
        mVideoFrameCount++;
        // Uses the same windowing as the custom audio track. Once 60000 ms have passed since the
        // window's first push, the count and elapsed time are reported and all three fields reset
        // to 0.
        if (System.currentTimeMillis() - mFirstPushVideoFrameTime >= 1000 * 60) {
            JSONObject eventInfoJson = new JSONObject();
            JsonUtils.jsonPut(eventInfoJson, "count", mVideoFrameCount);
            JsonUtils.jsonPut(eventInfoJson, "duration_ms", System.currentTimeMillis() - mFirstPushVideoFrameTime);
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushVideoFrame, eventInfoJson.toString()));
            mFirstPushVideoFrameTime = 0;
            mLastPushVideoFrameTime = 0;
            mVideoFrameCount = 0;
        } else {
            mLastPushVideoFrameTime = System.currentTimeMillis();
        }
    }

    @Override
    public void destroy() {
        // The partial window's duration runs from the first push to the last, so a track destroyed
        // after a single push reports about 0 ms.
        if (mVideoFrameCount > 0) {
            JSONObject eventInfoJson = new JSONObject();
            JsonUtils.jsonPut(eventInfoJson, "count", mVideoFrameCount);
            JsonUtils.jsonPut(eventInfoJson, "duration_ms", mLastPushVideoFrameTime - mFirstPushVideoFrameTime);
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushVideoFrame, eventInfoJson.toString()));
            mFirstPushVideoFrameTime = 0;
            mLastPushVideoFrameTime = 0;
            mVideoFrameCount = 0;
        }
        super.destroy();

    }

    private void startCapture(int width, int height, int fps) {
        mTrackImport.startCapture(width, height, fps);
    }
}
