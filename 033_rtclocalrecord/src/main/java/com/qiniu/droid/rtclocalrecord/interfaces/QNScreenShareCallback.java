package com.qiniu.droid.rtclocalrecord.interfaces;

import com.qiniu.droid.rtc.QNLocalTrack;

public interface QNScreenShareCallback {

    /**
     * Receives the local track created for screen sharing.
     */
    void onCreateTrack(QNLocalTrack qnLocalTrack);

    /**
     * Reports a failure with a numeric code and message.
     */
    void onError(int code, String errorMsg);

}
