package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.JsonFieldWriter;

import org.json.JSONObject;

/**
 * 设置 SDK 内部的配置选项，
 *
 * SDK 支持了一些内部的自定义配置选项，请参照下表查看各选项说明：
 *
 * 配置类型     |   默认值  |   说明
 * ---------- | ---   |   ---
 * 初始码率    | 800000    |   表示开始推流时的视频码率
 * FPS  | 20  |   SDK 发送视频帧时遵循的帧率
 * 编码尺寸    | 640*480   |   SDK 编码时遵循的视频尺寸
 */
public class QNRTCSetting {
    /**
     * Log tag for this class.
     */
    private static final String TAG = "QNRTCSetting";

    /**
     * 默认的 SDK 内部使用的音、视频编码器类型
     */
    public static final String VIDEO_CODEC = "H264";
    public static final String AUDIO_CODEC = "OPUS";
    /**
     * 音、视频默认的流标识
     *
     * @deprecated 该属性将会被忽略
     */
    @Deprecated
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    @Deprecated
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";

    /**
     * 表示 SDK 使用的默认值
     */
    public static final int DEFAULT_WIDTH = 640;
    public static final int DEFAULT_HEIGHT = 480;
    public static final int DEFAULT_FPS = 20;
    /**
     * 800 * 1000 = 800000 bps, the initial bitrate listed in the class table.
     */
    public static final int DEFAULT_VIDEO_BITRATE = 800 * 1000;
    /**
     * 16 * 1000 * 4 = 64000 bps, that is 64 kbps.
     */
    public static final int DEFAULT_AUDIO_BITRATE = 16 * 1000 * 4;

    /**
     * SDK 要使用的音频码率
     */
    private int mAudioBitrate = DEFAULT_AUDIO_BITRATE;

    /**
     * SDK 要使用的视频码率
     */
    private int mVideoBitrate = DEFAULT_VIDEO_BITRATE;

    /**
     * SDK 要使用的最小视频码率
     *
     * @deprecated 该配置将会被忽略
     */
    @Deprecated
    private int mMinBitrate;

    /**
     * SDK 要使用的最大视频码率
     *
     * @deprecated 该配置将会被忽略
     */
    @Deprecated
    private int mMaxBitrate;

    /**
     * toJsonObjectForSetting writes the constant name, so renaming a constant changes the
     * serialized value.
     */
    public enum CAMERA_FACING_ID {
        ANY, BACK, FRONT
    }

    /**
     * Written to JSON through toString(), which for this enum is the constant name, e.g.
     * "FORCE_UDP".
     */
    public enum TransportPolicy {
        FORCE_UDP, FORCE_TCP, PREFER_UDP
    }

    /**
     * Read through getBWEPolicy; toJsonObjectForSetting does not write it.
     */
    public enum BWEPolicy {
        TCC, GCC
    }

    /**
     * 摄像头编号
     */
    private CAMERA_FACING_ID mCameraID = CAMERA_FACING_ID.FRONT;

    /**
     * 编码视频尺寸
     */
    private QNVideoFormat mVideoEncodeFormat = new QNVideoFormat(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS);

    /**
     * 预览视频尺寸
     */
    private QNVideoFormat mVideoPreviewFormat = new QNVideoFormat(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS);

    /**
     * SDK 是否使用硬件编解码器
     */
    private boolean mHWCodecEnabled = true;

    /**
     * 是否禁止音频
     *
     * @deprecated SDK 将不受此参数的影响
     */
    @Deprecated
    private boolean mAudioEnabled = true;

    /**
     * 是否禁止视频
     * @deprecated SDK 将不受此参数的影响
     */
    @Deprecated
    private boolean mVideoEnabled = true;

    /**
     * 是否只使用屏幕采集为视频源
     *
     * @deprecated 该配置将会被忽略
     */
    @Deprecated
    private boolean mScreenCaptureEnabled = false;

    /**
     * 默认的麦克风输出（听音筒/扬声器）
     * <p>
     * true - 扬声器
     * false - 听音筒
     */
    private boolean mDefaultAudioRouteToSpeakerphone = true;

    /**
     * 外部视频源输入开关。
     *
     * @deprecated 该配置将会被忽略
     */
    @Deprecated
    private boolean mExternalVideoInputEnabled = false;

