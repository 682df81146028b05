package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;

/**
 * 音视频设置
 */
public class QNRTCSetting {
    private static final String TAG = "QNRTCSetting";

    /**
     * 视频编码器
     */
    public static final String VIDEO_CODEC = "H264";
    /**
     * 音频编码器
     */
    public static final String AUDIO_CODEC = "OPUS";

    /**
     * 视频 TrackID
     */
    @Deprecated
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    /**
     * 音频 TrackID
     */
    @Deprecated
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";

    /**
     * 默认推流宽
     */
    public static final int DEFAULT_WIDTH = 640;
    /**
     * 默认推流高
     */
    public static final int DEFAULT_HEIGHT = 480;
    /**
     * 默认帧率
     */
    public static final int DEFAULT_FPS = 20;
    /**
     * 默认视频码率
     */
    public static final int DEFAULT_VIDEO_BITRATE = 800000;
    /**
     * 默认音频码率
     */
    public static final int DEFAULT_AUDIO_BITRATE = 100000;

    /**
     * 视频摄像头
     */
    public enum QNCameraFacing {
        /**
         * 后置摄像头
         */
        BACK,
        /**
         * 前置摄像头
         */
        FRONT
    }

    /**
     * 传输策略
     */
    public enum TransportPolicy {
        /**
         * 只使用 udp 传输
         */
        FORCE_UDP,
        /**
         * 只使用 tcp 传输
         */
        FORCE_TCP,
        /**
         * 优先使用 udp 传输
         */
        PREFER_UDP
    }

    /**
     * 带宽预估策略
     */
    public enum BWEPolicy {
        /**
         * Transport-cc
         */
        TCC,
        /**
         * Google Congestion Controller
         */
        GCC
    }

    /**
     * These four deprecated bitrate fields keep whatever value they are given, with no range
     * check. The defaults are 100000 bps (100 kbps) for audio and 800000 bps (800 kbps) for video.
     */
    @Deprecated
    private int mAudioBitrate = DEFAULT_AUDIO_BITRATE;
    @Deprecated
    private int mVideoBitrate = DEFAULT_VIDEO_BITRATE;
    /**
     * The min and max bitrates start at 0, because that is the int default and no initializer is
     * given. Neither one is written by toJsonObjectForSetting.
     */
    @Deprecated
    private int mMinBitrate;
    @Deprecated
    private int mMaxBitrate;

    private QNCameraFacing mCameraID = QNCameraFacing.FRONT;
    /**
     * The encode and preview formats start as two separate objects with the same values, 640x480
     * at 20 fps. Changing one object leaves the other unchanged. The setters store the reference
     * they are given, so later changes to that object show up here.
     */
    private QNVideoFormat mVideoEncodeFormat = new QNVideoFormat(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS);
    private QNVideoFormat mVideoPreviewFormat = new QNVideoFormat(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS);

    private boolean mHWCodecEnabled = true;

    @Deprecated
    private boolean mAudioEnabled = true;
    @Deprecated
    private boolean mVideoEnabled = true;
    @Deprecated
    private boolean mScreenCaptureEnabled = false;

    /**
     * This one field sits behind two setter/getter pairs and is written under three JSON keys.
     * Changing it through any of them changes all of them.
     */
    private boolean mDefaultPlaybackDeviceToSpeakerphone = true;
    @Deprecated
    private boolean mExternalVideoInputEnabled = false;
    private boolean mExternalAudioInputEnabled = false;
    private boolean mMaintainResolution = false;

    /**
     * AEC3 and the two built-in flags are linked by their setters. Enabling AEC3 forces both
     * built-in flags to true. Setting either built-in flag to false turns AEC3 off.
     */
    private boolean mIsAEC3Enabled = true;
    private boolean mDisableBuildInAEC = false;
    private boolean mDisableBuildInNS = false;
    private boolean mIsStereo = false;

    /**
     * This stays null until setFieldTrials is called. toJsonObjectForSetting does not write it.
     */
    private String mFieldTrials;

    /**
     * Only the transport policy is written to JSON. The BWE policy, the stereo flag and the
     * encoder quality mode are not.
     */
    private TransportPolicy mTransportPolicy = TransportPolicy.FORCE_UDP;
    private BWEPolicy mBWEPolicy = BWEPolicy.TCC;

