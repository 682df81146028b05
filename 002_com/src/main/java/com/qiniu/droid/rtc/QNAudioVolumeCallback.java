package com.qiniu.droid.rtc;

/**
 * 音量回调接口。
 */
public interface QNAudioVolumeCallback {
    /**
     * 音量改变回调。
     *
     * @param track     对应的 Track。
     * @param volume    音量值。
     */
    void onVolumeChanged(QNTrack track, double volume);
}
