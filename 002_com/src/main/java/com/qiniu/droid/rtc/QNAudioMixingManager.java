package com.qiniu.droid.rtc;

/**
 * Audio Mixing 控制类。
 * <p>
 * 可用于混音以及调节麦克风和音乐播放两者音量的大小。
 */
public abstract class QNAudioMixingManager {
    /**
     * 开始播放背景音乐。
     *
     * @param path 音频文件路径
     * @param loop 循环播放设置
     */
    public abstract void startAudioMixing(String path, int loop);

    /**
     * 停止背景音乐播放。
     */
    public abstract void stopAudioMixing();

    /**
     * 暂停背景音乐播放。
     */
    public abstract void pauseAudioMixing();

    /**
     * 恢复背景音乐播放。
     */
    public abstract void resumeAudioMixing();

    /**
     * 获取当前音频的时长。
     *
     * @return 当前音频的时长。
     */
    public abstract long getDuration();

    /**
     * 获取音乐音量。
     *
     * @return 音乐音量。
     */
    public abstract int getMusicVolume();

    /**
     * 设置音乐音量。
     *
     * @param volume 音乐音量。
     */
    public abstract void setMusicVolume(int volume);

    /**
     * 获取麦克风音量。
     *
     * @return 麦克风音量。
     */
    public abstract int getMicrophoneVolume();

    /**
     * 设置麦克风音量。
     *
     * @param volume 麦克风音量。
     */
    public abstract void setMicrophoneVolume(int volume);

    /**
     * 获取音乐文件当前的播放位置。
     */
    public abstract long getCurrentTime();

    /**
     * 设置音乐文件的播放位置。
     *
     * @param time 需要设置的文件的播放位置。
     */
    public abstract void seekTo(long time);

    /**
     * 麦克风音频回调的设置接口。
     *
     * @param callback 需要设置的回调。
     */
    public abstract void setMicrophoneAudioSourceCallback(QNMicrophoneAudioSourceCallback callback);

    /**
     * 启动 Audio Mixing 时是否允许播放背景音乐。
     *
     * @param enable 是否播放背景音乐。
     */
    public abstract void enablePlayBack(boolean enable);

    /**
     * 设置混音回调，可设置回调监听当前播放的各种事件。
     *
     * @param listener 需要设置的回调监听。
     */
    public abstract void setAudioMixingListener(QNAudioMixingListener listener);
}
