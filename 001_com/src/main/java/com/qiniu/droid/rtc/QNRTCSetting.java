package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * RTC 引擎设置<br>
 */
public class QNRTCSetting {
    private static final String TAG = "QNRTCSetting";

    /**
     * Native code reads the chosen value through getTransportPolicy. The default below is
     * FORCE_UDP.
     */
    public enum TransportPolicy {
        FORCE_UDP,
        FORCE_TCP,
        PREFER_UDP
    }

    // 硬编硬解开关，默认开启
    private boolean mHWCodecEnabled = true;

    // 是否保持分辨率
    private boolean mMaintainResolution = false;

    // FIELD_TRIALS string.
    private String mFieldTrials;

    // WebRTC ICETransportPolicy
    private TransportPolicy mTransportPolicy = TransportPolicy.FORCE_UDP;

    // Whether to turn on the encoder quality mode
    private boolean mEncoderQualityMode = false;

    // Whether to turn on the AEC3 processing
    private boolean mIsAEC3Enabled = true;

    // Whether default audio output route Speakerphone
    private boolean mDefaultAudioRouteToSpeakerphone = true;

    // 日志等级
    private QNLogLevel mLogLevel = QNLogLevel.INFO;

    /**
     * 启用或禁用硬编码/硬解码，默认启用（true）
     *
     * @param enabled 是否启用硬编硬解，true 启用，false 禁用
     * @return {@link QNRTCSetting}
     */
    public QNRTCSetting setHWCodecEnabled(boolean enabled) {
        mHWCodecEnabled = enabled;
        return this;
    }

    /**
     * 是否锁定视频分辨率(default: false)
     *
     * @return 是否锁定视频分辨率
     */
    @CalledByNative
    public boolean isMaintainResolution() {
        return mMaintainResolution;
    }

    /**
     * 设置是否锁定视频分辨率(default: false)
     *
     * @param maintainResolution 是否锁定视频分辨率
     * @return {@link QNRTCSetting}
     */
    public QNRTCSetting setMaintainResolution(boolean maintainResolution) {
        mMaintainResolution = maintainResolution;
        return this;
    }

    /**
     * 是否启用硬编码/硬解码
     *
     * @return 是否启用硬编码/硬解码
     */
    @CalledByNative
    public boolean isHWCodecEnabled() {
        return mHWCodecEnabled;
    }

    /**
     * FIELD_TRIALS string.
     *
     * @return FIELD_TRIALS string.
     */
    public String getFieldTrials() {
        return mFieldTrials;
    }

    /**
     * A semicolon-separated list of key/value pairs of field trials that will be activated in
     * WebRTC.
     *
     * @return {@link QNRTCSetting}
     */
    public QNRTCSetting setFieldTrials(String fieldTrials) {
        // Stored as given, including null. Unlike the other getters, getFieldTrials is not marked
        // @CalledByNative.
        mFieldTrials = fieldTrials;
        return this;
    }

    /**
     * WebRTC ICETransportPolicy.
     *
     * @return WebRTC ICETransportPolicy.
     */
    @CalledByNative
    public TransportPolicy getTransportPolicy() {
        return mTransportPolicy;
    }

    /**
     * WebRTC ICETransportPolicy(Default: FORCE_UDP).
     *
     * @return {@link QNRTCSetting}
     */
    public QNRTCSetting setTransportPolicy(TransportPolicy transportPolicy) {
        // A null argument is stored as is, and getTransportPolicy then hands null to native code.
        mTransportPolicy = transportPolicy;
        return this;
    }

    /**
     * 是否开启编码质量调节（default: false）
     *
     * @return Whether to turn on the encoder quality mode
     */
    @CalledByNative
    public boolean isEncoderQualityMode() {
        return mEncoderQualityMode;
    }

    /**
     * 设置是否开启编码质量调节（default: false）
     *
     * @param encoderQualityMode 是否开启编码质量调节
     * @return {@link QNRTCSetting}
     */
    public QNRTCSetting setEncoderQualityMode(boolean encoderQualityMode) {
        mEncoderQualityMode = encoderQualityMode;
        return this;
    }

    /**
     * 是否开启 AEC3 回声消除
     *
     * @return Whether to turn on the AEC3 processing
     */
    @CalledByNative
    public boolean isAEC3Enabled() {
        return mIsAEC3Enabled;
    }

    /**
     * 设置是否开启 AEC3 回声消除
     *
     * @return {@link QNRTCSetting}
     */
    public QNRTCSetting setAEC3Enabled(boolean enable) {
        mIsAEC3Enabled = enable;
        return this;
    }

    /**
     * 是否默认为扬声器播放
     *
     * @return Whether default audio output route Speakerphone
     */
    @CalledByNative
    public boolean isDefaultAudioRouteToSpeakerphone() {
        return mDefaultAudioRouteToSpeakerphone;
    }

    /**
     * 设置默认的音频输出设备
     * True：扬声器输出，False：听筒输出
     *
     * @return {@link QNRTCSetting}
     */
    public QNRTCSetting setDefaultAudioRouteToSpeakerphone(boolean defaultAudioRouteToSpeakerphone) {
        mDefaultAudioRouteToSpeakerphone = defaultAudioRouteToSpeakerphone;
        return this;
    }

    /**
     * 获取日志等级
     *
     * @return the log level of native logs
     */
    @CalledByNative
    public QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    /**
     * 设置日志等级（default:QNLogLevel.INFO）
     *
     * @param logLevel 日志等级
     * @return {@link QNRTCSetting}
     */
    public QNRTCSetting setLogLevel(QNLogLevel logLevel) {
        // A null argument is accepted and replaces the INFO default.
        mLogLevel = logLevel;
        return this;
    }

    @Override
    public String toString() {
        // Field trials are wrapped in quotes, so an unset value prints as 'null'.
        return "QNRTCSetting{" +
                "HWCodecEnabled=" + mHWCodecEnabled +
                ", MaintainResolution=" + mMaintainResolution +
                ", FieldTrials='" + mFieldTrials + '\'' +
                ", TransportPolicy=" + mTransportPolicy +
                ", EncoderQualityMode=" + mEncoderQualityMode +
                ", Aec3Enabled=" + mIsAEC3Enabled +
                ", DefaultAudioRouteToSpeakerphone=" + mDefaultAudioRouteToSpeakerphone +
                ", LogLevel=" + mLogLevel +
                '}';
    }
}
