/*
 * Holds the channel count, sample rate and bits per sample that describe audio data. equals and
 * hashCode both use all three values, so two formats with the same numbers match as map keys and
 * in sets.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.HashUtils;

/**
 * 音频数据格式。
 */
public class QNAudioFormat {
    private int mBitsPerSample;
    private int mSampleRate;
    private int mChannels;

    public QNAudioFormat() {
    }

    /**
     * 使用指定参数构建一个音频格式，用于传输音频数据。
     *
     * @param channels      音频数据通道数。
     * @param sampleRate    音频数据采样率。
     * @param bitsPerSample 音频数据量化位数。
     */
    public QNAudioFormat(int channels, int sampleRate, int bitsPerSample) {
        mChannels = channels;
        mSampleRate = sampleRate;
        mBitsPerSample = bitsPerSample;
    }

    /**
     * 获取音频数据量化位数。
     */
    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    /**
     * 设置音频数据量化位数。
     */
    public void setBitsPerSample(int bitsPerSample) {
        mBitsPerSample = bitsPerSample;
    }

    /**
     * 获取音频数据采样率。
     */
    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * 设置音频数据采样率。
     */
    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    /**
     * 获取音频数据通道数。
     */
    public int getChannels() {
        return mChannels;
    }

    /**
     * 设置音频数据通道数。
     */
    public void setChannels(int channels) {
        mChannels = channels;
    }

    @Override
    public boolean equals(Object o) {
        // Only another QNAudioFormat, including a subclass, can be equal, and null fails the
        // instanceof test and returns false.
        if (o instanceof QNAudioFormat) {
            QNAudioFormat tmp = (QNAudioFormat) o;
            return this.mBitsPerSample == tmp.mBitsPerSample
                    && this.mSampleRate == tmp.mSampleRate
                    && this.mChannels == tmp.mChannels;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from 23 and folds in each field that equals compares, so equal formats always
        // give equal hashes.
        int result = 23;
        result = HashUtils.combine(result, this.mBitsPerSample);
        result = HashUtils.combine(result, this.mSampleRate);
        result = HashUtils.combine(result, this.mChannels);
        return result;
    }
}
