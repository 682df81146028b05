package com.qiniu.droid.rtc;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONObject;

/**
 * Mutable configuration built by chained calls. Every setter returns this except setDnsManager,
 * which returns void. No setter validates ranges or null.
 */
public class QNRTCSetting {
    private static final String TAG = "QNRTCSetting";

    public static final String VIDEO_CODEC = "H264";
    public static final String AUDIO_CODEC = "OPUS";
    @Deprecated
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    @Deprecated
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";

    /**
     * 640 x 480 at 20 fps is the starting value for both the encode format and the preview format.
     */
    public static final int DEFAULT_WIDTH = 640;
    public static final int DEFAULT_HEIGHT = 480;
    public static final int DEFAULT_FPS = 20;

    /**
     * Bitrates are in bits per second. Video is 800 * 1000 = 800,000 bps, and audio is 100 * 1000
     * = 100,000 bps.
     */
    public static final int DEFAULT_VIDEO_BITRATE = 800 * 1000;
    public static final int DEFAULT_AUDIO_BITRATE = 100 * 1000;

    /**
     * Camera.
     */
    public enum CAMERA_FACING_ID {
        ANY,
        BACK,
        FRONT
    }

    /**
     * Transport policy.
     */
    public enum TransportPolicy {
        FORCE_UDP,
        FORCE_TCP,
        PREFER_UDP
    }

    /**
     * BWE Policy.
     */
    public enum BWEPolicy {
        TCC,
        GCC
    }

    // 音频码率
    private int mAudioBitrate = DEFAULT_AUDIO_BITRATE;

    // 视频码率
    private int mVideoBitrate = DEFAULT_VIDEO_BITRATE;

    // 视频码率下限
    @Deprecated
    private int mMinBitrate;

    // 视频码率上限
    @Deprecated
    private int mMaxBitrate;

    private CAMERA_FACING_ID mCameraID = CAMERA_FACING_ID.FRONT;

    // 发送视频格式配置
    private QNVideoFormat mVideoEncodeFormat = new QNVideoFormat(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS);

    // 内部采集预览格式配置
    private QNVideoFormat mVideoPreviewFormat = new QNVideoFormat(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS);

    // 是否开启硬编，默认开启
    private boolean mHWCodecEnabled = true;

    // 是否使用 AEC3 算法
    private boolean mIsAEC3Enabled = false;

    // 是否禁用系统 AEC 算法
    private boolean mDisableBuildInAEC = false;

    // 是否禁用系统 NS
    private boolean mDisableBuildInNS = false;

    // 是否开启立体声
    private boolean mIsStereo = false;

    // 默认音频路由是否为扬声器，针对蓝牙/有线耳机在插入时起效
    private boolean mDefaultAudioRouteToSpeakerphone = true;

    // 是否关闭音频功能，默认开启
    @Deprecated
    private boolean mAudioEnabled = true;

    // 是否关闭视频功能，默认开启
    @Deprecated
    private boolean mVideoEnabled = true;

    // 是否启用桌面共享，默认不开启
    @Deprecated
    private boolean mScreenCaptureEnabled = false;

    // 是否允许外部输入纹理，默认不外接
    @Deprecated
    private boolean mExternalVideoInputEnabled = false;

    // 是否允许外部输入 pcm 音频，默认不外接
    private boolean mExternalAudioInputEnabled = false;

    // 是否启用编码器质量优先模式，确保质量一致降分辨率
    private boolean mEncoderQualityMode = false;

    /**
     * 是否开启低采样率采集模式，默认值 false
     */
    private boolean mIsLowAudioSampleRateEnabled = false;

    /**
     * 是否使用通信音频模式，默认：true
     * 【true】 选择通信音频模式
     * 【false】选择正常音频模式
     */
    private boolean mIsCommunicationModeOn = true;

    // 是否保持分辨率，默认为 false
    private boolean mMaintainResolution = false;

    // 仅用于开发者调试代码，不建议直接使用。
    private String mFieldTrials;
    /**
     * Defaults to forced UDP transport and TCC bandwidth estimation. Both appear in JSON only
     * through transportPolicy.
     */
    private TransportPolicy mTransportPolicy = TransportPolicy.FORCE_UDP;
    private BWEPolicy mBWEPolicy = BWEPolicy.TCC;

    /**
     * Null unless setDnsManager is called. It is never included in toString or JSON.
     */
    private DnsManager mDnsManager;

    /**
     * 设置音频码率
     *
     * @param audioBitrate 音频码率
     * @return QNRTCSetting QNRTCSetting
     */
    public QNRTCSetting setAudioBitrate(int audioBitrate) {
        // Any int is stored, including zero or negative values.
        mAudioBitrate = audioBitrate;
        return this;
    }

