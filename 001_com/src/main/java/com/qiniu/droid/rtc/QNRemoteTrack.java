/*
 * A remote track that reports whether it is subscribed and notifies profile or mute changes.
 */
package com.qiniu.droid.rtc;

public interface QNRemoteTrack extends QNTrack {
    boolean isSubscribed();

    void setTrackInfoChangedListener(QNTrackInfoChangedListener listener);
}
