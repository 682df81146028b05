package com.qiniu.droid.rtc;

/**
 * <p>
 * QNMicrophoneAudioTrack 配置参数
 * </p>
 */
public class QNMicrophoneAudioTrackConfig {
    private final String mTag;
    /**
     * Defaults are the LOW quality preset with communication mode on.
     */
    private QNAudioQuality mAudioQuality = QNAudioQualityPreset.LOW;
    private boolean mCommunicationModeOn = true;

    /**
     * 默认构造函数
     */
    public QNMicrophoneAudioTrackConfig() {
        // The default tag is the empty string, not null.
        this("");
    }

    /**
     * 构造函数
     *
     * @param tag 麦克风音频轨道标识
     */
    public QNMicrophoneAudioTrackConfig(String tag) {
        mTag = tag;
    }

    /**
     * 麦克风音频轨道标识
     *
     * @return 音频轨道标识
     */
    public String getTag() {
        return mTag;
    }

    /**
     * 获取音频质量
     *
     * @return {@link QNAudioQualityPreset}
     * @see QNAudioQualityPreset
     */
    public QNAudioQuality getAudioQuality() {
        return mAudioQuality;
    }

    /**
     * 设置音频质量
     *
     * @param audioQuality {@link QNAudioQualityPreset}
     * @return {@link QNMicrophoneAudioTrackConfig} 实例
     * @see QNAudioQualityPreset
     */
    public QNMicrophoneAudioTrackConfig setAudioQuality(QNAudioQuality audioQuality) {
        // Returns this so setters can be chained; a null quality is stored as given.
        this.mAudioQuality = audioQuality;
        return this;
    }

    /**
     * 是否打开通信模式
     *
     * @return 通信模式是否打开
     */
    public boolean isCommunicationModeOn() {
        return mCommunicationModeOn;
    }

    /**
     * 设置是否打开通信模式，默认打开
     *
     * @param communicationModeOn 是否打开通信模式
     * @return {@link QNMicrophoneAudioTrackConfig} 实例
     */
    public QNMicrophoneAudioTrackConfig setCommunicationModeOn(boolean communicationModeOn) {
        mCommunicationModeOn = communicationModeOn;
        return this;
    }
}
