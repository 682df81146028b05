/*
 * Builder-style settings for a microphone track, where each setter returns this so calls can
 * chain, and native code reads the tag and quality through the annotated getters.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public class QNMicrophoneAudioTrackConfig {
    private final String mTag;
    /**
     * By default the track uses LOW quality with communication mode on.
     */
    private QNAudioQuality mAudioQuality = QNAudioQualityPreset.LOW;
    private boolean mCommunicationModeOn = true;

    public QNMicrophoneAudioTrackConfig() {
        // The no-argument form uses an empty tag.
        this("");
    }

    public QNMicrophoneAudioTrackConfig(String tag) {
        mTag = tag;
    }

    @CalledByNative
    public String getTag() {
        return mTag;
    }

    @CalledByNative
    public QNAudioQuality getAudioQuality() {
        return mAudioQuality;
    }

    public QNMicrophoneAudioTrackConfig setAudioQuality(QNAudioQuality audioQuality) {
        mAudioQuality = audioQuality;
        return this;
    }

    public boolean isCommunicationModeOn() {
        return mCommunicationModeOn;
    }

    public QNMicrophoneAudioTrackConfig setCommunicationModeOn(boolean communicationModeOn) {
        mCommunicationModeOn = communicationModeOn;
        return this;
    }
}
