/*
 * Immutable audio settings: sample rate, channel count, bits per sample and bitrate, all fixed by
 * the constructor and only read afterwards.
 */
package com.qiniu.droid.rtc;

public class QNAudioQuality {
  private final int mBitrate;
  private final int mBitsPerSample;
  private final int mChannelCount;
  private final int mSampleRate;

  /**
   * Argument order differs from QNAudioFormat, which takes channels before sample rate.
   */
  public QNAudioQuality(int sampleRate, int channelCount, int bitsPerSample, int bitrate) {
    this.mSampleRate = sampleRate;
    this.mChannelCount = channelCount;
    this.mBitsPerSample = bitsPerSample;
    this.mBitrate = bitrate;
  }

  public int getSampleRate() {
    return this.mSampleRate;
  }

  public int getChannelCount() {
    return this.mChannelCount;
  }

  public int getBitsPerSample() {
    return this.mBitsPerSample;
  }

  public int getBitrate() {
    return this.mBitrate;
  }
}
