/*
 * Plain holder for one local video track's uplink statistics: its profile, frame rate, bitrate,
 * round-trip time and loss rate.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public class QNLocalVideoTrackStats {

    /**
     * 视频属性
     */
    public QNTrackProfile profile;

    /**
     * 上行帧率
     */
    public int uplinkFrameRate;

    /**
     * 上行码率
     */
    public int uplinkBitrate;

    public int uplinkRTT;

    public int uplinkLostRate;

    public QNLocalVideoTrackStats() {
    }

    /**
     * Native code builds instances through this constructor; the public no-argument one leaves the
     * numbers at zero and the profile null.
     */
    @CalledByNative
    QNLocalVideoTrackStats(QNTrackProfile profile, int uplinkFrameRate, int uplinkBitrate, int rtt, int lostRate) {
        this.profile = profile;
        this.uplinkFrameRate = uplinkFrameRate;
        this.uplinkBitrate = uplinkBitrate;
        this.uplinkRTT = rtt;
        this.uplinkLostRate = lostRate;
    }

    @Override
    public String toString() {
        return "QNLocalVideoTrackStats{" +
                "profile=" + profile +
                ", uplinkFrameRate=" + uplinkFrameRate +
                ", uplinkBitrate=" + uplinkBitrate +
                ", uplinkRTT=" + uplinkRTT +
                ", uplinkLostRate=" + uplinkLostRate +
                '}';
    }
}