    /**
     * 返回音频码率
     *
     * @return 音频码率
     */
    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    /**
     * 设置编码视频码率，默认设置值为 800 * 1000, 单位：bps
     *
     * @param videoBitrate 视频码率
     * @return QNRTCSetting QNRTCSetting
     */
    public QNRTCSetting setVideoBitrate(int videoBitrate) {
        mVideoBitrate = videoBitrate;
        return this;
    }

    /**
     * 返回视频码率
     *
     * @return 视频码率
     */
    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    /**
     * 设置视频编码格式，建议调用 {@link #setVideoPreviewFormat(QNVideoFormat)} 设置对应的预览分辨率
     *
     * @param videoFormat 分辨率
     * @return QNRTCSetting QNRTCSetting
     */
    public QNRTCSetting setVideoEncodeFormat(QNVideoFormat videoFormat) {
        // Must not be null. toString and toJsonObjectForSetting call methods on both formats and
        // would throw NullPointerException. The object is stored by reference, so later changes to
        // it show here.
        mVideoEncodeFormat = videoFormat;
        return this;
    }

    /**
     * 返回配置视频编码格式
     *
     * @return QNVideoFormat 配置视频编码格式
     */
    public QNVideoFormat getVideoEncodeFormat() {
        return mVideoEncodeFormat;
    }

    /**
     * 设置摄像头采集的预览格式，此处尺寸需要设置跟摄像头采集一致
     * 【注意】如果是外接视频，请设置 {@link #setExternalVideoInputEnabled(boolean)}，
     * 此处宽高需要设置跟外接视频源分辨率一致
     *
     * @param videoFormat 分辨率
     * @return QNRTCSetting QNRTCSetting
     */
    public QNRTCSetting setVideoPreviewFormat(QNVideoFormat videoFormat) {
        mVideoPreviewFormat = videoFormat;
        return this;
    }

    /**
     * 返回视频预览格式，此尺寸为摄像头采集尺寸
     *
     * @return QNVideoFormat
     */
    public QNVideoFormat getVideoPreviewFormat() {
        return mVideoPreviewFormat;
    }

    /**
     * 设置摄像头
     *
     * @param cameraID 摄像头
     * @return QNRTCSetting QNRTCSetting
     */
    public QNRTCSetting setCameraID(CAMERA_FACING_ID cameraID) {
        mCameraID = cameraID;
        return this;
    }

    /**
     * 返回配置的摄像头类型
     *
     * @return 返回配置的摄像头类型
     */
    public CAMERA_FACING_ID getCameraID() {
        return mCameraID;
    }

    /**
     * 是否需要使用硬编，默认开启
     *
     * @param enable true 使用硬编，false 仅使用软编
     * @return QNRTCSetting
     */
    public QNRTCSetting setHWCodecEnabled(boolean enable) {
        mHWCodecEnabled = enable;
        return this;
    }

    /**
     * 返回是否需要编码分辨率等于预览尺寸
     *
     * @return true 需要编码分辨率等于预览尺寸，false 反之
     */
    public boolean isMaintainResolution() {
        return mMaintainResolution;
    }

    /**
     * 设置是否需要编码分辨率等于预览尺寸，默认分辨率为 640 * 480
     *
     * @param maintainResolution true 编码分辨率等于预览尺寸，false 反之
     * @return QNRTCSetting
     */
    public QNRTCSetting setMaintainResolution(boolean maintainResolution) {
        mMaintainResolution = maintainResolution;
        return this;
    }

    /**
     * 返回是否开启硬编功能
     *
     * @return 是否开启硬编功能
     */
    public boolean isHWCodecEnabled() {
        return mHWCodecEnabled;
    }

    /**
     * 设置是否开启视频
     *
     * @param videoEnabled true 打开，false 关闭
     * @return QNRTCSetting
     * @deprecated 不建议使用此接口。
     */
    @Deprecated
    public QNRTCSetting setVideoEnabled(boolean videoEnabled) {
        mVideoEnabled = videoEnabled;
        return this;
    }

    /**
     * 返回是否开启视频
     *
     * @return true 开启视频，false 反之
     * @deprecated 不建议使用此接口。
     */
    @Deprecated
    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    /**
     * 设置是否开启音频
     *
     * @param audioEnabled true 打开，false 关闭
     * @return QNRTCSetting
     * @deprecated 不建议使用此接口。
     */
    @Deprecated
    public QNRTCSetting setAudioEnabled(boolean audioEnabled) {
        mAudioEnabled = audioEnabled;
        return this;
    }

