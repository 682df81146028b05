/*
 * Feeds PCM audio supplied by the application into the shared audio manager as a local track. init
 * stores the manager, switches it to external recording with the configured sample rate and
 * channel count, and then creates the resampler. pushAudioFrame copies each frame out of its
 * buffer and resamples it when its format differs from the manager's. It also counts pushes in
 * one-minute windows and reports each window as a platform event. destroy releases the resampler
 * and reports any partial window before the base teardown.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrame;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioManager;
import com.qiniu.droid.rtc.renderer.audio.AudioResampler;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class CustomAudioTrackImpl extends LocalAudioTrackImpl implements QNCustomAudioTrack {

    /**
     * When true, frames skip the Java path and go straight to the native track, with no format
     * check and no counting.
     */
    private static boolean USE_NATIVE_PUSH = false;
    /**
     * Frames pushed in the current reporting window. A window start of 0 means nothing has been
     * pushed since the last report, and the last-push time gives the duration when destroy flushes
     * a partial window.
     */
    private int mAudioFrameCount;
    private long mFirstPushAudioFrameTime;
    private long mLastPushAudioFrameTime;
    AudioResampler mRTCExternalAudioUtil;

    @CalledByNative
    public CustomAudioTrackImpl(long trackNative) {
        super(trackNative);
    }

    /**
     * super.init must run first, because configCustomAudioInternal does nothing while
     * mAudioManager is null.
     */
    public void init(RTCAudioManager audioDeviceManager, QNCustomAudioTrackConfig config) {
        super.init(audioDeviceManager);
        configCustomAudioInternal(config);
        mRTCExternalAudioUtil = new AudioResampler();
    }

    @Override
    public void pushAudioFrame(QNAudioFrame frame) {
        // Reads exactly getSize() bytes from the start of the frame buffer, which moves the
        // caller's buffer position and limit.
        byte[] data = new byte[frame.getSize()];
        frame.getData().position(0);
        frame.getData().limit(frame.getSize());
        frame.getData().get(data);

        if (USE_NATIVE_PUSH) {
            nativePushAudioFrame(getNativeTrack(), data, frame.getSize(), frame.getBitsPerSample(), frame.getSampleRate(), frame.getNumberOfChannels());
            return;
        }
        QNAudioFormat audioFormat = new QNAudioFormat(frame.getNumberOfChannels(), frame.getSampleRate(), frame.getBitsPerSample());
        // Equality covers channel count, sample rate and bits per sample; a matching frame is
        // passed through as copied.
        if (mAudioManager.getAudioFormat().equals(audioFormat)) {
            mAudioManager.pushExternalAudioFrame(data);
        } else {
            byte[] newBuffer = null;
            if (mRTCExternalAudioUtil != null) {
                newBuffer = mRTCExternalAudioUtil.resample(data, audioFormat, mAudioManager.getAudioFormat());
            }

            // A null result, including after destroy has cleared the resampler, drops the frame,
            // yet it is still counted below.
            if (newBuffer != null) {
                mAudioManager.pushExternalAudioFrame(newBuffer);
            }
        }

        if (mFirstPushAudioFrameTime == 0) {
            mFirstPushAudioFrameTime = System.currentTimeMillis();
        }
        mAudioFrameCount++;
        // Example: the first push is at t=0 and one push follows every 20 ms. The push at t=60000
        // is the 3001st, so the event reports count 3001 and about 60000 ms, and then the window
        // resets.
        if (System.currentTimeMillis() - mFirstPushAudioFrameTime >= 1000 * 60) {
            JSONObject eventInfoJson = new JSONObject();
            JsonUtils.jsonPut(eventInfoJson, "count", mAudioFrameCount);
            JsonUtils.jsonPut(eventInfoJson, "duration_ms", System.currentTimeMillis() - mFirstPushAudioFrameTime);
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushAudioFrame, eventInfoJson.toString()));
            mFirstPushAudioFrameTime = 0;
            mLastPushAudioFrameTime = 0;
            mAudioFrameCount = 0;
        } else {
            mLastPushAudioFrameTime = System.currentTimeMillis();
        }
    }

    private void configCustomAudioInternal(QNCustomAudioTrackConfig config) {
        if (mAudioManager != null) {
            mAudioManager.setExternalAudioRecord(true);
            mAudioManager.setAudioInputParams(config.getAudioQuality().getSampleRate(), config.getAudioQuality().getChannelCount());
        }
    }

    @Override
    void addFrameListener(QNAudioFrameListener listener) {
        mAudioManager.addExternalFrameListener(listener);
    }

    @Override
    void removeFrameListener(QNAudioFrameListener listener) {
        mAudioManager.removeExternalFrameListener(listener);
    }

    @Override
    public void destroy() {
        // Null once destroyed: deinit destroys every track again, including ones the app destroyed.
        if (mRTCExternalAudioUtil != null) {
            mRTCExternalAudioUtil.release();
            mRTCExternalAudioUtil = null;
        }
        // Reports the unfinished window using the last push time rather than now, so idle time
        // before destroy is not counted.
        if (mAudioFrameCount > 0) {
            JSONObject eventInfoJson = new JSONObject();
            JsonUtils.jsonPut(eventInfoJson, "count", mAudioFrameCount);
            JsonUtils.jsonPut(eventInfoJson, "duration_ms", mLastPushAudioFrameTime - mFirstPushAudioFrameTime);
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushAudioFrame, eventInfoJson.toString()));
            mFirstPushAudioFrameTime = 0;
            mLastPushAudioFrameTime = 0;
            mAudioFrameCount = 0;
        }
        super.destroy();
    }

    private static native void nativePushAudioFrame(long nativeTrack, byte[] buffer, int size, int bitsPerSample, int sampleRate, int channel);
}
