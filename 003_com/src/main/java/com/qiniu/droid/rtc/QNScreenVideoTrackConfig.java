/*
 * Builder-style settings for a screen video track: an encoder config, a tag that is fixed once
 * constructed and has no setter, and a multi-profile flag that defaults to false. Setters return
 * this, so calls can be chained.
 */
package com.qiniu.droid.rtc;

/**
 * QNScreenVideoTrack 的配置类
 */
@SuppressWarnings("unused")
public class QNScreenVideoTrackConfig {
    private QNVideoEncoderConfig mVideoEncoderConfig;
    private String mTag;
    private boolean mMultiProfileEnabled;

    public QNScreenVideoTrackConfig() {
        // The no-argument constructor uses an empty tag.
        this("");
    }

    public QNScreenVideoTrackConfig(String tag) {
        // Every new config starts from the same fixed encoder config. setVideoEncoderConfig
        // replaces it, and a null argument is stored as given.
        mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 20, 800);
        mTag = tag;
    }

    /**
     * 获取该 Track 的视频编码配置
     *
     * @return 视频参数编码配置
     */
    public QNVideoEncoderConfig getVideoEncoderConfig() {
        return mVideoEncoderConfig;
    }

    /**
     * 设置该 Track 的视频编码配置
     *
     * @param videoEncoderConfig 自定义视频参数编码配置
     */
    public QNScreenVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig videoEncoderConfig) {
        mVideoEncoderConfig = videoEncoderConfig;
        return this;
    }

    /**
     * Track 的 Tag
     *
     * @return Tag
     */
    public String getTag() {
        return mTag;
    }

    /**
     * 是否启用多档流
     */
    public boolean isMultiProfileEnabled() {
        return mMultiProfileEnabled;
    }

    /**
     * 设置是否启用多档流
     *
     * @param multiProfileEnabled 是否启用多档流
     */
    public QNScreenVideoTrackConfig setMultiProfileEnabled(boolean multiProfileEnabled) {
        this.mMultiProfileEnabled = multiProfileEnabled;
        return this;
    }
}
