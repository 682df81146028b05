/*
 * Controls one music mix: start it, optionally with a loop count, then pause, resume, seek or stop
 * it. Separate volumes for the mixed music and the music that is played can be set, along with a
 * start position and whether it is published.
 */
package com.qiniu.droid.rtc;

/**
 * Mixes one music file into the published audio; volumes are 0..1, positions in milliseconds.
 */
public interface QNAudioMusicMixer {
    void setPublishEnabled(boolean enabled);

    boolean isPublishEnabled();

    boolean start();

    boolean start(int loopCount);

    boolean stop();

    boolean pause();

    boolean resume();

    boolean seekTo(long position);

    void setMixingVolume(float volume);

    float getMixingVolume();

    void setMusicVolume(float volume);

    float getMusicVolume();

    void setStartPosition(long position);

    long getStartPosition();

    long getCurrentPosition();
}
