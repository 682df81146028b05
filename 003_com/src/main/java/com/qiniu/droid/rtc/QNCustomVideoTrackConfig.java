/*
 * Builder-style settings for a custom video track: a tag, an encoder config and a multi-profile
 * flag, with setters returning this for chaining.
 */
package com.qiniu.droid.rtc;

public class QNCustomVideoTrackConfig {
  private boolean mMultiProfileEnabled;
  private String mTag;
  private QNVideoEncoderConfig mVideoEncoderConfig;

  /**
   * An empty tag is used when none is given.
   */
  public QNCustomVideoTrackConfig() {
    this("");
  }

  public QNCustomVideoTrackConfig(String tag) {
    // Each instance starts with its own encoder config built from 640, 480, 20 and 800,
    // replaceable through the setter.
    this.mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 20, 800);
    this.mTag = tag;
  }

  public QNVideoEncoderConfig getVideoEncoderConfig() {
    return this.mVideoEncoderConfig;
  }

  public QNCustomVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig videoEncoderConfig) {
    this.mVideoEncoderConfig = videoEncoderConfig;
    return this;
  }

  public String getTag() {
    return this.mTag;
  }

  /**
   * False until set, since booleans default to false.
   */
  public boolean isMultiProfileEnabled() {
    return this.mMultiProfileEnabled;
  }

  public QNCustomVideoTrackConfig setMultiProfileEnabled(boolean multiProfileEnabled) {
    this.mMultiProfileEnabled = multiProfileEnabled;
    return this;
  }
}
