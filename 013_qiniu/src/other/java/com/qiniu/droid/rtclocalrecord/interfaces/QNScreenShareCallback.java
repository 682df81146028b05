/*
 * Listener given to createScreenShareTrack; it receives the new screen-share track, or an error
 * code and message.
 */
package com.qiniu.droid.rtclocalrecord.interfaces;

import com.qiniu.droid.rtc.QNTrack;

public interface QNScreenShareCallback {

    void onCreateTrack(QNTrack track);

    void onError(int errorCode, String errorMsg);
}
