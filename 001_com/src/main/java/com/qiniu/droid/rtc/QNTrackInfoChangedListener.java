/*
 * Receives a remote track's video profile changes and mute state changes.
 */
package com.qiniu.droid.rtc;

public interface QNTrackInfoChangedListener {
    void onVideoProfileChanged(QNTrackProfile profile);

    void onMuteStateChanged(boolean isMuted);
}