    /**
     * 外部音频源输入开关。
     */
    private boolean mExternalAudioInputEnabled = false;

    /**
     * 保持宽高比
     * <p>
     * 保持编码宽高比，即在保持捕获数据源始终保持与编码的宽高比相同（将捕获到的数据帧进行长 / 短边裁剪至与编码宽高比相同）。
     */
    private boolean mMaintainResolution = false;

    /**
     * 使能 RTC 设置的 AEC3 回音消除功能
     * <p>
     * 开启后，系统内置的回声消除和降噪功能将被禁用。
     */
    private boolean mIsAEC3Enabled = true;

    /**
     * 禁用 Android 系统内置的回声消除功能
     */
    private boolean mDisableBuildInAEC = false;

    /**
     * 禁用 Android 系统内置的降噪功能
     */
    private boolean mDisableBuildInNS = false;

    /**
     * 设置立体声模式
     */
    private boolean mIsStereo = false;

    /**
     * webrtc fieldTrials
     */
    private String mFieldTrials;

    /**
     * 传输协议的选择
     */
    private TransportPolicy mTransportPolicy = TransportPolicy.FORCE_UDP;

    /**
     * 带宽评估算法
     */
    private BWEPolicy mBWEPolicy = BWEPolicy.TCC;

    /**
     * 编码器质量模式
     */
    private boolean mEncoderQualityMode = false;

    /**
     * 低音频采样率，默认为开启
     */
    private boolean mIsLowAudioSampleRateEnabled = true;

    /**
     * 通话音频模式，默认开启
     */
    private boolean mIsCommunicationModeOn = true;

    /**
     * 设置音频码率
     *
     * @param audioBitrate - int 以 bps 为单位，此处传入 1000 表示 1kbps
     * @return QNRTCSetting
     */
    public QNRTCSetting setAudioBitrate(int audioBitrate) {
        // Like every setter here, this returns this so calls can be chained and does no range
        // check: zero or negative bitrates are stored as given.
        mAudioBitrate = audioBitrate;
        return this;
    }

    /**
     * 获取音频码率
     *
     * @return int 以 bps 为单位，此处返回 1000 表示 1kbps
     */
    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    /**
     * 设置视频码率
     *
     * @param videoBitrate - int 以 bps 为单位，此处传入 1000 表示 1kbps
     * @return QNRTCSetting
     */
    public QNRTCSetting setVideoBitrate(int videoBitrate) {
        // Stored in bps with no check; toJsonObjectForSetting writes it unchanged as
        // "videoBitrate".
        mVideoBitrate = videoBitrate;
        return this;
    }

    /**
     * 获取视频码率
     *
     * @return int 以 bps 为单位，此处返回 1000 表示 1kbps
     */
    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    /**
     * 设置视频编码尺寸和帧率
     *
     * @param videoFormat - {@link QNVideoFormat}
     * @return QNRTCSetting
     */
    public QNRTCSetting setVideoEncodeFormat(QNVideoFormat videoFormat) {
        // Stores the reference, not a copy, so later changes to the passed format show up here.
        // Null is accepted but makes toString and toJsonObjectForSetting throw, since both call
        // toString/toJson on it.
        mVideoEncodeFormat = videoFormat;
        return this;
    }

    /**
     * 获取视频编码尺寸和帧率
     *
     * @return {@link QNVideoFormat}
     */
    public QNVideoFormat getVideoEncodeFormat() {
        return mVideoEncodeFormat;
    }

    /**
     * 设置视频预览尺寸和帧率
     *
     * @param videoFormat - {@link QNVideoFormat}
     * @return QNRTCSetting
     */
    public QNRTCSetting setVideoPreviewFormat(QNVideoFormat videoFormat) {
        // Same rules as setVideoEncodeFormat: shared reference, and null breaks toString and
        // toJsonObjectForSetting.
        mVideoPreviewFormat = videoFormat;
        return this;
    }

    /**
     * 获取视频预览尺寸和帧率
     *
     * @return {@link QNVideoFormat}
     */
    public QNVideoFormat getVideoPreviewFormat() {
        return mVideoPreviewFormat;
    }

