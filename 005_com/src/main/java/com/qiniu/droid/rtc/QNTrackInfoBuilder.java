package com.qiniu.droid.rtc;

/**
 * 音视频轨道信息生成器
 */
public abstract class QNTrackInfoBuilder {
    /**
     * 设置视频源音频源的输入类型
     *
     * @param sourceType 视频源音频源的输入类型
     * @return QNTrackInfoBuilder
     */
    public abstract QNTrackInfoBuilder setSourceType(QNSourceType sourceType);

    /**
     * 设置是否是大流源
     *
     * @param isMaster 是否是大流源
     * @return QNTrackInfoBuilder
     */
    public abstract QNTrackInfoBuilder setMaster(boolean isMaster);

    /**
     * 设置音视频源的指定码率
     *
     * @param bitrate 码率，单位：bps
     * @return QNTrackInfoBuilder
     */
    public abstract QNTrackInfoBuilder setBitrate(int bitrate);

    /**
     * 设置音视频轨道的额外标识
     *
     * @param tag 标识
     * @return QNTrackInfoBuilder
     */
    public abstract QNTrackInfoBuilder setTag(String tag);

    /**
     * 创建视频轨道时，设置指定的摄像头采集数据格式
     *
     * @param format 期望的摄像头采集视频数据格式
     * @return QNTrackInfoBuilder
     */
    public abstract QNTrackInfoBuilder setVideoPreviewFormat(QNVideoFormat format);

    /**
     * 创建视频轨道时，设置视频源对应的转码规格
     *
     * @param format 视频轨道转码规格
     * @return QNTrackInfoBuilder
     */
    public abstract QNTrackInfoBuilder setVideoEncodeFormat(QNVideoFormat format);

    /**
     * 创建视频轨道时，设置视频渲染窗口
     *
     * @param surfaceView 视频渲染窗口
     * @return QNTrackInfoBuilder
     */
    public abstract QNTrackInfoBuilder setRenderWindow(QNSurfaceView surfaceView);

    /**
     * 创建视频轨道时，设置是否开启多流传输
     *
     * @param enable 是否启用
     * @return QNTrackInfoBuilder
     */
    public abstract QNTrackInfoBuilder enableMultiStream(boolean enable);

    /**
     * 根据提供的参数创建本地音视频轨道。
     *
     * @return 自定义轨道信息
     */
    public abstract QNTrackInfo create();

}
