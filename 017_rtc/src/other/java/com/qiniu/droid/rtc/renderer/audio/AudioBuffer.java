package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.utils.AudioUtils;

import java.nio.ByteBuffer;

/**
 * A buffer for audio data with a given format
 *
 * <p>
 * Data read from this buffer is resampled to the requested format if needed
 */
public class AudioBuffer {
    private final QNAudioFormat format;
    private ByteBuffer buffer;
    private int bufferSize;
    private AudioResampler resampler;

    // Create the buffer with the given size and format
    public AudioBuffer(QNAudioFormat format, int bufferSize) {
        this.format = format;
        // clear() reuses this size.
        this.bufferSize = bufferSize;
        buffer = ByteBuffer.allocateDirect(this.bufferSize);
    }

    // Write data to the buffer
    // Data is presumed to be in the format defined on construction of this object
    // if inputEnd specify size of input buffer then we will grow size of buffer
    public synchronized void write(ByteBuffer inputBuffer, int inputStart, int inputEnd) {
        // Growth is tested against inputEnd, not inputEnd - inputStart. The buffer grows by 2 *
        // inputEnd, so capacity 4096 with inputEnd 1024 becomes 6144.
        if (buffer.remaining() < inputEnd) {
            ByteBuffer newBuffer = ByteBuffer.allocateDirect(buffer.capacity() + inputEnd * 2);
            // The buffer stays in write mode, with position equal to bytes stored. flip() lets the
            // stored bytes be copied across.
            buffer.flip();
            newBuffer.put(buffer);
            buffer = newBuffer;
        }
        inputBuffer.position(inputStart);
        inputBuffer.limit(inputEnd);
        buffer.put(inputBuffer);
    }

    // Check if there is enough data to read a whole set of samples for the given size
    public synchronized boolean hasReadableData(AudioUtils.FrameSpec targetFormat) {
        int neededSize = AudioUtils.getByteCount(format, targetFormat);
        // This needs strictly more than neededSize bytes, while read() accepts exactly neededSize.
        return buffer.position() > neededSize;
    }

    // Read data from the buffer
    public synchronized boolean read(QNAudioFormat format, AudioUtils.FrameSpec targetFormat, ByteBuffer outputBuffer) {

        int neededSize = AudioUtils.getByteCount(this.format, targetFormat);

        if (neededSize > this.buffer.position()) {
            return false;
        }

        // This is a reference comparison, so an equal but distinct format object is resampled.
        if (format == this.format) {
            // No channel convertion is needed
            ByteBuffer tmpBuffer = buffer.duplicate();
            tmpBuffer.position(0);
            tmpBuffer.limit(neededSize);
            outputBuffer.clear();
            outputBuffer.put(tmpBuffer);

            // Drops the neededSize consumed bytes, shifts the rest to the start and returns to
            // write mode.
            buffer.flip();
            buffer.position(neededSize);
            buffer.compact();

        } else {
            // Channel convertion is needed
            if (resampler == null) {
                resampler = new AudioResampler(this.format, format);
                resampler.init();
            } else {
                // A different format object rebuilds the resampler.
                if (resampler.getOutputFormat() != format) {
                    // Requested output format has changed, recreate the resampler
                    resampler.release();
                    resampler = new AudioResampler(this.format, format);
                    resampler.init();
                }
            }
            int sizeResampled = resampler.resample(buffer, 0, neededSize, outputBuffer, 0);

            int sizeForOutputFormat = AudioUtils.getByteCount(format, targetFormat);

            // On a mismatch nothing is consumed before the exception.
            if (sizeResampled != sizeForOutputFormat) {
                throw new RuntimeException("sizeResampled != sizeForOutputFormat, sizeResampled=" + sizeResampled + ", sizeForOutputFormat=" + sizeForOutputFormat);
            }

            buffer.flip();
            buffer.position(neededSize);
            buffer.compact();

        }

        return true;
    }

    public synchronized void clear() {
        // Growth and stored data are discarded, and capacity returns to the constructor size.
        buffer = ByteBuffer.allocateDirect(bufferSize);
    }
}
