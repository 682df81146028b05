/*
 * Converts PCM byte arrays from a source format to a target format through a native transformer
 * handle. resample creates the transformer on first use and rebuilds the native handle and output
 * buffer whenever the source format differs from the last one. It then copies the input into a
 * reusable direct buffer and copies the native result into a new array. Both public methods are
 * synchronized, so the handle and buffers never change during a call. After release, resample
 * returns null.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.util.NativeLibraryLoader;
import com.qiniu.droid.rtc.util.RtcLog;

import java.nio.ByteBuffer;

/**
 * Resample audio.
 */
public final class AudioResampler {
    /**
     * Read once when the class loads; if the native library is not loaded, every resample call
     * logs an error and returns null.
     */
    private static final boolean mixAvailable = NativeLibraryLoader.Holder.INSTANCE.isLoaded();

    private long nativeHandle = 0;
    private QNAudioFormat sourceFormat;
    private RTCAudioTransformer transformer;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;
    private volatile boolean released;

    public final synchronized byte[] resample(byte[] srcData, QNAudioFormat srcFormat, QNAudioFormat audioFormat) {
        if (released) {
            return null;
        }

        if (srcData.length == 0) {
            return null;
        }

        if (!mixAvailable) {
            RtcLog.error("audio mix module is not available !!!");
            return null;
        }

        if (transformer == null) {
            transformer = new RTCAudioTransformer();
        }

        // Only a change of source format causes a rebuild, and the target format is read at that
        // moment; the old handle is destroyed first so only one native instance exists.
        if (sourceFormat == null || !sourceFormat.equals(srcFormat)) {
            if (nativeHandle != 0) {
                transformer.destroy(nativeHandle);
            }
            sourceFormat = srcFormat;
            nativeHandle = transformer.init(sourceFormat.getSampleRate(), sourceFormat.getChannels(), sourceFormat.getBitsPerSample(),
                    audioFormat.getSampleRate(), audioFormat.getChannels(), audioFormat.getBitsPerSample());
            // Capacity is one second of target audio, e.g. 2 channels × 48000 Hz × 16 bits / 8 =
            // 192000 bytes.
            outputBuffer = ByteBuffer.allocateDirect(
                    audioFormat.getChannels() * audioFormat.getSampleRate() * audioFormat.getBitsPerSample() / 8);
            RtcLog.info("resampleAudioBuffer allocate frame " + outputBuffer);
        }

        // The input buffer only grows; a smaller frame reuses it after clear() resets position to
        // 0.
        if (inputBuffer == null || inputBuffer.capacity() < srcData.length) {
            inputBuffer = ByteBuffer.allocateDirect(srcData.length);
        } else {
            inputBuffer.clear();
        }
        inputBuffer.put(srcData);
        // flip sets the limit to srcData.length and the position to 0, so the native call reads
        // from offset 0.
        inputBuffer.flip();

        int sizeInBytes = transformer.resample(nativeHandle, inputBuffer, inputBuffer.position(), srcData.length, outputBuffer, outputBuffer.position());

        // reset the position of the buffer to the beginning
        outputBuffer.rewind();
        byte[] resultData = new byte[sizeInBytes];
        outputBuffer.get(resultData, 0, sizeInBytes);
        // Resetting the buffer lets the next call write from position 0 again.
        outputBuffer.clear();
        return resultData;
    }

    public final synchronized void release() {
        // Set first, so any later resample returns null at once.
        released = true;
        if (transformer != null) {
            if (nativeHandle != 0) {
                transformer.destroy(nativeHandle);
                nativeHandle = 0;
            }
            sourceFormat = null;
            transformer = null;
        }
        if (inputBuffer != null) {
            inputBuffer.clear();
            inputBuffer = null;
        }
        if (outputBuffer != null) {
            outputBuffer.clear();
            outputBuffer = null;
        }
    }
}
