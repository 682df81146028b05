/*
 * Forwards each remote audio frame delivered by WebRTC to a callback, tagged with the user id
 * given in the constructor or a setter; nothing is forwarded while no callback is set.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNRemoteAudioCallback;

import java.nio.ByteBuffer;

import org.webrtc.AudioSink;

public class RemoteAudioSink implements AudioSink {
    private String userId;
    private QNRemoteAudioCallback callback;

    public RemoteAudioSink() {
    }

    public RemoteAudioSink(String userId, QNRemoteAudioCallback callback) {
        this.userId = userId;
        this.callback = callback;
    }

    public void setCallback(QNRemoteAudioCallback callback) {
        this.callback = callback;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void onData(ByteBuffer audioData, long bitsPerSample, long sampleRate, long numberOfChannels, long numberOfFrames) {
        if (callback != null) {
            // Byte size is channels times frames times bits per sample over 8; 2 channels, 480
            // frames and 16 bits give 1920 bytes.
            int bufferSize = (int) numberOfChannels * (int) numberOfFrames * (int) bitsPerSample / 8;
            callback.onRemoteAudioAvailable(userId, audioData, bufferSize, (int) bitsPerSample, (int) sampleRate, (int) numberOfChannels);
        }
    }
}
