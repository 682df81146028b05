/*
 * AudioMixer calls onPreparing before opening the file, then pause, resume, stop, completion or
 * error events, and also hands this callback to its decoder.
 */
package com.qiniu.droid.rtc.callback;

/**
 * Progress and state of a music mix (AudioMixer, AudioDecoder); positions in microseconds.
 */
public interface AudioMixerCallback {
    void onPreparing();

    void onPlaying(long position, long duration);

    void onPaused();

    void onResumed();

    void onStopped();

    void onCompleted();

    void onError(int errorCode);
}
