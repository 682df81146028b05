/*
 * Holds a PCM audio format: bits per sample, sample rate and channel count. The no-argument
 * constructor leaves all three values at zero. Values are stored as given, with no range checks.
 * equals and hashCode both use exactly these three fields, so two instances with the same values
 * are equal and hash alike.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.util.HashUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class QNAudioFormat {

    public static final int SAMPLE_CHANNEL_MONO_COUNT = 1;
    public static final int SAMPLE_CHANNEL_STEREO_COUNT = 2;

    /**
     * Source-only marker with no members; it documents that channel values are the counts above,
     * but nothing restricts the value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {
    }

    // Bit Width
    private int mBitsPerSample;

    // Sample rate
    private int mSampleRate;

    // Sample Channel
    @Channel
    private int mChannels;

    public QNAudioFormat() {
        // Do nothing.
    }

    /**
     * 根据音频参数初始化
     *
     * @param channel       采样通道
     * @param sampleRate    采样率
     * @param bitsPerSample 采样位数
     */
    public QNAudioFormat(int channel, int sampleRate, int bitsPerSample) {
        this.mChannels = channel;
        this.mSampleRate = sampleRate;
        this.mBitsPerSample = bitsPerSample;
    }

    /**
     * 采样位数
     */
    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.mBitsPerSample = bitsPerSample;
    }

    /**
     * 采样率
     */
    public int getSampleRate() {
        return mSampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.mSampleRate = sampleRate;
    }

    /**
     * 声道个数
     */
    public int getChannels() {
        return mChannels;
    }

    public void setChannels(@Channel int channels) {
        this.mChannels = channels;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (obj instanceof QNAudioFormat) {
            QNAudioFormat format = (QNAudioFormat) obj;
            return mBitsPerSample == format.mBitsPerSample
                    && mSampleRate == format.mSampleRate
                    && mChannels == format.mChannels;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds bits, then rate, then channels into a fixed seed, so the field order changes the
        // result. It stays consistent with equals because both use the same three fields.
        return HashUtils.hash(HashUtils.hash(HashUtils.hash(23, mBitsPerSample), mSampleRate), mChannels);
    }
}