    private boolean mEncoderQualityMode = false;

    private boolean mIsLowAudioSampleRateEnabled = true;

    private boolean mIsCommunicationModeOn = true;

    /**
     * 设置音频码率
     *
     * @param audioBitrate 音频码率 (单位 bps)
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setAudioBitrate(int audioBitrate) {
        mAudioBitrate = audioBitrate;
        return this;
    }


    /**
     * 获取音频码率
     *
     * @return 音频码率 (单位 bps)
     */
    @Deprecated
    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    /**
     * 设置视频码率
     *
     * @param videoBitrate 视频码率 (单位 bps)
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setVideoBitrate(int videoBitrate) {
        mVideoBitrate = videoBitrate;
        return this;
    }

    /**
     * 获取视频编码码率
     *
     * @return 视频编码码率 (单位 bps)
     */
    @Deprecated
    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    /**
     * 设置视频编码质量
     *
     * @param videoFormat 编码格式
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setVideoEncodeFormat(QNVideoFormat videoFormat) {
        mVideoEncodeFormat = videoFormat;
        return this;
    }

    /**
     * 获取视频编码格式
     *
     * @return QNVideoFormat
     */
    @Deprecated
    public QNVideoFormat getVideoEncodeFormat() {
        return mVideoEncodeFormat;
    }

    /**
     * 设置视频预览格式
     *
     * @param videoFormat 预览格式
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setVideoPreviewFormat(QNVideoFormat videoFormat) {
        // This writes the same field as setCameraPreviewFormat. A null value is accepted here but
        // makes toString and toJsonObjectForSetting throw NullPointerException.
        mVideoPreviewFormat = videoFormat;
        return this;
    }

    /**
     * 获取视频预览格式
     *
     * @return QNVideoFormat
     */
    @Deprecated
    public QNVideoFormat getVideoPreviewFormat() {
        return mVideoPreviewFormat;
    }

    /**
     * 设置视频预览格式
     *
     * @param videoFormat 视频预览格式
     * @return QNRTCSetting
     */
    public QNRTCSetting setCameraPreviewFormat(QNVideoFormat videoFormat) {
        // This shares its field with the deprecated setVideoPreviewFormat. Whichever setter is
        // called last wins.
        mVideoPreviewFormat = videoFormat;
        return this;
    }

    /**
     * 获取视频预览格式
     *
     * @return QNVideoFormat
     */
    public QNVideoFormat getCameraPreviewFormat() {
        return mVideoPreviewFormat;
    }

    /**
     * 设置使用的摄像头 ID
     *
     * @param cameraID 摄像头 ID
     * @return QNRTCSetting
     */
    public QNRTCSetting setCameraID(QNCameraFacing cameraID) {
        mCameraID = cameraID;
        return this;
    }

    /**
     * 获取使用的摄像头 ID
     *
     * @return QNCameraFacing
     */
    public QNCameraFacing getCameraID() {
        return mCameraID;
    }

    /**
     * 设置是否使用硬编码 默认使用硬编码
     *
     * @param enabled 硬编码标记
     * @return QNRTCSetting
     */
    public QNRTCSetting setHWCodecEnabled(boolean enabled) {
        mHWCodecEnabled = enabled;
        return this;
    }

    /**
     * 获取是否维持分辨率模式
     *
     * @return 是否维持
     */
    public boolean isMaintainResolution() {
        return mMaintainResolution;
    }

    /**
     * 设置是否维持分辨率模式
     *
     * @param maintainResolution true 不允许在底层 sdk 修改分辨率；false 允许在底层 sdk 修改分辨率
     * @return QNRTCSetting
     */
    public QNRTCSetting setMaintainResolution(boolean maintainResolution) {
        mMaintainResolution = maintainResolution;
        return this;
    }

    /**
     * 获取是否使用硬编码
     *
     * @return 硬编码标记
     */
    public boolean isHWCodecEnabled() {
        return mHWCodecEnabled;
    }

    /**
     * 设置是否推送视频流
     *
     * @param enable 是否发布视频流标记
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setVideoEnabled(boolean enable) {
        mVideoEnabled = enable;
        return this;
    }

    /**
     * 获取是否推送视频流
     *
     * @return 是否发布视频流
     */
    @Deprecated
    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    /**
     * 设置是否推送音频流
     *
     * @param enable 是否发布音频标记
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setAudioEnabled(boolean enable) {
        mAudioEnabled = enable;
        return this;
    }

    /**
     * 获取是否推送音频流
     *
     * @return 是否发布音频流
     */
    @Deprecated
    public boolean isAudioEnabled() {
        return mAudioEnabled;
    }

