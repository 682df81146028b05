/*
 * Each source is created under an ID the caller chooses, optionally in blocking mode, and its
 * frames are pushed under that ID. Publishing and volume are set per ID, or for all sources at
 * once.
 */
package com.qiniu.droid.rtc;

/**
 * Mixes PCM pushed by several sources into the published audio; volumes are 0..1.
 */
public interface QNAudioSourceMixer {
    QNAudioSource createAudioSource(int sourceID);

    QNAudioSource createAudioSource(int sourceID, boolean blockingMode);

    void setPublishEnabled(int sourceID, boolean enabled);

    boolean isPublishEnabled(int sourceID);

    void setVolume(int sourceID, float volume);

    float getVolume(int sourceID);

    void setAllSourcesVolume(float volume);

    int pushAudioFrame(int sourceID, QNAudioFrame frame);
}
