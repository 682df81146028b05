package com.qiniu.droid.rtc;

/**
 * 混音播放回调接口。
 */
public interface QNAudioMixingListener {
    /**
     * 数据正在准备中的回调接口。
     */
    void onPreparing();

    /**
     * 音乐正在播放中的回调。
     *
     * @param currentTime 当前播放时间。
     * @param totalTime   音频时长。
     */
    void onPlaying(long currentTime, long totalTime);

    /**
     * 播放停止时回调。
     */
    void onStopped();

    /**
     * 混音暂停时回调。
     */
    void onPaused();

    /**
     * 混音恢复时回调。
     */
    void onResumed();

    /**
     * 播放错误的回调。
     *
     * @param error 错误码。详见 {@link QNErrorCode}。
     */
    void onError(int error);
}
