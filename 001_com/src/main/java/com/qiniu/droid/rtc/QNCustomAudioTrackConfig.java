/*
 * Holds the tag and audio quality for a custom audio track; native code reads both through the
 * annotated getters.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * <ul>
 * <li>用于描述自定义音频轨的配置信息</li>
 * </ul>
 */
public class QNCustomAudioTrackConfig {
    private String mTag;
    /**
     * Quality stays at the LOW preset until setAudioQuality is called.
     */
    private QNAudioQuality mAudioQuality = QNAudioQualityPreset.LOW;

    public QNCustomAudioTrackConfig() {
        // Without an argument, the tag is the empty string.
        this("");
    }

    public QNCustomAudioTrackConfig(String tag) {
        mTag = tag;
    }

    @CalledByNative
    public String getTag() {
        return mTag;
    }

    @CalledByNative
    public QNAudioQuality getAudioQuality() {
        return mAudioQuality;
    }

    /***
     *  设置音频音质，默认：{@link QNAudioQualityPreset#LOW}
     *
     * @param audioQuality 音质
     * @return QNCustomAudioTrackConfig
     */
    public QNCustomAudioTrackConfig setAudioQuality(QNAudioQuality audioQuality) {
        mAudioQuality = audioQuality;
        // Returns this so that calls can be chained.
        return this;
    }
}
