/*
 * A remote video track that renders on a view, selects a profile, reports multi-profile support
 * and hands its frames to a listener.
 */
package com.qiniu.droid.rtc;

public interface QNRemoteVideoTrack extends QNRemoteTrack {
    void play(QNRenderView videoView);

    void setProfile(QNTrackProfile profile);

    boolean isMultiProfileEnabled();

    void setVideoFrameListener(QNVideoFrameListener listener);
}
