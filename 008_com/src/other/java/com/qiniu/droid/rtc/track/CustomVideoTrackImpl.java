/*
 * Wraps a native video track that is fed with application-supplied frames. pushVideoFrame forwards
 * each frame to native code and gathers usage statistics in windows of at least 60 seconds,
 * recording one PushVideoFrame event per window. destroy flushes a partly filled window before the
 * base teardown. The three counter fields are shared between these two methods.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class CustomVideoTrackImpl extends LocalVideoTrackImpl implements QNCustomVideoTrack {
    /**
     * Start of the current statistics window in milliseconds; 0 means no window is open.
     */
    private long startTime;
    /**
     * Time of the latest frame in the open window; destroy uses it to compute the duration.
     */
    private long lastFrameTime;
    private int frameCount;

    @CalledByNative
    public CustomVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void pushVideoFrame(QNVideoFrame qnVideoFrame) {
        if (!isTrackValid()) {
            reportInvalidTrack();
            return;
        }
        // The frame is forwarded before statistics are updated; frames rejected by the track guard
        // are not counted.
        nativePushVideoFrame(getNativeTrack(), qnVideoFrame);

        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        frameCount++;

        // Example: window opened at 1000, frame at 61000 gives 60000 >= 60000, so the event is
        // recorded with this frame counted and all counters reset.
        if (System.currentTimeMillis() - startTime >= 60000) {
            JSONObject data = new JSONObject();
            JsonUtils.put(data, "count", frameCount);
            JsonUtils.put(data, "duration_ms", System.currentTimeMillis() - startTime);
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushVideoFrame, data.toString()));
            startTime = 0;
            lastFrameTime = 0;
            frameCount = 0;
        } else {
            lastFrameTime = System.currentTimeMillis();
        }
    }

    @Override
    public void destroy() {
        // Only a window holding frames is flushed. Its duration runs from the first to the last
        // frame, so a single frame logs about 0.
        if (frameCount > 0) {
            JSONObject data = new JSONObject();
            JsonUtils.put(data, "count", frameCount);
            JsonUtils.put(data, "duration_ms", lastFrameTime - startTime);
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushVideoFrame, data.toString()));
            startTime = 0;
            lastFrameTime = 0;
            frameCount = 0;
        }
        super.destroy();
    }

    private static native void nativePushVideoFrame(long nativeHandle, QNVideoFrame videoFrame);
}
