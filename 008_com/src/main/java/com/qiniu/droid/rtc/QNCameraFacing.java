package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * QNCameraFacing 摄像头状态
 */
public enum QNCameraFacing {

    /**
     * 使用前置摄像头
     */
    FRONT,

    /**
     * 使用后置摄像头
     */
    BACK;

    @CalledByNative("QNCameraFacing")
    static QNCameraFacing fromNativeIndex(int nativeIndex) {
        // Maps by ordinal: 0 gives FRONT, 1 gives BACK, and any other index throws
        // ArrayIndexOutOfBoundsException.
        return QNCameraFacing.values()[nativeIndex];
    }
}