    /**
     * 设置使用的摄像头
     *
     * @param cameraID - 摄像头编号
     * @return QNRTCSetting
     */
    public QNRTCSetting setCameraID(CAMERA_FACING_ID cameraID) {
        // Must not be null: toJsonObjectForSetting calls name() on it.
        mCameraID = cameraID;
        return this;
    }

    /**
     * 获取使用的摄像头
     *
     * @return 摄像头编号
     */
    public CAMERA_FACING_ID getCameraID() {
        return mCameraID;
    }

    /**
     * 设置是否启用硬件编解码。
     * <p>
     * 设置为 false，则会禁止硬件编解码，使用软件编解码处理
     *
     * @param enabled - true 使用硬件编解码，false 使用软件编解码
     * @return QNRTCSetting
     */
    public QNRTCSetting setHWCodecEnabled(boolean enabled) {
        mHWCodecEnabled = enabled;
        return this;
    }

    /**
     * 是否使能了保持宽高比功能
     *
     * @return {@code true} 表示使能。{@code false} 表示未使能。
     * @see #setMaintainResolution(boolean)
     */
    public boolean isMaintainResolution() {
        return mMaintainResolution;
    }

    /**
     * 设置保持宽高比
     *
     * @param maintainResolution - {@code true} 表示使能。{@code false} 表示不使能，此为默认值。
     * @return QNRTCSetting
     */
    public QNRTCSetting setMaintainResolution(boolean maintainResolution) {
        mMaintainResolution = maintainResolution;
        return this;
    }

    /**
     * 获取是否启用硬件编解码器
     *
     * @return {@code true} 启用硬解码，{@code false} 使用软解码
     */
    public boolean isHWCodecEnabled() {
        return mHWCodecEnabled;
    }

    /**
     * 设置是否启用视频传输功能
     *
     * @deprecated SDK 将不受此参数的影响。
     * @param enable - {@code true} 启用视频传输功能，{@code false} 关闭视频传输功能
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setVideoEnabled(boolean enable) {
        mVideoEnabled = enable;
        return this;
    }

    /**
     * 获取视频传输功能是否启用
     *
     * @deprecated SDK 将不受此参数的影响。
     * @return {@code true} 已启用，{@code false} 未启用
     */
    @Deprecated
    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    /**
     * 设置是否启用音频传输功能
     *
     * @deprecated SDK 将不受此参数的影响。
     * @param enable - {@code true} 启用音频传输功能，{@code false} 关闭音频传输功能
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setAudioEnabled(boolean enable) {
        mAudioEnabled = enable;
        return this;
    }

    /**
     * 获取音频传输功能是否启用
     *
     * @deprecated SDK 将不受此参数的影响。
     * @return {@code true} 已启用，{@code false} 未启用
     */
    @Deprecated
    public boolean isAudioEnabled() {
        return mAudioEnabled;
    }

    /**
     * 设置最小和最大码率
     *
     * @param minBitrate - int 最小码率,以 bps 为单位,此处传入 1000，表示 1kbps 的码率
     * @param maxBitrate - int 最大码率,以 bps 为单位,此处传入 1000，表示 1kbps 的码率
     * @return QNRTCSetting
     *
     * @deprecated 不再支持自定义设置最大和最小的码率，可以设置目标码率调整 SDK 的画质
     */
    @Deprecated
    public QNRTCSetting setBitrateRange(int minBitrate, int maxBitrate) {
        // Both values are stored as given, with no check that min <= max; toJsonObjectForSetting
        // writes neither.
        mMinBitrate = minBitrate;
        mMaxBitrate = maxBitrate;
        return this;
    }

    /**
     * 获取最小码率
     *
     * @return minBitrate - int 以 bps 为单位,此处返回 1000，表示 1kbps 的码率
     *
     * @deprecated 不再支持设置最大和最小的码率，可以设置目标码率调整 SDK 的画质
     */
    @Deprecated
    public int getMinBitrate() {
        return mMinBitrate;
    }

    /**
     * 获取最大码率
     *
     * @return maxBitrate - int 以 bps 为单位,此处返回 1000，表示 1kbps 的码率
     *
     * @deprecated 不再支持设置最大和最小的码率，可以设置目标码率调整 SDK 的画质
     */
    @Deprecated
    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    /**
     * 设置是否只启用屏幕采集模式
     *
     * @return QNRTCSetting
     * @deprecated 使用该接口无效
     */
    @Deprecated
    public QNRTCSetting setScreenCaptureEnabled(boolean enable) {
        mScreenCaptureEnabled = enable;
        return this;
    }

