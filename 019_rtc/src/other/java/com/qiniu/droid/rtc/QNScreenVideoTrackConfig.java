package com.qiniu.droid.rtc;

/**
 * Settings for a screen-sharing video track. Only the default values are taken from QNRTCSetting;
 * later changes to a QNRTCSetting do not reach this object.
 */
public class QNScreenVideoTrackConfig {
    /**
     * This is its own instance of 640x480 at 20 fps, separate from any QNRTCSetting format.
     */
    private QNVideoFormat mVideoEncodeFormat = new QNVideoFormat(QNRTCSetting.DEFAULT_WIDTH,
            QNRTCSetting.DEFAULT_HEIGHT, QNRTCSetting.DEFAULT_FPS);

    /**
     * This stays null until setScreenCaptureFormat is called. getPreviewFormat returns it.
     */
    private QNVideoFormat mScreenCaptureFormat;
    private String mTag;
    private int mBitrate = QNRTCSetting.DEFAULT_VIDEO_BITRATE;
    /**
     * The default is false, so multi-stream mode is disallowed unless enableMultiStream(true) is
     * called.
     */
    private boolean mMultiStreamEnabled;

    /**
     * The tag is stored as given, with no null check. No setter exists, so it is fixed for the
     * life of the object.
     */
    public QNScreenVideoTrackConfig(String tag) {
        mTag = tag;
    }

    /**
     * 获取视频屏幕采集格式
     *
     * @return QNVideoFormat
     */
    public QNVideoFormat getPreviewFormat() {
        return mScreenCaptureFormat;
    }

    /**
     * 设置视频屏幕采集格式
     *
     * @param screenCaptureFormat 视频屏幕采集格式
     * @return QNScreenVideoTrackConfig
     */
    public QNScreenVideoTrackConfig setScreenCaptureFormat(QNVideoFormat screenCaptureFormat) {
        mScreenCaptureFormat = screenCaptureFormat;
        return this;
    }


    /**
     * 获取视频编码格式
     *
     * @return QNVideoFormat
     */
    public QNVideoFormat getVideoEncodeFormat() {
        return mVideoEncodeFormat;
    }

    /**
     * 设置屏幕视频编码质量
     *
     * @param encodeFormat 编码格式
     * @return QNScreenVideoTrackConfig
     */
    public QNScreenVideoTrackConfig setVideoEncodeFormat(QNVideoFormat encodeFormat) {
        mVideoEncodeFormat = encodeFormat;
        return this;
    }

    /**
     * 获取标签
     *
     * @return tag
     */
    public String getTag() {
        return mTag;
    }

    /**
     * 获取视频编码码率
     *
     * @return 视频编码码率
     */
    public int getBitrate() {
        return mBitrate;
    }

    /**
     * 设置视频编码码率
     *
     * @param bitrate 视频编码码率 (单位 bps)
     * @return QNScreenVideoTrackConfig
     */
    public QNScreenVideoTrackConfig setBitrate(int bitrate) {
        mBitrate = bitrate;
        return this;
    }

    /**
     * 获取是否允许在多流模式下开启屏幕共享，默认情况下不允许
     *
     * @return true 允许在多流模式下使用屏幕共享，false 不允许在多流模式下使用屏幕共享
     */
    public boolean isMultiStreamEnabled() {
        return mMultiStreamEnabled;
    }

    /**
     * 设置是否允许在多流模式下开启屏幕共享，默认情况下不允许
     *
     * @param multiStreamEnabled true 允许在多流模式下使用屏幕共享，false 不允许在多流模式下使用屏幕共享
     * @return QNScreenVideoTrackConfig
     */
    public QNScreenVideoTrackConfig enableMultiStream(boolean multiStreamEnabled) {
        mMultiStreamEnabled = multiStreamEnabled;
        return this;
    }
}
