/*
 * Lists the two client roles with integer values for use across the native boundary; native code
 * turns an index back into a role constant.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 *  客户端角色
 *  <ul>
 *      <li>BROADCASTER  主播</li>
 *      <li>AUDIENCE     观众</li>
 *  </ul>
 */
public enum  QNClientRole {
    BROADCASTER(0),
    AUDIENCE(1);

    public final int getValue() {
        return mValue;
    }

    private final int mValue;

    private QNClientRole(int value) {
        this.mValue = value;
    }

    @CalledByNative("QNClientRole")
    static QNClientRole fromNativeIndex(int index) {
        // Looks up by ordinal, not by mValue, which match here; an index outside 0–1 throws
        // ArrayIndexOutOfBoundsException.
        return values()[index];
    }
}
