/*
 * Settings for a custom audio track: a tag fixed at construction and an audio quality that starts
 * at the low preset.
 */
package com.qiniu.droid.rtc;

public class QNCustomAudioTrackConfig {
  private QNAudioQuality mAudioQuality = QNAudioQualityPreset.LOW;
  private String mTag;

  public QNCustomAudioTrackConfig() {
    this("");
  }

  public QNCustomAudioTrackConfig(String tag) {
    this.mTag = tag;
  }

  public String getTag() {
    return this.mTag;
  }

  public QNAudioQuality getAudioQuality() {
    return this.mAudioQuality;
  }

  /**
   * Returns this so calls can be chained.
   */
  public QNCustomAudioTrackConfig setAudioQuality(QNAudioQuality audioQuality) {
    this.mAudioQuality = audioQuality;
    return this;
  }
}