    /**
     * 返回是否开启音频
     *
     * @return true 开启音频，false 反之
     * @deprecated 不建议使用此接口。
     */
    @Deprecated
    public boolean isAudioEnabled() {
        return mAudioEnabled;
    }

    /**
     * 设置视频传输的最小码率和最大码率
     *
     * @param minBitrate 最小码率
     * @param maxBitrate 最大码率
     * @return QNRTCSetting
     * @deprecated 不建议使用此接口
     */
    @Deprecated
    public QNRTCSetting setBitrateRange(int minBitrate, int maxBitrate) {
        // Nothing checks that minBitrate does not exceed maxBitrate. These deprecated values are
        // left out of toString and JSON.
        mMinBitrate = minBitrate;
        mMaxBitrate = maxBitrate;
        return this;
    }

    /**
     * 返回视频码率下限
     *
     * @return 视频码率下限
     * @deprecated 不建议使用此接口
     */
    @Deprecated
    public int getMinBitrate() {
        return mMinBitrate;
    }

    /**
     * 返回视频码率上限
     *
     * @return 视频码率上限
     * @deprecated 不建议使用此接口
     */
    @Deprecated
    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    /**
     * 设置屏幕共享是否开启
     *
     * @param screenCaptureEnabled true 打开，false 关闭
     * @return QNRTCSetting
     * @deprecated 不建议使用此接口。
     */
    @Deprecated
    public QNRTCSetting setScreenCaptureEnabled(boolean screenCaptureEnabled) {
        mScreenCaptureEnabled = screenCaptureEnabled;
        return this;
    }

    /**
     * 返回是否开启屏幕共享功能，默认不开启
     *
     * @return true 开启屏幕共享，false 反之
     * @deprecated 不建议使用此接口。
     */
    @Deprecated
    public boolean isScreenCaptureEnabled() {
        return mScreenCaptureEnabled;
    }

    /**
     * 获取默认音频路由是否为扬声器
     *
     * @return 默认音频路由是否为扬声器
     */
    public boolean isDefaultAudioRouteToSpeakerphone() {
        return mDefaultAudioRouteToSpeakerphone;
    }

    /**
     * 设置默认音频路由是否为扬声器
     * (当蓝牙/有线耳机/插入有线耳机后，默认音频路由为 false)
     *
     * @param defaultAudioRouteToSpeakerphone 默认音频路由是否为扬声器
     * @return QNRTCSetting
     */
    public QNRTCSetting setDefaultAudioRouteToSpeakerphone(boolean defaultAudioRouteToSpeakerphone) {
        mDefaultAudioRouteToSpeakerphone = defaultAudioRouteToSpeakerphone;
        return this;
    }

    /**
     * 是否关闭内部视频采集，开启后才可以通过 pushVideoBuffer 将外部纹理传输出去
     *
     * @param externalVideoInputEnabled true 使用外部采集，false 内部采集，默认为 false
     * @return QNRTCSetting
     * @deprecated 不建议使用此接口。
     */
    @Deprecated
    public QNRTCSetting setExternalVideoInputEnabled(boolean externalVideoInputEnabled) {
        mExternalVideoInputEnabled = externalVideoInputEnabled;
        return this;
    }

    /**
     * 返回是否使用外部视频采集
     *
     * @return true 使用外部视频采集，false 反之
     * @deprecated 不建议使用此接口。
     */
    @Deprecated
    public boolean isExternalVideoInputEnabled() {
        return mExternalVideoInputEnabled;
    }

    /**
     * 是否关闭内部音频采集，开启后才可以通过 pushAudioBuffer 将外部音频数据传输出去
     *
     * @param externalAudioInputEnabled 是否外接。默认 false
     * @return QNRTCSetting
     */
    public QNRTCSetting setExternalAudioInputEnabled(boolean externalAudioInputEnabled) {
        this.mExternalAudioInputEnabled = externalAudioInputEnabled;
        return this;
    }

    /**
     * 返回是否使用外部音频数据采集
     *
     * @return true 使用外部音频采集，false 反之
     */
    public boolean isExternalAudioInputEnabled() {
        return mExternalAudioInputEnabled;
    }

    /**
     * 返回是否禁用系统 AEC 算法
     *
     * @return true 禁用系统 AEC 算法，false 反之
     */
    public boolean isDisableBuildInAEC() {
        return mDisableBuildInAEC;
    }