    /**
     * 设置码率范围
     *
     * @param minBitrate 最小码率 (单位 bps)
     * @param maxBitrate 最大码率 (单位 bps)
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setBitrateRange(int minBitrate, int maxBitrate) {
        // Both values are stored as given. Nothing checks that minBitrate <= maxBitrate.
        mMinBitrate = minBitrate;
        mMaxBitrate = maxBitrate;
        return this;
    }

    /**
     * 获取最小码率
     *
     * @return 最小码率 (单位 bps)
     */
    @Deprecated
    public int getMinBitrate() {
        return mMinBitrate;
    }

    /**
     * 获取最大码率
     *
     * @return 最大码率 (单位 bps)
     */
    @Deprecated
    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    /**
     * 设置是否支持录屏模式
     *
     * @param enable 录屏模式
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setScreenCaptureEnabled(boolean enable) {
        mScreenCaptureEnabled = enable;
        return this;
    }

    /**
     * 获取是否支持录屏模式
     *
     * @return 录屏模式
     */
    @Deprecated
    public boolean isScreenCaptureEnabled() {
        return mScreenCaptureEnabled;
    }


    /**
     * 音频播放设备是否默认为外部扬声器
     *
     * @return 是否默认为外部扬声器
     */
    @Deprecated
    public boolean isDefaultAudioRouteToSpeakerphone() {
        return mDefaultPlaybackDeviceToSpeakerphone;
    }

    /**
     * 设置音频播放设备是否默认为外部扬声器
     *
     * @param defaultAudioRouteToSpeakerphone 是否默认为外部扬声器
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setDefaultAudioRouteToSpeakerphone(boolean defaultAudioRouteToSpeakerphone) {
        // This writes the same field as setDefaultPlaybackDeviceToSpeakerphone.
        mDefaultPlaybackDeviceToSpeakerphone = defaultAudioRouteToSpeakerphone;
        return this;
    }

    /**
     * 主动播放声音是否为外放
     *
     * @return 是否外放
     */
    public boolean isDefaultPlaybackDeviceToSpeakerphone() {
        return mDefaultPlaybackDeviceToSpeakerphone;
    }

    /**
     * 设置主动播放声音是否外放
     *
     * @param defaultAudioRouteToSpeakerphone 是否外放标记
     * @return QNRTCSetting
     */
    public QNRTCSetting setDefaultPlaybackDeviceToSpeakerphone(boolean defaultAudioRouteToSpeakerphone) {
        mDefaultPlaybackDeviceToSpeakerphone = defaultAudioRouteToSpeakerphone;
        return this;
    }

    /**
     * 设置是否支持外部视频输入
     *
     * @param enable 外部输入标记
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setExternalVideoInputEnabled(boolean enable) {
        mExternalVideoInputEnabled = enable;
        return this;
    }

    /**
     * 获取是否支持外部视频输入
     *
     * @return 外部输入标记
     */
    @Deprecated
    public boolean isExternalVideoInputEnabled() {
        return mExternalVideoInputEnabled;
    }

    /**
     * 设置是否支持外部音频输入
     *
     * @param enable 外部输入标记
     * @return QNRTCSetting
     */
    public QNRTCSetting setExternalAudioInputEnabled(boolean enable) {
        mExternalAudioInputEnabled = enable;
        return this;
    }

    /**
     * 获取是否支持外部音频输入
     *
     * @return 外部输入标记
     */
    public boolean isExternalAudioInputEnabled() {
        return mExternalAudioInputEnabled;
    }

    /**
     * 设置是否禁用内置声音回消除，默认为 false，即默认使用系统自带的回声消除
     *
     * @param disableBuildInAEC 是否禁用系统自带的声音回消除
     * @return QNRTCSetting
     */
    public QNRTCSetting setDisableBuildInAEC(boolean disableBuildInAEC) {
         // Passing false also switches AEC3 off. Passing true leaves AEC3 unchanged. Call order
         // therefore matters: setAEC3Enabled(true) followed by setDisableBuildInAEC(false) ends
         // with AEC3 off and built-in NS still disabled.
         mDisableBuildInAEC = disableBuildInAEC;
         if (!mDisableBuildInAEC) {
             mIsAEC3Enabled = false;
         }
         return this;
    }

