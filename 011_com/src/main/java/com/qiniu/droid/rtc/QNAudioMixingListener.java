package com.qiniu.droid.rtc;

/**
 * <p>
 * QNAudioMixManager 回调接口
 * </p>
 */
public interface QNAudioMixingListener {
    /**
     * 准备播放音乐
     */
    void onPreparing();

    /**
     * 音乐播放时的回调
     *
     * @param position          当前播放进度，单位为毫秒
     * @param audioMixingLength 当前 music 总长度，单位为毫秒
     */
    void onPlaying(long position, long audioMixingLength);

    /**
     * 停止播放音乐
     */
    void onStopped();

    /**
     * 暂停播放音乐
     */
    void onPaused();

    /**
     * 继续播放音乐
     */
    void onResumed();

    /**
     * 完成音乐播放
     */
    void onCompleted();

    /**
     * 播放音乐时发生错误
     *
     * @param errorCode 错误码
     */
    void onError(int errorCode);
}
