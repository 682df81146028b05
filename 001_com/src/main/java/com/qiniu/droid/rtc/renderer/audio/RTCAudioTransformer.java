/*
 * Keeps one Converter per numeric handle in a static map. init validates formats and registers a
 * converter, resample looks it up and carries its position and last frame from call to call, and
 * destroy removes it. Each call first maps every input frame to the output channel count, then
 * interpolates the output frames between neighbouring mapped frames.
 */
package com.qiniu.droid.rtc.renderer.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Converts 16-bit PCM between sample rates (linear interpolation, continuous across calls) and
 * channel counts (mono to many: copied; many to mono: averaged). Handles come from init and are
 * freed by destroy; 0 is never a valid handle.
 */
public final class RTCAudioTransformer {
    /**
     * Shared by every instance, so a handle from one transformer works with another; counting
     * starts at 1, leaving 0 to mean failure.
     */
    private static final AtomicLong nextHandle = new AtomicLong(1);
    /**
     * Concurrent map because handles may be created, used and destroyed on different threads;
     * per-handle state is guarded by locking the Converter itself.
     */
    private static final Map<Long, Converter> converters = new ConcurrentHashMap<>();

    private static final class Converter {
        final int srcRate, srcChannels, dstRate, dstChannels;
        // Source position of the next output frame; -1 is the last frame of the previous call.
        double position;
        /**
         * Last mapped frame of the previous call, the left end of interpolation while position is
         * below 0; null before the first call.
         */
        int[] lastFrame;

        Converter(int srcRate, int srcChannels, int dstRate, int dstChannels) {
            this.srcRate = srcRate;
            this.srcChannels = srcChannels;
            this.dstRate = dstRate;
            this.dstChannels = dstChannels;
        }
    }

    /**
     * @return a handle, or 0 if a format is not 16-bit PCM with positive rate and channels
     */
    public long init(int srcSampleRate, int srcChannels, int srcBitsPerSample,
                     int dstSampleRate, int dstChannels, int dstBitsPerSample) {
        if (srcBitsPerSample != 16 || dstBitsPerSample != 16 || srcSampleRate <= 0 || dstSampleRate <= 0
                || srcChannels <= 0 || dstChannels <= 0) {
            return 0;
        }
        long handle = nextHandle.getAndIncrement();
        converters.put(handle, new Converter(srcSampleRate, srcChannels, dstSampleRate, dstChannels));
        return handle;
    }

    /**
     * Reads len bytes of native-order PCM at in[inOffset] and writes the converted PCM at
     * out[outOffset], as far as out's capacity allows; positions and limits are left alone.
     *
     * @return the number of bytes written
     */
    public int resample(long handle, ByteBuffer in, int inOffset, int len, ByteBuffer out, int outOffset) {
        Converter c = converters.get(handle);
        if (c == null || len <= 0) {
            return 0;
        }
        // The duplicates carry their own byte order, so the caller's buffers keep their order and
        // position.
        ByteBuffer src = in.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer dst = out.duplicate().order(ByteOrder.nativeOrder());
        synchronized (c) {
            // Trailing bytes short of a whole frame are ignored: len 1001 in stereo gives 250
            // frames.
            int frames = len / (2 * c.srcChannels);
            if (frames == 0) {
                return 0;
            }
            int[][] mapped = new int[frames][c.dstChannels];
            for (int f = 0; f < frames; f++) {
                int base = inOffset + f * 2 * c.srcChannels;
                if (c.dstChannels == 1) {
                    int sum = 0;
                    for (int ch = 0; ch < c.srcChannels; ch++) {
                        sum += src.getShort(base + 2 * ch);
                    }
                    // Integer division truncates toward zero: stereo samples 1000 and -1 give 499.
                    mapped[f][0] = sum / c.srcChannels;
                } else {
                    for (int ch = 0; ch < c.dstChannels; ch++) {
                        // Source channels are reused cyclically: mono to stereo duplicates, and
                        // stereo to four channels gives L, R, L, R.
                        mapped[f][ch] = src.getShort(base + 2 * (ch % c.srcChannels));
                    }
                }
            }
            if (c.lastFrame == null) {
                c.lastFrame = mapped[0];
            }
            // Input frames per output frame: 48000 to 16000 gives 3, so 480 input frames yield
            // outputs at 0, 3, …, 477, 160 in all, leaving pos at 480.
            double step = (double) c.srcRate / c.dstRate;
            int written = 0;
            int frameBytes = 2 * c.dstChannels;
            double pos = c.position;
            // Stops at the end of the input or when the next whole frame would pass out's
            // capacity.
            while (pos <= frames - 1 && outOffset + written + frameBytes <= dst.capacity()) {
                int i = (int) Math.floor(pos);
                double frac = pos - i;
                int[] a = i < 0 ? c.lastFrame : mapped[i];
                // At exactly the last frame there is no right neighbour, so the frame is copied as
                // is.
                int[] b = i + 1 < frames ? mapped[i + 1] : a;
                for (int ch = 0; ch < c.dstChannels; ch++) {
                    int v = (int) Math.round(a[ch] + (b[ch] - a[ch]) * frac);
                    dst.putShort(outOffset + written + 2 * ch, (short) Math.max(-0x8000, Math.min(0x7fff, v)));
                }
                written += frameBytes;
                pos += step;
            }
            // Carries the overshoot into the next call: pos 480 over 480 frames becomes 0, and
            // 44100 to 48000 leaves a value in (-1, 0) that interpolates from lastFrame. If out
            // filled first, the unread rest is dropped and the next call starts at -1.
            c.position = Math.max(pos - frames, -1);
            c.lastFrame = mapped[frames - 1];
            return written;
        }
    }

    public void destroy(long handle) {
        // Later resample calls with this handle return 0.
        converters.remove(handle);
    }
}
