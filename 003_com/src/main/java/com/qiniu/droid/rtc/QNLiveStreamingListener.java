package com.qiniu.droid.rtc;

/**
 * 直播推流事件监听类
 */
public interface QNLiveStreamingListener {
    /**
     * 开启直播推流成功时回调
     *
     * @param streamID streamID
     */
    void onStarted(String streamID);

    /**
     * 关闭直播推流成功时回调
     *
     * @param streamID streamID
     */
    void onStopped(String streamID);

    /**
     * 转码 tracks 更新成功时回调
     *
     * @param streamID streamID
     */
    void onTranscodingTracksUpdated(String streamID);

    /**
     * 错误回调
     *
     * @param streamID streamID
     * @param error {@link QNLiveStreamingErrorInfo} 错误信息
     * @see QNLiveStreamingErrorInfo
     */
    void onError(String streamID, QNLiveStreamingErrorInfo error);
}
