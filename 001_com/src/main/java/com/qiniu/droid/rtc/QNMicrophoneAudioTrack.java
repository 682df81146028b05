/*
 * A microphone track that can create a music mixer for a file and report microphone errors.
 */
package com.qiniu.droid.rtc;

public interface QNMicrophoneAudioTrack extends QNLocalAudioTrack {
    QNAudioMixer createAudioMixer(String filePath, QNAudioMixerListener listener);

    void setMicrophoneEventListener(QNMicrophoneEventListener listener);
}
