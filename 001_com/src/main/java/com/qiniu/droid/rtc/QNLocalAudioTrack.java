/*
 * A local audio track with volume control, a level reading and a listener for its PCM frames.
 */
package com.qiniu.droid.rtc;

public interface QNLocalAudioTrack extends QNLocalTrack {
    /**
     * @param volume [0.0, 10.0]
     */
    void setVolume(double volume);

    float getVolumeLevel();

    void setAudioFrameListener(QNAudioFrameListener listener);
}
