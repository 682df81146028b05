/*
 * Holds the options that QNRTCManager.initialize hands to the core: capture and encode formats,
 * codec and bitrate choices, audio processing switches, transport and bandwidth estimation
 * policies. Every setter returns this, so calls can be chained. Three switches depend on each
 * other. Turning AEC3 on sets both built-in-disable flags, and re-enabling either built-in
 * processor turns AEC3 off. toJsonObjectForSetting and toString each report only part of the
 * state.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.JsonHelper;

import org.json.JSONObject;

public class QNRTCSetting {
  /**
   * Fixed codec names and track ids; setters never change them.
   */
  public static final String VIDEO_CODEC = "H264";
  public static final String AUDIO_CODEC = "OPUS";
  public static final String VIDEO_TRACK_ID = "ARDAMSv0";
  public static final String AUDIO_TRACK_ID = "ARDAMSa0";
  /**
   * Starting size and frame rate for both video formats below: 640x480 at 20 fps.
   */
  public static final int DEFAULT_WIDTH = 640;
  public static final int DEFAULT_HEIGHT = 480;
  public static final int DEFAULT_FPS = 20;
  private static final String TAG = "QNRTCSetting";
  /**
   * FRONT unless setCameraID picks another facing.
   */
  private CAMERA_FACING_ID mCameraID = CAMERA_FACING_ID.FRONT;

  /**
   * Two separate objects, so replacing one format leaves the other at its default.
   */
  private QNVideoFormat mVideoEncodeFormat = new QNVideoFormat(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS);
  private QNVideoFormat mVideoPreviewFormat = new QNVideoFormat(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS);

  private boolean mHWCodecEnabled = true;
  /**
   * Plain ints default to 0 until their setters run; toJsonObjectForSetting writes that 0 as is.
   */
  private int mAudioBitrate;
  private int mVideoBitrate;
  @Deprecated
  private boolean mAudioEnabled = true;
  @Deprecated
  private boolean mVideoEnabled = true;
  @Deprecated
  private boolean mScreenCaptureEnabled = false;
  private boolean mDefaultAudioRouteToSpeakerphone = true;
  @Deprecated
  private boolean mExternalVideoInputEnabled = false;
  private boolean mExternalAudioInputEnabled = false;
  private boolean mMaintainResolution = false;
  /**
   * Kept in step with the two disable flags below by their setters.
   */
  private boolean mIsAEC3Enabled = false;

  private boolean mDisableBuildInAEC = false;
  private boolean mDisableBuildInNS = false;
  private boolean mIsStereo = false;
  @Deprecated
  private int mMinBitrate;
  @Deprecated
  private int mMaxBitrate;
  /**
   * Null until setFieldTrials is called.
   */
  private String mFieldTrials;
  /**
   * Defaults to forced UDP and TCC bandwidth estimation.
   */
  private TransportPolicy mTransportPolicy = TransportPolicy.FORCE_UDP;
  private BWEPolicy mBWEPolicy = BWEPolicy.TCC;
  private boolean mEncoderQualityMode = false;
  private boolean mIsLowAudioSampleRateEnabled = false;

  public QNRTCSetting setAudioBitrate(int audioBitrate) {
    mAudioBitrate = audioBitrate;
    return this;
  }

  public int getAudioBitrate() {
    return mAudioBitrate;
  }

  public QNRTCSetting setVideoBitrate(int videoBitrate) {
    mVideoBitrate = videoBitrate;
    return this;
  }

  public int getVideoBitrate() {
    return mVideoBitrate;
  }

  /**
   * Keeps the given object itself. A null here makes toString and toJsonObjectForSetting fail,
   * because both call methods on it.
   */
  public QNRTCSetting setVideoEncodeFormat(QNVideoFormat videoFormat) {
    mVideoEncodeFormat = videoFormat;
    return this;
  }

  public QNVideoFormat getVideoEncodeFormat() {
    return mVideoEncodeFormat;
  }

  public QNRTCSetting setVideoPreviewFormat(QNVideoFormat videoFormat) {
    mVideoPreviewFormat = videoFormat;
    return this;
  }

  public QNVideoFormat getVideoPreviewFormat() {
    return mVideoPreviewFormat;
  }

  public QNRTCSetting setCameraID(CAMERA_FACING_ID cameraID) {
    mCameraID = cameraID;

    return this;
  }

  public CAMERA_FACING_ID getCameraID() {
    return mCameraID;
  }

  public QNRTCSetting setHWCodecEnabled(boolean HWCodecEnabled) {
    mHWCodecEnabled = HWCodecEnabled;
    return this;
  }

  public boolean isMaintainResolution() {
    return mMaintainResolution;
  }

  public QNRTCSetting setMaintainResolution(boolean maintainResolution) {
    mMaintainResolution = maintainResolution;
    return this;
  }

  public boolean isHWCodecEnabled() {
    return mHWCodecEnabled;
  }

  @Deprecated
  public QNRTCSetting setVideoEnabled(boolean videoEnabled) {
    mVideoEnabled = videoEnabled;
    return this;
  }

  @Deprecated
  public boolean isVideoEnabled() {
    return mVideoEnabled;
  }

  @Deprecated
  public QNRTCSetting setAudioEnabled(boolean audioEnabled) {
    mAudioEnabled = audioEnabled;
    return this;
  }

  @Deprecated
  public boolean isAudioEnabled() {
    return mAudioEnabled;
  }

  @Deprecated
  public QNRTCSetting setBitrateRange(int minBitrate, int maxBitrate) {
    mMinBitrate = minBitrate;
    mMaxBitrate = maxBitrate;
    return this;
  }

  @Deprecated
  public int getMinBitrate() {
    return mMinBitrate;
  }

  @Deprecated
  public int getMaxBitrate() {
    return mMaxBitrate;
  }

  @Deprecated
  public QNRTCSetting setScreenCaptureEnabled(boolean enabled) {
    mScreenCaptureEnabled = enabled;
    return this;
  }

  @Deprecated
  public boolean isScreenCaptureEnabled() {
    return mScreenCaptureEnabled;
  }

  public boolean isDefaultAudioRouteToSpeakerphone() {
    return mDefaultAudioRouteToSpeakerphone;
  }

  public QNRTCSetting setDefaultAudioRouteToSpeakerphone(
      boolean defaultAudioRouteToSpeakerphone) {
    mDefaultAudioRouteToSpeakerphone = defaultAudioRouteToSpeakerphone;
    return this;
  }

  @Deprecated
  public QNRTCSetting setExternalVideoInputEnabled(boolean externalVideoInputEnabled) {
    this.mExternalVideoInputEnabled = externalVideoInputEnabled;
    return this;
  }

  @Deprecated
  public boolean isExternalVideoInputEnabled() {
    return mExternalVideoInputEnabled;
  }

  public QNRTCSetting setExternalAudioInputEnabled(boolean externalAudioInputEnabled) {
    this.mExternalAudioInputEnabled = externalAudioInputEnabled;
    return this;
  }

  public boolean isExternalAudioInputEnabled() {
    return mExternalAudioInputEnabled;
  }

  public boolean isDisableBuildInAEC() {
    return mDisableBuildInAEC;
  }

  public QNRTCSetting setDisableBuildInAEC(boolean disableBuildInAEC) {
    this.mDisableBuildInAEC = disableBuildInAEC;
    // Clearing the disable flag turns AEC3 off; setting it leaves AEC3 as it was.
    if (!mDisableBuildInAEC) {
      mIsAEC3Enabled = false;
    }
    return this;
  }

  public boolean isAEC3Enabled() {
    return mIsAEC3Enabled;
  }

  public QNRTCSetting setAEC3Enabled(boolean isAEC3Enabled) {
    this.mIsAEC3Enabled = isAEC3Enabled;
    // Enabling AEC3 forces both built-in disable flags to true. Disabling it leaves them alone, so
    // after setAEC3Enabled(true) then setAEC3Enabled(false) both flags stay true.
    if (mIsAEC3Enabled) {
      mDisableBuildInAEC = true;
      mDisableBuildInNS = true;
    }
    return this;
  }

  public boolean isDisableBuildInNS() {
    return mDisableBuildInNS;
  }

  public QNRTCSetting setDisableBuildInNS(boolean disableBuildInNS) {
    this.mDisableBuildInNS = disableBuildInNS;
    // Example: setAEC3Enabled(true) then setDisableBuildInNS(false) ends with AEC3 off and
    // built-in NS enabled. The AEC flag stays true.
    if (!mDisableBuildInNS) {
      mIsAEC3Enabled = false;
    }
    return this;
  }

  public boolean isStereo() {
    return mIsStereo;
  }

  public QNRTCSetting setStereo(boolean stereo) {
    this.mIsStereo = stereo;
    return this;
  }

  public String getFieldTrials() {
    return mFieldTrials;
  }

  public QNRTCSetting setFieldTrials(String fieldTrials) {
    this.mFieldTrials = fieldTrials;
    return this;
  }

  public TransportPolicy getTransportPolicy() {
    return this.mTransportPolicy;
  }

  public QNRTCSetting setTransportPolicy(TransportPolicy transportPolicy) {
    this.mTransportPolicy = transportPolicy;
    return this;
  }

  public BWEPolicy getBWEPolicy() {
    return this.mBWEPolicy;
  }

  public QNRTCSetting setBWEPolicy(BWEPolicy bWEPolicy) {
    this.mBWEPolicy = bWEPolicy;
    return this;
  }

  public boolean isEncoderQualityMode() {
    return mEncoderQualityMode;
  }

  public QNRTCSetting setEncoderQualityMode(boolean encoderQualityMode) {
    this.mEncoderQualityMode = encoderQualityMode;
    return this;
  }

  public QNRTCSetting setLowAudioSampleRateEnabled(boolean lowAudioSampleRateEnabled) {
    this.mIsLowAudioSampleRateEnabled = lowAudioSampleRateEnabled;
    return this;
  }

  public boolean isLowAudioSampleRateEnabled() {
    return mIsLowAudioSampleRateEnabled;
  }

  @Override
  public String toString() {
    // Reports only codec, resolution, audio-route, camera and format fields. Bitrates and audio
    // processing are left out.
    return "{ HWCodecEnabled: " + mHWCodecEnabled + ", MaintainResolution: " + mMaintainResolution +
        ", DefaultAudioRouteToSpeakerphone: " + mDefaultAudioRouteToSpeakerphone +
        ", cameraId: " + mCameraID + ", previewFormat: " + mVideoPreviewFormat.toString() +
        ", encodeFormat: " + mVideoEncodeFormat.toString() + "}";
  }

  /**
   * Builds a JSONObject from most non-deprecated options. Camera id, stereo, field trials, the BWE
   * policy and encoder quality mode are not included. Formats are nested through their own toJson.
   */
  public JSONObject toJsonObjectForSetting() {
    JSONObject object = new JSONObject();
    JsonHelper.put(object, "hWCodecEnabled", mHWCodecEnabled);
    JsonHelper.put(object, "maintainResolution", mMaintainResolution);
    JsonHelper.put(object, "defaultAudioRouteToSpeakerphone", mDefaultAudioRouteToSpeakerphone);
    JsonHelper.put(object, "previewFormat", mVideoPreviewFormat.toJson());
    JsonHelper.put(object, "encodeFormat", mVideoEncodeFormat.toJson());
    JsonHelper.put(object, "audioBitrate", mAudioBitrate);
    JsonHelper.put(object, "videoBitrate", mVideoBitrate);
    JsonHelper.put(object, "defaultAudioRouteToSpeakerphone", mDefaultAudioRouteToSpeakerphone);
    JsonHelper.put(object, "externalAudioInputEnabled", mExternalAudioInputEnabled);
    JsonHelper.put(object, "disableBuildInAEC", mDisableBuildInAEC);
    JsonHelper.put(object, "disableBuildInNS", mDisableBuildInNS);
    // Stored as the enum constant's name, such as "FORCE_UDP".
    JsonHelper.put(object, "transportPolicy", mTransportPolicy.toString());
    JsonHelper.put(object, "lowAudioSampleRateEnabled", mIsLowAudioSampleRateEnabled);
    JsonHelper.put(object, "aec3Enabled", mIsAEC3Enabled);
    return object;
  }

  public enum CAMERA_FACING_ID {
    ANY, BACK, FRONT
  }

  public enum TransportPolicy {
    FORCE_UDP, FORCE_TCP, PREFER_UDP
  }

  public enum BWEPolicy {
    TCC, GCC
  }
}
