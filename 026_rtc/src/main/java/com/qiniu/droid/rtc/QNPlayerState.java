/*
 * Player states decoded from native indexes by declaration order: 0 IDLE, 1 PREPARE, 2 PLAYING, 3
 * PAUSE; other indexes throw.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 播放器状态
 */
public enum QNPlayerState {

    /**
     * 空闲状态
     */
    IDLE,
    /**
     * 准备状态
     */
    PREPARE,
    /**
     * 播放状态
     */

    PLAYING,
    /**
     * 暂停状态
     */
    PAUSE;

    @CalledByNative("QNPlayerState")
    public static QNPlayerState fromNativeIndex(int nativeIndex) {
        return values()[nativeIndex];
    }

}
