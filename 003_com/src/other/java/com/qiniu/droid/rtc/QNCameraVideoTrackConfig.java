/*
 * Chainable settings for a camera video track: a tag, camera facing, capture config, encoder
 * config and multi-profile flag, with each setter returning this.
 */
package com.qiniu.droid.rtc;

public class QNCameraVideoTrackConfig {
  /**
   * Front camera unless changed.
   */
  private QNCameraFacing mCameraFacing = QNCameraFacing.FRONT;
  private boolean mMultiProfileEnabled;
  private String mTag;
  private QNVideoCaptureConfig mVideoCaptureConfig;
  private QNVideoEncoderConfig mVideoEncoderConfig;

  public QNCameraVideoTrackConfig() {
    this("");
  }

  /**
   * Defaults to the 640x480 capture preset and a fresh encoder config built from 640, 480, 20 and
   * 800, so each instance owns its own encoder config object.
   */
  public QNCameraVideoTrackConfig(String tag) {
    this.mVideoCaptureConfig = QNVideoCaptureConfigPreset.CAPTURE_640x480;
    this.mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 20, 800);
    this.mTag = tag;
  }

  public String getTag() {
    return this.mTag;
  }

  public QNCameraFacing getCameraFacing() {
    return this.mCameraFacing;
  }

  /**
   * Setters do not check for null; a null value is stored and returned as is.
   */
  public QNCameraVideoTrackConfig setCameraFacing(QNCameraFacing cameraFacing) {
    this.mCameraFacing = cameraFacing;
    return this;
  }

  public QNVideoCaptureConfig getVideoCaptureConfig() {
    return this.mVideoCaptureConfig;
  }

  public QNCameraVideoTrackConfig setVideoCaptureConfig(QNVideoCaptureConfig videoCaptureConfig) {
    this.mVideoCaptureConfig = videoCaptureConfig;
    return this;
  }

  public QNVideoEncoderConfig getVideoEncoderConfig() {
    return this.mVideoEncoderConfig;
  }

  public QNCameraVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig videoEncoderConfig) {
    this.mVideoEncoderConfig = videoEncoderConfig;
    return this;
  }

  public boolean isMultiProfileEnabled() {
    return this.mMultiProfileEnabled;
  }

  public QNCameraVideoTrackConfig setMultiProfileEnabled(boolean multiProfileEnabled) {
    this.mMultiProfileEnabled = multiProfileEnabled;
    return this;
  }
}
