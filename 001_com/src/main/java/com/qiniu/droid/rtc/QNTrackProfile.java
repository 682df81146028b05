/*
 * Track quality levels, each carrying a lowercase string value.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public enum QNTrackProfile {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    private final String mValue;

    QNTrackProfile(String value) {
        mValue = value;
    }

    public final String getValue() {
        return mValue;
    }

    @CalledByNative("QNTrackProfile")
    static QNTrackProfile fromNativeIndex(int nativeIndex) {
        // Maps by ordinal, so LOW is 0, MEDIUM is 1 and HIGH is 2; reordering the constants
        // changes the native mapping, and an index outside 0..2 throws.
        return QNTrackProfile.values()[nativeIndex];
    }
}
