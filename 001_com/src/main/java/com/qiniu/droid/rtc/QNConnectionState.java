/*
 * Room connection states, which native code passes by index.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public enum QNConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    RECONNECTED;

    /**
     * The index follows declaration order, so the constants must not be reordered, and an index
     * outside 0 to 4 throws.
     */
    @CalledByNative("QNConnectionState")
    static QNConnectionState fromNativeIndex(int nativeIndex) {
        return values()[nativeIndex];
    }
}