    /**
     * 获取是否启用屏幕采集功能
     *
     * @return {@code true} 已启用，{@code false} 未启用
     * @deprecated 该配置将会被忽略
     */
    @Deprecated
    public boolean isScreenCaptureEnabled() {
        return mScreenCaptureEnabled;
    }

    /**
     * 获取语音通话时的麦克风输出设置
     *
     * @return {@code true} 扬声器，{@code false} 听音筒
     * @see #setDefaultAudioRouteToSpeakerphone(boolean)
     */
    public boolean isDefaultAudioRouteToSpeakerphone() {
        return mDefaultAudioRouteToSpeakerphone;
    }

    /**
     * 设置语音通话时的麦克风默认输出
     *
     * @param defaultAudioRouteToSpeakerphone
     *        - 默认为 {@code true} 表示使用扬声器
     *        - 设置为 {@code false} 表示使用听音筒
     * @return QNRTCSetting
     */
    public QNRTCSetting setDefaultAudioRouteToSpeakerphone(boolean defaultAudioRouteToSpeakerphone) {
        mDefaultAudioRouteToSpeakerphone = defaultAudioRouteToSpeakerphone;
        return this;
    }

    /**
     * 是否启动外部视频源输入功能
     *
     * @deprecated 该配置将会被忽略
     * @param enable - {@code true} 表示启用，{@code false} 表示禁用
     * @return QNRTCSetting
     */
    @Deprecated
    public QNRTCSetting setExternalVideoInputEnabled(boolean enable) {
        mExternalVideoInputEnabled = enable;
        return this;
    }

    /**
     * 获取外部视频源输入功能是否启用
     *
     * @deprecated 该配置将会被忽略
     * @return {@code true} 启用，{@code false} 未启用
     */
    @Deprecated
    public boolean isExternalVideoInputEnabled() {
        return mExternalVideoInputEnabled;
    }

    /**
     * 是否启动外部音频源输入功能
     *
     * @param enable - {@code true} 表示启用，{@code false} 表示禁用
     * @return QNRTCSetting
     */
    public QNRTCSetting setExternalAudioInputEnabled(boolean enable) {
        mExternalAudioInputEnabled = enable;
        return this;
    }

    /**
     * 获取外部音频源输入功能是否启用
     *
     * @return {@code true} 启用，{@code false} 未启用
     */
    public boolean isExternalAudioInputEnabled() {
        return mExternalAudioInputEnabled;
    }

    /**
     * 获取 Android 系统内置回声消除功能是否禁止
     *
     * @return {@code true} 禁用， {@code false} 使用
     * @see #setDisableBuildInAEC(boolean)
     */
    public boolean isDisableBuildInAEC() {
        return mDisableBuildInAEC;
    }

    /**
     * 设置是否使用 Android 系统内置回声消除能力
     *
     * @param disableBuildInAEC
     *            - {@code true} 表示不使用Android系统回声消除功能。
     *            - 未配置或配置 {@code false} 表示使用 Android 系统的回声消除功能，此时 AEC3 将被关闭。
     * @return QNRTCSetting
     */
    public QNRTCSetting setDisableBuildInAEC(boolean disableBuildInAEC) {
        mDisableBuildInAEC = disableBuildInAEC;
        // Only the false case couples to AEC3: leaving the system AEC on switches AEC3 off, but
        // passing true does not switch AEC3 back on. Call order matters: setAEC3Enabled(true)
        // followed by setDisableBuildInAEC(false) ends with AEC3 off, while the reverse order ends
        // with AEC3 on.
        if (!mDisableBuildInAEC) mIsAEC3Enabled = false;
        return this;
    }

    /**
     * 获取否使用了 RTC 内置的回声消除能力
     *
     * @return {@code true} 表示使用，{@code false} 表示未使用
     */
    public boolean isAEC3Enabled() {
        return mIsAEC3Enabled;
    }

