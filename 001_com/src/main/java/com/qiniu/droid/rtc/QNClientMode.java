/*
 * Lists the two client modes with integer values for use across the native boundary; native code
 * turns an index back into a constant.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 *  客户端模式
 *  <ul>
 *      <li>RTC</li>
 *      <li>LIVE</li>
 *  </ul>
 */
public enum QNClientMode {
    RTC(0),
    LIVE(1);
    private final int mValue;

    QNClientMode(int value) {
        mValue = value;
    }

    public final int getValue() {
        return mValue;
    }

    @CalledByNative("QNClientMode")
    static QNClientMode fromNativeIndex(int index) {
        // Looks up by ordinal, not by mValue; an index outside 0–1 throws
        // ArrayIndexOutOfBoundsException.
        return values()[index];
    }


}