    public boolean isDisableBuildInAEC() {
        return mDisableBuildInAEC;
    }

    /**
     * 是否启用 AEC3 回声消除算法，默认为 true
     *
     * @param enable 是否开启 AEC3，为 true 时禁用系统自带的声音回消除和噪声抑制
     * @return QNRTCSetting
     */
    public QNRTCSetting setAEC3Enabled(boolean enable) {
        // Enabling AEC3 forces both built-in AEC and built-in NS to be disabled. Disabling AEC3
        // does not restore them; they keep whatever values they already had.
        mIsAEC3Enabled = enable;
        if (mIsAEC3Enabled) {
            mDisableBuildInAEC = true;
            mDisableBuildInNS = true;
        }
        return this;
    }

    public boolean isAEC3Enabled() {
        return mIsAEC3Enabled;
    }

    /**
     * 设置是否禁用内置噪声抑制，默认为 false，即默认使用系统自带的噪声抑制
     *
     * @param disableBuildInNS 是否禁用系统自带的噪声抑制
     * @return QNRTCSetting
     */
    public QNRTCSetting setDisableBuildInNS(boolean disableBuildInNS) {
        // Passing false also switches AEC3 off, just as setDisableBuildInAEC does. Passing true
        // does not turn AEC3 back on.
        mDisableBuildInNS = disableBuildInNS;
        if (!mDisableBuildInNS) {
            mIsAEC3Enabled = false;
        }
        return this;
    }

    public boolean isDisableBuildInNS() {
        return mDisableBuildInNS;
    }

    /**
     * 设置音频是否为立体声，默认为 false
     *
     * @param stereo 是否开启立体声
     * @return QNRTCSetting
     */
    public QNRTCSetting setStereo(boolean stereo) {
        mIsStereo = stereo;
        return this;
    }

    public boolean isStereo() {
        return mIsStereo;
    }

    /**
     * 设置 field trial 字符串
     *
     * @param fieldTrials fieldTrials 字符串
     * @return QNRTCSetting
     */
    public QNRTCSetting setFieldTrials(String fieldTrials) {
        mFieldTrials = fieldTrials;
        return this;
    }

    public String getFieldTrials() {
        return mFieldTrials;
    }

    /**
     * 获取传输策略
     *
     * @return TransportPolicy {@link TransportPolicy}
     */
    public TransportPolicy getTransportPolicy() {
        return mTransportPolicy;
    }

    /**
     * 设置传输策略
     *
     * @param transportPolicy {@link TransportPolicy}
     * @return QNRTCSetting
     */
    public QNRTCSetting setTransportPolicy(TransportPolicy transportPolicy) {
        mTransportPolicy = transportPolicy;
        return this;
    }

    /**
     * 获取带宽预估策略
     *
     * @return BWEPolicy {@link BWEPolicy}
     */
    public BWEPolicy getBWEPolicy() {
        return mBWEPolicy;
    }

    /**
     * 设置带宽预估策略
     *
     * @param BWEPolicy {@link BWEPolicy}
     * @return QNRTCSetting
     */
    public QNRTCSetting setBWEPolicy(BWEPolicy BWEPolicy) {
        mBWEPolicy = BWEPolicy;
        return this;
    }

    /**
     * 获取是否开启编码器质量模式
     *
     * @return true 启用编码器质量模式
     */
    public boolean isEncoderQualityMode() {
        return mEncoderQualityMode;
    }

    /**
     * 设置是否开启编码器质量模式
     *
     * @param encoderQualityMode true 启用编码器质量模式
     * @return QNRTCSetting
     */
    public QNRTCSetting setEncoderQualityMode(boolean encoderQualityMode) {
        this.mEncoderQualityMode = encoderQualityMode;
        return this;
    }

    /**
     * 设置是否使用低音频采样率
     *
     * @param enable 是否使用低音频采样率
     * @return QNRTCSetting
     */
    public QNRTCSetting setLowAudioSampleRateEnabled(boolean enable) {
        mIsLowAudioSampleRateEnabled = enable;
        return this;
    }

