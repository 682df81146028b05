/*
 * A local video track whose frames the app pushes itself.
 */
package com.qiniu.droid.rtc;

public interface QNCustomVideoTrack extends QNLocalVideoTrack {
    void pushVideoFrame(QNVideoFrame frame);
}
