/*
 * Holds one chunk of PCM audio: a ByteBuffer, with the offset and byte size of the samples in it,
 * a nanosecond timestamp and a QNAudioFormat. The two shorter constructors pass offset 0 and
 * timestamp 0 to the full constructor. The sample getters read through the format object.
 */
package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

/**
 * 音频帧。
 */
public class QNAudioFrame {

    /**
     * 音频数据 buffer 。
     */
    public ByteBuffer buffer;

    /**
     * pcm 数据在 buffer 中的偏移量。
     */
    public int offset;

    /**
     * 以 byte 为单位的 pcm 数据大小。
     */
    public int size;

    /**
     * 音频帧时间戳，以纳秒为单位。
     */
    public long timestampNs;

    /**
     * 音频格式。
     */
    public QNAudioFormat format;

    /**
     * QNAudioFormat takes channels first, then sample rate, then bits per sample, which is the
     * reverse of this constructor's order.
     */
    public QNAudioFrame(ByteBuffer buffer, int size, int bitsPerSample, int sampleRate, int numberOfChannels) {
        this(buffer, 0, size, 0, new QNAudioFormat(numberOfChannels, sampleRate, bitsPerSample));
    }

    public QNAudioFrame(ByteBuffer buffer, int size, QNAudioFormat audioFormat) {
        this(buffer, 0, size, 0, audioFormat);
    }

    public QNAudioFrame(ByteBuffer buffer, int offset, int size, long timestampNs, QNAudioFormat format) {
        this.buffer = buffer;
        this.offset = offset;
        this.size = size;
        this.timestampNs = timestampNs;
        this.format = format;
    }

    public ByteBuffer getData() {
        return buffer;
    }

    public int getSize() {
        return size;
    }

    /**
     * These three getters dereference format, so a frame built with a null format throws
     * NullPointerException here.
     */
    public int getBitsPerSample() {
        return format.getBitsPerSample();
    }

    public int getSampleRate() {
        return format.getSampleRate();
    }

    public int getNumberOfChannels() {
        return format.getChannels();
    }
}