    /**
     * 设置是否启用 RTC 的回声消除能力
     *
     * @param enabled - {@code true} 表示使用回声消除功能，{@code false} 表示不使用。默认为 {@code true}。
     * @return QNRTCSetting
     */
    public QNRTCSetting setAEC3Enabled(boolean enabled) {
        // Enabling AEC3 forces both system AEC and system NS off. Disabling AEC3 leaves those two
        // flags as they were.
        mIsAEC3Enabled = enabled;
        // A later setDisableBuildInAEC(false) or setDisableBuildInNS(false) clears AEC3 again, so
        // the last call wins.
        if (mIsAEC3Enabled) {
            mDisableBuildInAEC = true;
            mDisableBuildInNS = true;
        }
        return this;
    }

    /**
     * 获取 Android 系统内置降噪能力是否禁止
     *
     * @return {@code true} 禁用，{@code false} 使用
     * @see #setDisableBuildInNS(boolean)
     */
    public boolean isDisableBuildInNS() {
        return mDisableBuildInNS;
    }

    /**
     * 是否使用 Android 系统内置降噪功能
     *
     * @param disableBuildInNS
     *            - {@code true} 表示不使用 Android 系统自带的降噪功能。
     *            - 未配置或配置 {@code false} 表示使用 Android系统的降噪功能，此时 AEC3 将被关闭。
     * @return QNRTCSetting
     */
    public QNRTCSetting setDisableBuildInNS(boolean disableBuildInNS) {
        mDisableBuildInNS = disableBuildInNS;
        // Mirrors setDisableBuildInAEC: false turns AEC3 off, true leaves it unchanged.
        if (!mDisableBuildInNS) mIsAEC3Enabled = false;
        return this;
    }

    /**
     * 获取是否使用立体声
     *
     * @return {@code true} 表示使用，{@code false} 表示未使用
     */
    public boolean isStereo() {
        return mIsStereo;
    }

    /**
     * 设置是否使用立体声
     *
     * @param isStereo - 是否启用立体声
     * @return QNRTCSetting
     *
     */
    public QNRTCSetting setStereo(boolean isStereo) {
        mIsStereo = isStereo;
        return this;
    }

    /**
     * 获取 WebRTC FieldTrials
     *
     * @return String
     */
    public String getFieldTrials() {
        return mFieldTrials;
    }

    /**
     * 设置 WebRTC FieldTrials
     *
     * @param fieldTrials 设置传给 WebRTC 的 fieldTrials 字符串
     * @return QNRTCSetting
     */
    public QNRTCSetting setFieldTrials(String fieldTrials) {
        // Stored as given, null included. Not written by toJsonObjectForSetting.
        mFieldTrials = fieldTrials;
        return this;
    }

    /**
     * 获取传输协议选项
     *
     * @return TransportPolicy
     */
    public TransportPolicy getTransportPolicy() {
        return mTransportPolicy;
    }

    /**
     * 设置传输协议
     *
     * @param transportPolicy 传输协议
     * @return QNRTCSetting
     */
    public QNRTCSetting setTransportPolicy(TransportPolicy transportPolicy) {
        // Must not be null: toJsonObjectForSetting calls toString() on it.
        mTransportPolicy = transportPolicy;
        return this;
    }

    public BWEPolicy getBWEPolicy() {
        return mBWEPolicy;
    }

    /**
     * 设置带宽评估算法
     * <p>
     * 设置带宽评估算法是 {@link BWEPolicy#TCC} 还是 {@link BWEPolicy#GCC}
     * @param BWEPolicy - 带宽评估算法
     * @return QNRTCSetting
     */
    public QNRTCSetting setBWEPolicy(BWEPolicy BWEPolicy) {
        mBWEPolicy = BWEPolicy;
        return this;
    }

    /**
     * 是否编码器质量模式
     *
     * @return {@code true} 使用
     *         {@code false} 未使用
     */
    public boolean isEncoderQualityMode() {
        return mEncoderQualityMode;
    }

    /**
     * 设置是否开启编码器质量模式
     *
     * @param enabled - {@code false} 表示不开启编码器质量模式
     *                - {@code true} 表示开启编码器质量模式
     *
     * @return QNRTCSetting
     */
    public QNRTCSetting setEncoderQualityMode(boolean enabled) {
        // Read only through isEncoderQualityMode; toJsonObjectForSetting does not write it.
        mEncoderQualityMode = enabled;
        return this;
    }