    /**
     * 是否禁用系统 AEC 算法
     * 设置为 false 时会同时关闭 AEC3 算法
     *
     * @param disableBuildInAEC 是否禁用系统 AEC 算法
     */
    public QNRTCSetting setDisableBuildInAEC(boolean disableBuildInAEC) {
        // Re-enabling the system AEC (false) forces AEC3 off. Passing true leaves AEC3 as it was.
        mDisableBuildInAEC = disableBuildInAEC;
        if (!mDisableBuildInAEC) {
            mIsAEC3Enabled = false;
        }
        return this;
    }

    /**
     * 返回是否使用 AEC3 算法
     *
     * @return true 使用 AEC3 算法，false 反之
     */
    public boolean isAEC3Enabled() {
        return mIsAEC3Enabled;
    }

    /**
     * 是否使用 AEC3 算法
     * 为了确保 AEC 算法一致性，该开关设置为 true 后，也会同时打开 AEC 与 NS 算法的禁用设置
     *
     * @param isAEC3Enable 是否使用 AEC3 算法
     * @return QNRTCSetting
     */
    public QNRTCSetting setAEC3Enabled(boolean isAEC3Enable) {
        // Keeps the rule that AEC3 on implies both system AEC and system NS are disabled. Passing
        // false leaves the two disable flags unchanged. Call order matters: setAEC3Enabled(true)
        // followed by setDisableBuildInNS(false) ends with AEC3 off.
        mIsAEC3Enabled = isAEC3Enable;
        if (mIsAEC3Enabled) {
            mDisableBuildInAEC = true;
            mDisableBuildInNS = true;
        }
        return this;
    }

    /**
     * 返回是否关闭系统 NS 功能
     *
     * @return true 禁用系统 NS 算法，false 反之
     */
    public boolean isDisableBuildInNS() {
        return mDisableBuildInNS;
    }

    /**
     * 是否关闭系统 NS 功能
     * 设置为 false 时会同时关闭 AEC3 算法
     *
     * @param disableBuildInNS true 关闭，false 反之
     * @return QNRTCSetting
     */
    public QNRTCSetting setDisableBuildInNS(boolean disableBuildInNS) {
        // Mirrors setDisableBuildInAEC. Re-enabling system NS switches AEC3 off to keep the AEC3
        // rule.
        mDisableBuildInNS = disableBuildInNS;
        if (!mDisableBuildInNS) {
            mIsAEC3Enabled = false;
        }
        return this;
    }

    /**
     * 返回是否开启立体声
     *
     * @return true:开启, false:不开启, 默认false
     */
    public boolean isStereo() {
        return mIsStereo;
    }

    /**
     * 是否开启立体声
     *
     * @param stereo true:开启, false:不开启, 默认false
     * @return QNRTCSetting
     */
    public QNRTCSetting setStereo(boolean stereo) {
        mIsStereo = stereo;
        return this;
    }

    /**
     * 返回 Field Trials
     *
     * @return Field Trials
     */
    public String getFieldTrials() {
        return mFieldTrials;
    }

    /**
     * 【仅用于开发者调试代码，不建议直接使用。】设置 Field Trials，trials 以分号“ ; ” 分割，例如 trial1/group1/;trial2/group2/
     *
     * @param fieldTrials Field Trials
     * @return QNRTCSetting
     */
    public QNRTCSetting setFieldTrials(String fieldTrials) {
        // Stored verbatim, including null. The format is not checked here.
        mFieldTrials = fieldTrials;
        return this;
    }

    /**
     * 【仅用于开发者调试代码，不建议直接使用。】返回 Transport policy
     *
     * @return Transport policy
     */
    public TransportPolicy getTransportPolicy() {
        return mTransportPolicy;
    }

    /**
     * 【仅用于开发者调试代码，不建议直接使用。】设置 Transport policy
     *
     * @param transportPolicy 传输策略
     */
    public QNRTCSetting setTransportPolicy(TransportPolicy transportPolicy) {
        mTransportPolicy = transportPolicy;
        return this;
    }

    /**
     * 【仅用于开发者调试代码，不建议直接使用。】返回 BWE 策略
     *
     * @return BWE 策略
     */
    public BWEPolicy getBWEPolicy() {
        return mBWEPolicy;
    }

    /**
     * 【仅用于开发者调试代码，不建议直接使用。】设置 BWE 策略
     *
     * @param BWEPolicy BWE 策略
     */
    public QNRTCSetting setBWEPolicy(BWEPolicy BWEPolicy) {
        mBWEPolicy = BWEPolicy;
        return this;
    }

    /**
     * 是否开启编码器质量优先模式
     *
     * @return true：开启编码器质量优先模式
     */
    public boolean isEncoderQualityMode() {
        return mEncoderQualityMode;
    }

