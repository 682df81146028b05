/*
 * Wraps a Java audio source in a native object. The constructor registers the instance with native
 * code and keeps the returned handle. Native code then pulls frames through getAudioData, and each
 * AudioFrame carries channel, sample rate, bits per sample and raw bytes. dispose frees the native
 * object, so getNativeSource is only meaningful before it.
 */
package org.webrtc;

import androidx.annotation.Nullable;

public abstract class FakeRemoteAudioSource {

    public static class AudioFrame {
        int channel;
        int sampleRate;
        int bitsPerSample;
        byte[] data;

        public AudioFrame(int ch, int rate, int bps, byte[] data) {
            channel = ch;
            sampleRate = rate;
            bitsPerSample = bps;
            this.data = data;
        }

        @CalledByNative("AudioFrame")
        int getChannel() {
            return channel;
        }

        @CalledByNative("AudioFrame")
        int getSampleRate() {
            return sampleRate;
        }

        int getBitsPerSample() { return bitsPerSample; }

        @CalledByNative("AudioFrame")
        byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }
    }

    private long nativeHandle;

    public FakeRemoteAudioSource() {
        nativeHandle = nativeWrapSource(this);
    }

    /**
     * Subclasses supply each frame here, and the return type allows null.
     */
    @CalledByNative
    public abstract @Nullable AudioFrame getAudioData();

    public long getNativeSource() {
        return nativeHandle;
    }

    public void dispose() {
        nativeFreeSource(nativeHandle);
        // Zeroing the handle makes getNativeSource return 0 after disposal.
        nativeHandle = 0;
    }

    private static native long nativeWrapSource(FakeRemoteAudioSource source);

    private static native void nativeFreeSource(long nativeHandle);
}
