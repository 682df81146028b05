/*
 * Value object describing PCM audio by channel count, sample rate and bits per sample, with
 * equality and hashing computed over all three fields.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.util.HashUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class QNAudioFormat {
  public static final int SAMPLE_CHANNEL_MONO_COUNT = 1;
  public static final int SAMPLE_CHANNEL_STEREO_COUNT = 2;
  private int mBitsPerSample;
  private int mChannels;
  private int mSampleRate;

  /**
   * Leaves every field at 0 until the setters fill them.
   */
  public QNAudioFormat() {
  }

  public QNAudioFormat(int channels, int sampleRate, int bitsPerSample) {
    this.mChannels = channels;
    this.mSampleRate = sampleRate;
    this.mBitsPerSample = bitsPerSample;
  }

  public int getBitsPerSample() {
    return this.mBitsPerSample;
  }

  public void setBitsPerSample(int bitsPerSample) {
    this.mBitsPerSample = bitsPerSample;
  }

  public int getSampleRate() {
    return this.mSampleRate;
  }

  public void setSampleRate(int sampleRate) {
    this.mSampleRate = sampleRate;
  }

  public int getChannels() {
    return this.mChannels;
  }

  public void setChannels(int channels) {
    this.mChannels = channels;
  }

  public String toString() {
    return "QNAudioFormat{mChannels=" + this.mChannels + ", mSampleRate=" + this.mSampleRate + ", mBitsPerSample=" + this.mBitsPerSample + '}';
  }

  /**
   * Two formats are equal when all three fields match; any other type, including null, gives
   * false.
   */
  public boolean equals(Object obj) {
    if ((obj instanceof QNAudioFormat)) {
      QNAudioFormat op = (QNAudioFormat)obj;
      return this.mBitsPerSample == op.mBitsPerSample && this.mSampleRate == op.mSampleRate && this.mChannels == op.mChannels;
    } else {
      return false;
    }
  }

  /**
   * Folds the fields into a seed of 23 in the fixed order bits, rate, channels, so formats that
   * are equal always hash alike.
   */
  public int hashCode() {
    int result = 23;
    result = HashUtils.hashValue(result, this.mBitsPerSample);
    result = HashUtils.hashValue(result, this.mSampleRate);
    result = HashUtils.hashValue(result, this.mChannels);
    return result;
  }

  /**
   * Kept only in source, so it is absent at runtime, and it declares no members of its own.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Channel {
  }
}
