/*
 * Collects one remote audio track's stats in public fields that are assigned after construction.
 */
package com.qiniu.droid.rtc;

/**
 * Downlink stats for a remote audio track; the uplink fields are the publisher's, 0 when unknown.
 */
public class QNRemoteAudioTrackStats {
    /**
     * 下行码率
     */
    public int downlinkBitrate;

    public int downlinkLostRate;

    public int uplinkLostRate;

    public int uplinkRTT;

    /**
     * Every field starts at 0, and 0 also stands for unknown in the uplink fields, so an unfilled
     * report reads as unknown values.
     */
    public QNRemoteAudioTrackStats() {
    }

    @Override
    public String toString() {
        return "QNRemoteAudioTrackStats{" +
                "downlinkBitrate=" + downlinkBitrate +
                ", downlinkLostRate=" + downlinkLostRate +
                ", uplinkLostRate=" + uplinkLostRate +
                ", uplinkRTT=" + uplinkRTT +
                '}';
    }
}
