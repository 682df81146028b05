/*
 * Routes local-track audio controls to the audio manager handed in by init: volume, volume level,
 * frame listeners and the volume callback. Frame listeners go through the package-private
 * addFrameListener and removeFrameListener, which subclasses override to pick the manager's
 * listener list. The track holds at most one listener at a time. The first setVolume and the first
 * getVolumeLevel on each instance record a platform event, while setAudioFrameListener records one
 * on every call.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNLocalAudioTrack;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioManager;

import org.json.JSONObject;

/**
 * Audio state for local tracks lives in the shared RTCAudioManager rather than the native
 * track. Volume is its record gain.
 */
public class LocalAudioTrackImpl extends LocalTrackImpl implements QNLocalAudioTrack {

    private static final String TAG = "LocalAudioTrackImpl";

    private static final boolean USE_NATIVE_VOLUME = false;

    RTCAudioManager mAudioManager;
    /**
     * One-shot flags, so each of these two calls records its platform event only once per track
     * instance.
     */
    private boolean mIsSetVolumeFired;
    private boolean mIsGetVolumeLevelFired;
    private QNAudioFrameListener mAudioFrameListener;

    public LocalAudioTrackImpl(long trackNative) {
        super(trackNative);
    }

    public void init(RTCAudioManager audioDeviceManager) {
        mAudioManager = audioDeviceManager;
    }

    /**
     * @param volume [0.0, 10.0]
     */
    @Override
    public void setVolume(double volume) {
        // Out-of-range values are logged and ignored, and no event is recorded for them.
        if (volume < 0.0 || volume > 10.0) {
            RtcLog.warn("Not support parameter");
            return;
        }
        if (mAudioManager != null) {
            // The volume is the record gain. If there is no capture callback yet, it is dropped
            // but the event below is still recorded.
            mAudioManager.setRecordGain(volume);
        }

        if (!mIsSetVolumeFired) {
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVolume));
            mIsSetVolumeFired = true;
        }
    }

    @Override
    public float getVolumeLevel() {
        if (!mIsGetVolumeLevelFired) {
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.GetVolumeLevel));
            mIsGetVolumeLevelFired = true;
        }
        // Requires init to have set the manager, since unlike setVolume there is no null check.
        return mAudioManager.getMicrophoneVolume();
    }

    @Override
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        JSONObject eventInfoJson = new JSONObject();
        JsonUtils.jsonPut(eventInfoJson, "valid_listener", listener != null);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioFrameListener, eventInfoJson.toString()));
        // Null clears the current listener. A non-null listener replaces it, and the old
        // registration is removed first so the manager never holds two from this track.
        if (listener == null) {
            removeFrameListener(mAudioFrameListener);
            mAudioFrameListener = null;
            return;
        }
        if (mAudioFrameListener != null) {
            removeFrameListener(mAudioFrameListener);
        }
        mAudioFrameListener = listener;
        addFrameListener(mAudioFrameListener);
    }

    /**
     * The callback hears this track's microphone level on every captured frame; null clears it.
     */
    public void setAudioVolumeCallback(QNAudioVolumeCallback callback) {
        if (mAudioManager != null) {
            mAudioManager.setVolumeCallback(callback == null ? null : this, callback);
        }
    }

    /**
     * Uses the microphone listener list by default; the custom audio track overrides both hooks to
     * use the external-frame list instead.
     */
    void addFrameListener(QNAudioFrameListener listener) {
        mAudioManager.addMicrophoneFrameListener(listener);
    }

    void removeFrameListener(QNAudioFrameListener listener) {
        mAudioManager.removeMicrophoneFrameListener(listener);
    }

    @Override
    public void destroy() {
        // The listener is unregistered only when a manager exists; after that the base class
        // destroys the native track.
        if (mAudioManager != null && mAudioFrameListener != null) {
            removeFrameListener(mAudioFrameListener);
            mAudioFrameListener = null;
        }
        super.destroy();
    }

    private static native void nativeSetVolume(long trackNative, double volume);

    private static native float nativeGetVolume(long trackNative);
}