    /**
     * 设置是否开启编码器质量优先模式，确保质量一致降分辨率，默认关闭
     *
     * @param encoderQualityMode true：开启编码器质量优先模式，false：关闭编码器质量优先模式
     * @return QNRTCSetting
     */
    public QNRTCSetting setEncoderQualityMode(boolean encoderQualityMode) {
        mEncoderQualityMode = encoderQualityMode;
        return this;
    }

    /**
     * 设置是否开启低采样率采集模式
     *
     * @param enable 是否开启低采样率采集模式
     */
    public QNRTCSetting setLowAudioSampleRateEnabled(boolean enable) {
        mIsLowAudioSampleRateEnabled = enable;
        return this;
    }

    /**
     * 返回当前是否使用低采样率采集模式
     *
     * @return 是否使用低采样率采集模式
     */
    public boolean isLowAudioSampleRateEnabled() {
        return mIsLowAudioSampleRateEnabled;
    }


    /**
     * 返回是否开启通信音频模式
     *
     * @return true 开启通信音频模式，false 使用正常音频模式
     */
    public boolean isCommunicationModeOn() {
        return mIsCommunicationModeOn;
    }

    /**
     * 设置是否开启通信音频模式
     *
     * @param isCommunicationModeOn true 开启通信音频模式，false 使用正常音频模式
     * @return QNRTCSetting
     */
    public QNRTCSetting setCommunicationModeOn(boolean isCommunicationModeOn) {
        mIsCommunicationModeOn = isCommunicationModeOn;
        return this;
    }

    /**
     * 获取 DnsManager
     *
     * @return DnsManager
     */
    public DnsManager getDnsManager() {
        return mDnsManager;
    }

    /**
     * 设置 DnsManager
     *
     * @param dnsManager DnsManager
     */
    public void setDnsManager(DnsManager dnsManager) {
        mDnsManager = dnsManager;
    }


    /**
     * Lists only a subset of the fields. Bitrates, audio flags, transport and BWE policy are not
     * shown.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{")
                .append(" HWCodecEnabled: ").append(mHWCodecEnabled)
                .append(", MaintainResolution: ").append(mMaintainResolution)
                .append(", DefaultAudioRouteToSpeakerphone: ").append(mDefaultAudioRouteToSpeakerphone)
                .append(", cameraId: ").append(mCameraID)
                .append(", previewFormat: ").append(mVideoPreviewFormat.toString())
                .append(", encodeFormat: ").append(mVideoEncodeFormat.toString())
                .append(", communicationModeOn: ").append(mIsCommunicationModeOn)
                .append("}");
        return builder.toString();
    }

    /**
     * RTCSetting 转化为 JSONObject
     *
     * @return RTCSetting 的 JSONObject
     */
    public JSONObject toJsonObjectForSetting() {
        // Stereo, camera, encoder quality mode, BWE policy, field trials, the DNS manager and the
        // deprecated fields are not serialised here.
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "hWCodecEnabled", mHWCodecEnabled);
        JsonUtils.put(jsonObject, "maintainResolution", mMaintainResolution);
        JsonUtils.put(jsonObject, "defaultAudioRouteToSpeakerphone", mDefaultAudioRouteToSpeakerphone);
        JsonUtils.put(jsonObject, "previewFormat", mVideoPreviewFormat.toJson());
        JsonUtils.put(jsonObject, "encodeFormat", mVideoEncodeFormat.toJson());
        JsonUtils.put(jsonObject, "audioBitrate", mAudioBitrate);
        JsonUtils.put(jsonObject, "videoBitrate", mVideoBitrate);
        JsonUtils.put(jsonObject, "defaultAudioRouteToSpeakerphone", mDefaultAudioRouteToSpeakerphone);
        JsonUtils.put(jsonObject, "externalAudioInputEnabled", mExternalAudioInputEnabled);
        JsonUtils.put(jsonObject, "disableBuildInAEC", mDisableBuildInAEC);
        JsonUtils.put(jsonObject, "disableBuildInNS", mDisableBuildInNS);
        // Written as the enum constant name, for example "FORCE_UDP". Renaming a constant changes
        // this output.
        JsonUtils.put(jsonObject, "transportPolicy", mTransportPolicy.toString());
        JsonUtils.put(jsonObject, "lowAudioSampleRateEnabled", mIsLowAudioSampleRateEnabled);
        JsonUtils.put(jsonObject, "aec3Enabled", mIsAEC3Enabled);
        JsonUtils.put(jsonObject, "communicationModeOn", mIsCommunicationModeOn);
        return jsonObject;
    }
}
