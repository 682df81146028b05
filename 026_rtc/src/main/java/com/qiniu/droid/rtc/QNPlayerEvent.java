/*
 * Player event kinds; native indexes map to constants by declaration order, so reordering
 * constants changes the mapping.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public enum QNPlayerEvent {

    NONE,
    FIRST_RENDER,
    /**
     * 打开文件失败
     */
    OPEN_FILE_FAILED,

    /**
     * 解码失败
     */
    DECODER_FAILED;

    @CalledByNative("QNPlayerEvent")
    public static QNPlayerEvent fromNativeIndex(int nativeIndex) {
        return values()[nativeIndex];
    }
}
