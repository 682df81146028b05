/*
 * Adds muting and destroy to the shared track accessors, for tracks created on this side.
 */
package com.qiniu.droid.rtc;

public interface QNLocalTrack extends QNTrack {
    void setMuted(boolean muted);

    void destroy();
}
