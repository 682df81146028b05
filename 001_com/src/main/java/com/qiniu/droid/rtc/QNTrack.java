/*
 * Accessors shared by local and remote tracks: IDs, tag, kind and mute state.
 */
package com.qiniu.droid.rtc;

public interface QNTrack {
    String getTrackID();

    String getUserID();

    String getTag();

    boolean isAudio();

    boolean isVideo();

    boolean isMuted();
}
