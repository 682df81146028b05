/*
 * Forwards each block of WebRTC audio to an optional listener, adding the block's byte size and
 * the wall-clock time it arrived; with no listener set the data is dropped.
 */
package com.qiniu.droid.rtc.renderer.audio;

import java.nio.ByteBuffer;

import org.webrtc.AudioSink;

public class AudioDataSink implements AudioSink {

    private AudioDataListener dataListener;

    public void setDataListener(AudioDataListener dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels, int numberOfFrames) {
        if (dataListener == null) {
            return;
        }

        // Channels × frames × bytes per sample, e.g. 2 channels × 480 frames × 16 bits / 8 = 1920
        // bytes.
        int size = numberOfChannels * numberOfFrames * bitsPerSample / Byte.SIZE;
        dataListener.onAudioData(audioData, size, bitsPerSample, sampleRate, numberOfChannels, System.currentTimeMillis());
    }

    public interface AudioDataListener {
        void onAudioData(ByteBuffer audioData, int size, int bitsPerSample, int sampleRate, int numberOfChannels, long audioReceivedTsInMs);
    }
}
