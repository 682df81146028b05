package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNLocalAudioTrack;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceManager;

import org.json.JSONObject;

/**
 * Audio state for local tracks lives in the shared AudioDeviceManager rather than the native
 * track. Volume goes through its microphoneCallback.
 */
public class LocalAudioTrackImpl extends LocalTrackImpl implements QNLocalAudioTrack {

    private static final String TAG = "LocalAudioTrackImpl";

    private static final boolean USE_NATIVE_VOLUME = false;

    AudioDeviceManager mAudioManager;
    private boolean mIsSetVolumeFired;
    private boolean mIsGetVolumeLevelFired;
    private QNAudioFrameListener mAudioFrameListener;

    public LocalAudioTrackImpl(long trackNative) {
        super(trackNative);
    }

    /**
     * Must run before getVolumeLevel or setAudioFrameListener, which use mAudioManager without a
     * null check.
     */
    public void init(AudioDeviceManager audioDeviceManager) {
        mAudioManager = audioDeviceManager;
    }

    /**
     * @param volume [0.0, 10.0]
     */
    @Override
    public void setVolume(double volume) {
        // Accepts 0.0 to 10.0 inclusive. Out-of-range values keep the previous volume and record
        // no event.
        if (volume < 0.0 || volume > 10.0) {
            RtcLog.w("Not support parameter");
            return;
        }
        if (mAudioManager != null) {
            // Written under the manager lock. If there is no manager or callback, the volume is
            // dropped but the event below is still recorded.
            synchronized (mAudioManager.lock) {
                if (mAudioManager.microphoneCallback != null) {
                    mAudioManager.microphoneCallback.volume = volume;
                }
            }
        }

        // Recorded only on the first accepted call for this track instance.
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
        float volumeLevel = (float) 0.0;
        // Returns 0 when no microphone callback exists.
        if (mAudioManager.microphoneCallback != null) {
            volumeLevel = (float) mAudioManager.microphoneCallback.volumeLevel;
        }
        return volumeLevel;
    }

    @Override
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        // The event is recorded before the change, including for clears.
        JSONObject eventInfoJson = new JSONObject();
        JsonUtils.jsonPut(eventInfoJson, "valid_listener", listener != null);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioFrameListener, eventInfoJson.toString()));
        // Null clears the current listener, which may itself already be null.
        if (listener == null) {
            mAudioManager.removeAudioFrameListener(mAudioFrameListener);
            mAudioFrameListener = null;
            return;
        }
        // The previous listener is removed first, so this track has at most one registered
        // listener.
        if (mAudioFrameListener != null) {
            mAudioManager.removeAudioFrameListener(mAudioFrameListener);
        }
        mAudioFrameListener = listener;
        mAudioManager.addAudioFrameListener(mAudioFrameListener);
    }

    @Override
    public void destroy() {
        // Removes the listener directly from the observer's list under the manager lock, not
        // through removeAudioFrameListener.
        if (mAudioManager != null && mAudioFrameListener != null) {
            if (mAudioManager.audioFrameObserver != null) {
                synchronized (mAudioManager.lock) {
                    mAudioManager.audioFrameObserver.listeners.remove(mAudioFrameListener);
                }
            }
            mAudioFrameListener = null;
        }
        super.destroy();
    }

    private static native void nativeSetVolume(long trackNative, double volume);

    private static native float nativeGetVolume(long trackNative);
}
