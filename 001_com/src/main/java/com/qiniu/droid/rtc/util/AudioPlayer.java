/*
 * Plays PCM data through an AudioTrack assigned from outside; the playing flag gates writes and
 * volume changes, and release stops and frees the track.
 */
package com.qiniu.droid.rtc.util;

import android.media.AudioTrack;
import android.os.Build;

/**
 * 音频播放器
 */
public final class AudioPlayer {
    public AudioTrack audioTrack = null;
    public boolean playing = false;

    /**
     * Stops the track only when it is in the playing state, then releases it and clears the
     * reference so later write and setVolume calls do nothing.
     */
    public final void release() {
        if (audioTrack != null) {
            playing = false;
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

    public final void write(byte[] data, int offset, int max) {
        if (playing && audioTrack != null) {
            audioTrack.write(data, offset, max);
        }
    }

    public final void setVolume(float volume) {
        if (playing && audioTrack != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                audioTrack.setVolume(volume);
            } else {
                RtcLog.warn("device can not support adjust player volume.");
            }
        }
    }
}
