package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 内置文件播放器回调接口
 */
public interface QNMediaPlayerListener {

    /**
     * 播放器状态发生变化时的回调
     *
     * @param state 播放器状态
     */
    @CalledByNative
    void onPlayerStateChanged(QNPlayerState state);

    /**
     * 文件播放过程中的事件回调。
     *
     * @param event 事件
     * @param info  事件信息
     */
    @CalledByNative
    void onPlayerEvent(QNPlayerEvent event, QNPlayerEventInfo info);

    /**
     * 播放进度回调。
     *
     * @param pos 当前播放进度
     */
    @CalledByNative
    void onPlayerPositionChanged(long pos);
}