    /**
     * 设置是否使用低音频采样率
     *
     * @param enable - true 使用低采样率; false 使用高采样率
     * @return QNRTCSetting
     */
    public QNRTCSetting setLowAudioSampleRateEnabled(boolean enable) {
        mIsLowAudioSampleRateEnabled = enable;
        return this;
    }

    /**
     * 表明是否使用低音频采样率
     * @return {@code true} 表示使用, {@code false} 表示未使用
     */
    public boolean isLowAudioSampleRateEnabled() {
        return mIsLowAudioSampleRateEnabled;
    }

    /**
     * 是否通话音频模式
     *
     * @return {@code true} 是音频通话模式,{@code false} 表示媒体音频模式
     */
    public boolean isCommunicationModeOn() {
        return mIsCommunicationModeOn;
    }

    /**
     * 设置音频模式
     *
     * @param isCommunicationModeOn - {@code true} 表示使用通话音频模式
     *                             {@code false} 表示使用媒体音频模式
     * @return QNRTCSetting
     */
    public QNRTCSetting setCommunicationModeOn(boolean isCommunicationModeOn) {
        mIsCommunicationModeOn = isCommunicationModeOn;
        return this;
    }

    /**
     * Covers only part of the settings; it throws if either video format is null.
     */
    @Override
    public String toString() {
        return "{ HWCodecEnabled: " + mHWCodecEnabled
                + ", MaintainResolution: " + mMaintainResolution
                + ", DefaultAudioRouteToSpeakerphone: " + mDefaultAudioRouteToSpeakerphone
                + ", cameraId: " + mCameraID
                + ", previewFormat: " + mVideoPreviewFormat.toString()
                + ", encodeFormat: " + mVideoEncodeFormat.toString()
                + ", communicationModeOn: " + mIsCommunicationModeOn
                + "}";
    }

    /**
     * Bitrates are written in bps. Camera and transport policy are written as enum constant names.
     * The speakerphone flag also goes out under "routeToSpeakerphone". Stereo, field trials, BWE
     * policy, encoder quality mode and the deprecated fields are not written.
     */
    public JSONObject toJsonObjectForSetting() {
        JSONObject jsonObject = new JSONObject();
        JsonFieldWriter.put(jsonObject, "hWCodecEnabled", mHWCodecEnabled);
        JsonFieldWriter.put(jsonObject, "maintainResolution", mMaintainResolution);
        JsonFieldWriter.put(jsonObject, "defaultAudioRouteToSpeakerphone", mDefaultAudioRouteToSpeakerphone);
        JsonFieldWriter.put(jsonObject, "previewFormat", mVideoPreviewFormat.toJson());
        JsonFieldWriter.put(jsonObject, "encodeFormat", mVideoEncodeFormat.toJson());
        JsonFieldWriter.put(jsonObject, "audioBitrate", mAudioBitrate);
        JsonFieldWriter.put(jsonObject, "videoBitrate", mVideoBitrate);
        // This key is already written above with the same value, so the second put leaves the
        // object unchanged.
        JsonFieldWriter.put(jsonObject, "defaultAudioRouteToSpeakerphone", mDefaultAudioRouteToSpeakerphone);
        JsonFieldWriter.put(jsonObject, "externalAudioInputEnabled", mExternalAudioInputEnabled);
        JsonFieldWriter.put(jsonObject, "disableBuildInAEC", mDisableBuildInAEC);
        JsonFieldWriter.put(jsonObject, "disableBuildInNS", mDisableBuildInNS);
        JsonFieldWriter.put(jsonObject, "transportPolicy", mTransportPolicy.toString());
        JsonFieldWriter.put(jsonObject, "lowAudioSampleRateEnabled", mIsLowAudioSampleRateEnabled);
        JsonFieldWriter.put(jsonObject, "aec3Enabled", mIsAEC3Enabled);
        JsonFieldWriter.put(jsonObject, "communicationModeOn", mIsCommunicationModeOn);
        JsonFieldWriter.put(jsonObject, "cameraID", mCameraID.name());
        JsonFieldWriter.put(jsonObject, "routeToSpeakerphone", mDefaultAudioRouteToSpeakerphone);
        return jsonObject;
    }
}
