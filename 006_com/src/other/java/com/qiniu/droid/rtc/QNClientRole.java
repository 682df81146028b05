/*
 * Gives each client role a fixed integer code, and lets native code turn an index back into a
 * role.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public enum QNClientRole {
    BROADCASTER(0),
    AUDIENCE(1);

    private final int mValue;

    QNClientRole(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Looks up by position, not mValue; the two agree only while each role's value equals its
     * declaration index (BROADCASTER 0, AUDIENCE 1).
     */
    @CalledByNative("QNClientRole")
    static QNClientRole fromNativeIndex(int nativeIndex) {
        // Indexes by declaration order; an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        return values()[nativeIndex];
    }
}
