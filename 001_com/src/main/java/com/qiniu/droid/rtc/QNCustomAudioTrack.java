/*
 * A local audio track fed by frames the app pushes itself.
 */
package com.qiniu.droid.rtc;

public interface QNCustomAudioTrack extends QNLocalAudioTrack {
    void pushAudioFrame(QNAudioFrame frame);
}
