/*
 * Local audio track fed by the device microphone. init stores the shared audio manager and then
 * configures it for microphone capture with the configured sample rate, channel count and
 * communication mode. The other methods create audio mixers and set the microphone event listener,
 * and each records a platform event.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioMixer;
import com.qiniu.droid.rtc.QNAudioMixerListener;
import com.qiniu.droid.rtc.QNInnerClassUtil;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioManager;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class MicrophoneAudioTrackImpl extends LocalAudioTrackImpl implements QNMicrophoneAudioTrack {

    @CalledByNative
    public MicrophoneAudioTrackImpl(long trackNative) {
        super(trackNative);
    }

    /**
     * super.init must run first, because the configuration step is skipped while the manager is
     * null.
     */
    public void init(RTCAudioManager audioDeviceManager, QNMicrophoneAudioTrackConfig config) {
        super.init(audioDeviceManager);
        configMicrophoneAudioInternal(config);
    }

    @Override
    public QNAudioMixer createAudioMixer(String filePath, QNAudioMixerListener listener) {
        JSONObject eventInfoJson = new JSONObject();
        // A null path is recorded as an empty string. The event is recorded before the null check,
        // so a rejected call is still reported.
        JsonUtils.jsonPut(eventInfoJson, "music_path", filePath == null ? "" : filePath);
        JsonUtils.jsonPut(eventInfoJson, "valid_listener", listener != null);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.CreateAudioMixer, eventInfoJson.toString()));

        if (filePath == null) {
            return null;
        }

        return QNInnerClassUtil.innerCreateAudioMixer(filePath, listener);
    }

    @Override
    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        // Without a manager the listener is dropped, but the event is still recorded.
        if (mAudioManager != null) {
            mAudioManager.setMicrophoneEventListener(listener);
        }

        JSONObject eventInfoJson = new JSONObject();
        JsonUtils.jsonPut(eventInfoJson, "valid_listener", listener != null);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetMicrophoneEventListener, eventInfoJson.toString()));
    }

    private void configMicrophoneAudioInternal(QNMicrophoneAudioTrackConfig config) {
        if (mAudioManager != null) {
            // The manager is shared with the custom audio track, which sets this flag to true, so
            // the input mode follows whichever track was initialized last.
            mAudioManager.setExternalAudioRecord(false);
            mAudioManager.setAudioInputParams(config.getAudioQuality().getSampleRate(), config.getAudioQuality().getChannelCount());
            // Sets the system mode (communication or normal) and the device module's flag alike.
            mAudioManager.setCommunicationMode(config.isCommunicationModeOn());
        }
    }
}
