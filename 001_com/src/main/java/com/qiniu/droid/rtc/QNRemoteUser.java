/*
 * A remote user's ID, the data it joined with, and the audio and video tracks it publishes.
 */
package com.qiniu.droid.rtc;

import java.util.List;

public interface QNRemoteUser {
    String getUserID();

    String getUserData();

    List<QNRemoteAudioTrack> getAudioTracks();

    List<QNRemoteVideoTrack> getVideoTracks();
}
