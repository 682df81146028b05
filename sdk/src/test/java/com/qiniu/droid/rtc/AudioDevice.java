package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.core.RtcCore;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Plays the audio device for tests: hands PCM to the callbacks the SDK gave the device module, as
 * its record and playout threads would, and reads what the SDK set on it.
 */
final class AudioDevice {
    private AudioDevice() {
    }

    /** One recorded 16-bit frame whose samples all hold value. */
    static ByteBuffer record(int samples, short value) {
        ByteBuffer frame = pcm(samples, value);
        JavaAudioDeviceModule.AudioSourceCallback callback = field("microphoneAudioSourceCallback");
        callback.onAudioSourceAvailable(frame, frame.capacity(), System.nanoTime());
        return frame;
    }

    /** One 16-bit frame about to be played. */
    static void play(int samples, short value, int sampleRate, int channels) {
        ByteBuffer frame = pcm(samples, value);
        JavaAudioDeviceModule.AudioDataCallback callback = field("playDataCallback");
        callback.onAudioDataAvailable(frame, frame.capacity(), 16, sampleRate, channels, System.nanoTime());
    }

    static boolean speakerMute() {
        return field("speakerMute");
    }

    static ByteBuffer pcm(int samples, short value) {
        ByteBuffer frame = ByteBuffer.allocateDirect(samples * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < samples; i++) {
            frame.putShort(value);
        }
        frame.rewind();
        return frame;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(String name) {
        try {
            Field f = JavaAudioDeviceModule.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(RtcCore.getAudioManager().getAudioDeviceModule());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
