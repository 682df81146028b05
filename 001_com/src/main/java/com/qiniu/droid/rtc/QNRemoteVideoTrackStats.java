/*
 * Collects one remote video track's stats in public fields that are assigned after construction
 * and printed by toString.
 */
package com.qiniu.droid.rtc;

/**
 * Downlink stats for a remote video track; the uplink fields are the publisher's, 0 when unknown.
 */
public class QNRemoteVideoTrackStats {
    /**
     * 视频属性
     */
    public QNTrackProfile profile;

    /**
     * 下行码率
     */
    public int downlinkBitrate;

    /**
     * 下行帧率
     */
    public int downlinkFrameRate;

    public int downlinkLostRate;

    public int uplinkLostRate;

    public int uplinkRTT;

    /**
     * Leaves profile null and every number 0 until assigned, so toString shows profile=null for a
     * report that has not been filled.
     */
    public QNRemoteVideoTrackStats() {
    }

    @Override
    public String toString() {
        return "QNRemoteVideoTrackStats{" +
                "profile=" + profile +
                ", downlinkBitrate=" + downlinkBitrate +
                ", downlinkFrameRate=" + downlinkFrameRate +
                ", downlinkLostRate=" + downlinkLostRate +
                ", uplinkLostRate=" + uplinkLostRate +
                ", uplinkRTT=" + uplinkRTT +
                '}';
    }
}
