package com.qiniu.droid.rtc;

/**
 * 音量回调接口。
 */
public interface QNAudioVolumeCallback {
    /**
     * 音量改变回调。
     *
     * @param trackInfo 对应的 Track 信息。
     * @param volume    音量值。
     */
    void onVolumeChanged(QNTrackInfo trackInfo, double volume);
}
