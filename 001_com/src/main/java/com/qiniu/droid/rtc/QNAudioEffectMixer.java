/*
 * Controls sound effects by the integer ID each was created with. createAudioEffect yields the
 * effect object, and the other calls start, pause, resume or stop it, read its position, set its
 * volume and decide whether it is published.
 */
package com.qiniu.droid.rtc;

/**
 * Plays sound effects into the published audio; volumes are 0..1.
 */
public interface QNAudioEffectMixer {
    QNAudioEffect createAudioEffect(int effectID, String filePath);

    void setPublishEnabled(int effectID, boolean enabled);

    boolean isPublishEnabled(int effectID);

    boolean start(int effectID);

    boolean stop(int effectID);

    boolean pause(int effectID);

    boolean resume(int effectID);

    boolean stopAll();

    boolean pauseAll();

    boolean resumeAll();

    long getCurrentPosition(int effectID);

    void setVolume(int effectID, float volume);

    float getVolume(int effectID);

    void setAllEffectsVolume(float volume);
}