    /**
     * 获取是否使用低音频采样率
     *
     * @return 低音频采样率标记
     */
    public boolean isLowAudioSampleRateEnabled() {
        return mIsLowAudioSampleRateEnabled;
    }

    /**
     * 获取使用系统声音类型，默认为通讯模式
     *
     * @return true for communication, false for media
     */
    public boolean isCommunicationModeOn() {
        return mIsCommunicationModeOn;
    }

    /**
     * 设置使用系统声音类型
     *
     * @param communicationModeOn true for communication, false for media
     * @return QNRTCSetting
     */
    public QNRTCSetting setCommunicationModeOn(boolean communicationModeOn) {
        mIsCommunicationModeOn = communicationModeOn;
        return this;
    }

    @Override
    public String toString() {
        // This calls toString on both formats, so it throws NullPointerException if either format
        // was set to null.
        return "{ HWCodecEnabled: "  + mHWCodecEnabled +
                ", MaintainResolution: " + mMaintainResolution +
                ", DefaultPlaybackDeviceToSpeakerphone: " + mDefaultPlaybackDeviceToSpeakerphone +
                ", cameraId: " +  mCameraID +
                ", previewFormat: " + mVideoPreviewFormat.toString() +
                ", encodeFormat: " + mVideoEncodeFormat.toString() +
                ", communicationModeOn: " + mIsCommunicationModeOn +
                "}";
    }

    public JSONObject toJsonObjectForSetting() {
        // Deprecated audio and video bitrates are still written. Min/max bitrate, stereo, field
        // trials, BWE policy, encoder quality mode and the deprecated enable flags are left out.
        JSONObject JsonObjectForSetting = new JSONObject();
        JsonUtils.put(JsonObjectForSetting, "hWCodecEnabled", mHWCodecEnabled);
        JsonUtils.put(JsonObjectForSetting, "maintainResolution", mMaintainResolution);
        // The speakerphone field is written under three keys here:
        // defaultAudioRouteToSpeakerphone, defaultPlaybackDeviceToSpeakerphone and
        // routeToSpeakerphone. All three always carry the same value.
        JsonUtils.put(JsonObjectForSetting, "defaultAudioRouteToSpeakerphone", mDefaultPlaybackDeviceToSpeakerphone);
        // toJson is called on both formats, so a null preview or encode format throws
        // NullPointerException here.
        JsonUtils.put(JsonObjectForSetting, "previewFormat", mVideoPreviewFormat.toJson());
        JsonUtils.put(JsonObjectForSetting, "encodeFormat", mVideoEncodeFormat.toJson());
        JsonUtils.put(JsonObjectForSetting, "audioBitrate", mAudioBitrate);
        JsonUtils.put(JsonObjectForSetting, "videoBitrate", mVideoBitrate);
        JsonUtils.put(JsonObjectForSetting, "defaultPlaybackDeviceToSpeakerphone", mDefaultPlaybackDeviceToSpeakerphone);
        JsonUtils.put(JsonObjectForSetting, "externalAudioInputEnabled", mExternalAudioInputEnabled);
        JsonUtils.put(JsonObjectForSetting, "disableBuildInAEC", mDisableBuildInAEC);
        JsonUtils.put(JsonObjectForSetting, "disableBuildInNS", mDisableBuildInNS);
        // TransportPolicy does not override toString, so this writes the constant name, for
        // example "FORCE_UDP". A null policy throws NullPointerException.
        JsonUtils.put(JsonObjectForSetting, "transportPolicy", mTransportPolicy.toString());
        JsonUtils.put(JsonObjectForSetting, "lowAudioSampleRateEnabled", mIsLowAudioSampleRateEnabled);
        JsonUtils.put(JsonObjectForSetting, "aec3Enabled", mIsAEC3Enabled);
        JsonUtils.put(JsonObjectForSetting, "communicationModeOn", mIsCommunicationModeOn);
        // name() gives "FRONT" or "BACK". A null camera set through setCameraID throws
        // NullPointerException here.
        JsonUtils.put(JsonObjectForSetting, "cameraID", mCameraID.name());
        JsonUtils.put(JsonObjectForSetting, "routeToSpeakerphone", mDefaultPlaybackDeviceToSpeakerphone);

        return JsonObjectForSetting;
    }
}
