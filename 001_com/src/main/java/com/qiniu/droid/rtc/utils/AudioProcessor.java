/*
 * Stateless gain and loudness arithmetic on raw 16-bit PCM.
 */
package com.qiniu.droid.rtc.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 16-bit PCM helpers of the microphone path.
 */
public final class AudioProcessor {
    private AudioProcessor() {
    }

    /**
     * Scales the first length bytes of 16-bit native-order PCM in place, clamped to
     * [-32768, 32767]; the buffer's position and order are left as they were.
     */
    public static void applyGain(ByteBuffer buf, int length, double gain) {
        ByteOrder oldOrder = buf.order();
        buf.order(ByteOrder.nativeOrder());
        for (int i = 0; i + 1 < length; i += 2) {
            // The cast truncates toward zero before the clamp: 20000 at gain 2.0 becomes 40000 and
            // is stored as 32767. An odd final byte is left untouched.
            int a = (int) (buf.getShort(i) * gain);
            buf.putShort(i, (short) Math.max(-0x8000, Math.min(0x7fff, a)));
        }
        buf.order(oldOrder);
    }

    /**
     * Loudness of 16-bit little-endian PCM on a log scale: 0 for silence, about 39.1 at full
     * scale.
     */
    public static double computeVolume(byte[] buffer) {
        double sum = 0.0;
        for (int i = 0; i + 1 < buffer.length; i += 2) {
            // Assembled little-endian by hand, so the platform byte order does not matter.
            int sample = (buffer[i] & 0xFF) | (buffer[i + 1] & 0xFF) << 8;
            // A negative sample folds to its magnitude minus one.
            if (sample >= 32768) {
                sample = 65535 - sample;
            }
            sum += sample;
        }
        // Dividing by twice the byte count takes a quarter of the mean magnitude: full scale gives
        // 10*log10(1 + 8191.75). An empty array gives 0.
        return buffer.length == 0 ? 0 : 10 * Math.log10(1d + sum / buffer.length / 2);
    }
}
