/*
 * Wraps a native microphone track handle and adds microphone controls to the local audio track.
 * Volume and the microphone event listener are applied on the Java side through the inherited
 * frame dispatcher. setVolume records an API-fired platform event only on the first call or a
 * large enough change, while setMicrophoneEventListener records one on every call. Ear monitoring,
 * playing volume and raw-data recording go to native calls only while the native track is valid,
 * and return false or 0 otherwise. destroy releases the dispatcher before the parent's teardown.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioFrameDispatcher;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class MicrophoneAudioTrackImpl extends LocalAudioTrackImpl implements QNMicrophoneAudioTrack {
    /**
     * Volume last reported as an API event. -1 marks that none has been reported yet, a value the
     * range check in setVolume never lets through.
     */
    private double lastSetVolume = -1.0f;

    @CalledByNative
    public MicrophoneAudioTrackImpl(long trackNative) {
        super(trackNative);
    }

    @Override
    public void setVolume(double value) {
        // The accepted range is 0 to 10 inclusive. A value outside it is logged and dropped,
        // leaving both the applied volume and the event record unchanged.
        if (value < 0.0f || value > 10.0f) {
            Logger.warn("Not support parameter");
            return;
        }
        if (frameDispatcher != null) {
            // Copied into a local so the lock, the null check and the write all use the same
            // dispatcher object.
            AudioFrameDispatcher dispatcher = frameDispatcher;
            // The write happens under the dispatcher's lock, so the null check and the assignment
            // see the same volumeProcessor.
            synchronized (dispatcher.lock) {
                if (dispatcher.volumeProcessor != null) {
                    dispatcher.volumeProcessor.volume = value;
                }
            }
        }
        // Only report the API event on the first call or on a noticeable volume change
        if (lastSetVolume == -1.0f || Math.abs(value - lastSetVolume) >= 0.25f) {
            JSONObject json = new JSONObject();
            JsonUtils.put(json, "local_id", getLocalId());
            JsonUtils.put(json, "volume", value);
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVolume, json.toString()));
            // Example: after 1.0 has been reported, calls with 1.1 and 1.2 record nothing because
            // each is less than 0.25 from 1.0. A call with 1.3 is recorded and becomes the new
            // baseline.
            lastSetVolume = value;
        }
    }

    /**
     * 设置是否使能耳返
     * 耳返是指将麦克风采集到的音频,实时通过耳机播放出来
     *
     * @param enable: true 使能耳返, false 关闭耳返
     */
    @Override
    public synchronized void setEarMonitorEnabled(boolean enable) {
        // Without a valid native track the request is ignored.
        if (isNativeTrackValid()) {
            nativeSetEarMonitorEnabled(getNativeTrack(), enable);
        }
    }

    /**
     * 获取是否使能耳返
     *
     * @return 是否使能了耳返
     */
    @Override
    public synchronized boolean isEarMonitorEnabled() {
        // Returns false both when monitoring is off and when the native track is invalid, so
        // callers can't tell the two apart.
        if (isNativeTrackValid()) {
            return nativeIsEarMonitorEnabled(getNativeTrack());
        }
        return false;
    }

    /**
     * 麦克风事件监听接口,获取麦克风声音分贝值
     *
     * @param microphoneEventListener 麦克风事件监听接口
     */
    @Override
    public void setMicrophoneEventListener(QNMicrophoneEventListener microphoneEventListener) {
        if (frameDispatcher != null) {
            AudioFrameDispatcher dispatcher = frameDispatcher;
            // The listener is stored only if the dispatcher already has an event notifier. The
            // event below is recorded either way.
            if (dispatcher.eventNotifier != null) {
                dispatcher.eventNotifier.listener = microphoneEventListener;
            }
        }
        JSONObject setJson = new JSONObject();
        // Only whether a listener was given is recorded. Passing null stores null in the notifier
        // and records valid_listener as false.
        JsonUtils.put(setJson, "valid_listener", microphoneEventListener != null);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetMicrophoneEventListener,
                        setJson.toString()));
    }

    /**
     * 设置播放音量的缩放比例
     *
     * @param playingVolume: 播放音量的缩放比例
     */
    @Override
    public synchronized void setPlayingVolume(float playingVolume) {
        if (isNativeTrackValid()) {
            nativeSetPlayingVolume(getNativeTrack(), playingVolume);
        }
    }

    /**
     * 获取播放音量的缩放比例
     *
     * @return 播放音量的缩放比例
     */
    @Override
    public synchronized float getPlayingVolume() {
        if (isNativeTrackValid()) {
            return nativeGetPlayingVolume(getNativeTrack());
        }
        // 0 is also the result when the native track is invalid.
        return 0;
    }

    /**
     * 开始监听麦克风音频原始数据
     *
     * @return 是否开始监听成功
     */
    @Override
    public boolean startRecording() {
        if (isNativeTrackValid()) {
            return nativeStartRecording(getNativeTrack());
        }
        return false;
    }

    /**
     * 停止监听麦克风音频原始数据
     *
     * @return 是否停止监听成功
     */
    @Override
    public boolean stopRecording() {
        if (isNativeTrackValid()) {
            return nativeStopRecording(getNativeTrack());
        }
        return false;
    }

    @Override
    public void destroy() {
        // The dispatcher is released first, then the parent's destroy runs.
        if (frameDispatcher != null) {
            frameDispatcher.release();
        }
        super.destroy();
    }

    private static native void nativeSetEarMonitorEnabled(long trackNative, boolean enable);

    private static native boolean nativeIsEarMonitorEnabled(long trackNative);

    private static native void nativeSetPlayingVolume(long trackNative, float value);

    private static native float nativeGetPlayingVolume(long trackNative);

    private static native boolean nativeStartRecording(long trackNative);

    private static native boolean nativeStopRecording(long trackNative);
}
