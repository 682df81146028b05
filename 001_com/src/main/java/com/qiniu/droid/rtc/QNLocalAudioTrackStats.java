/*
 * Plain holder for one local audio track's uplink bitrate, round-trip time and loss rate, filled
 * by native code through the package-private constructor or left at zero by the public one.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public class QNLocalAudioTrackStats {

    /**
     * 上行码率
     */
    public int uplinkBitrate;

    public int uplinkRTT;

    public int uplinkLostRate;

    public QNLocalAudioTrackStats() {
    }

    @CalledByNative
    QNLocalAudioTrackStats(int uplinkBitrate, int rtt, int lostRate) {
        this.uplinkBitrate = uplinkBitrate;
        this.uplinkRTT = rtt;
        this.uplinkLostRate = lostRate;
    }

    @Override
    public String toString() {
        return "QNLocalAudioTrackStats{" +
                "uplinkBitrate=" + uplinkBitrate +
                ", uplinkRTT=" + uplinkRTT +
                ", uplinkLostRate=" + uplinkLostRate +
                '}';
    }
}
