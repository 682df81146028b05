/*
 * Carries one track's statistics from native code, or is built field by field in Java through the
 * empty constructor. Consumers read the public fields directly.
 */
package com.qiniu.droid.rtc.internal;

import com.qiniu.droid.rtc.QNNetworkGrade;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTrackProfile;

import org.webrtc.CalledByNative;

/**
 * One track's statistics as the engine reports them to the client (stats.StatsCollector reads the
 * public fields). Bitrates in bps, lost rates in percent, rtt in ms.
 */
public class RtcStatsReport {
    public String trackId;
    public String userId;
    public QNTrackKind trackKind;
    public QNTrackProfile profile;
    /**
     * Per the listener's notes, this is meaningful in the onStatisticsUpdated report and in the
     * per-user reports of onRemoteTrackGroupsUpdated.
     */
    public QNNetworkGrade networkGrade;
    public int videoBitrate;
    public int frameRate;
    public int videoLostRate;
    public int audioBitrate;
    public int audioLostRate;
    public int rtt;

    /**
     * Leaves references null and numbers 0, so readers must cope with unset fields.
     */
    public RtcStatsReport() {
    }

    /**
     * Native code passes the values by position, so this parameter order must match its call. Two
     * adjacent int parameters swapped would still compile and silently mix up the values.
     */
    @CalledByNative
    public RtcStatsReport(String trackId, String userId, QNTrackKind trackKind, QNTrackProfile profile,
                          QNNetworkGrade networkGrade, int videoBitrate, int frameRate, int videoLostRate,
                          int audioBitrate, int audioLostRate, int rtt) {
        this.trackId = trackId;
        this.userId = userId;
        this.trackKind = trackKind;
        this.profile = profile;
        this.networkGrade = networkGrade;
        this.videoBitrate = videoBitrate;
        this.frameRate = frameRate;
        this.videoLostRate = videoLostRate;
        this.audioBitrate = audioBitrate;
        this.audioLostRate = audioLostRate;
        this.rtt = rtt;
    }

    /**
     * Prints every field and quotes the two ID strings.
     */
    @Override
    public String toString() {
        return "RtcStatsReport{" +
                "trackId='" + trackId + '\'' +
                ", userId='" + userId + '\'' +
                ", trackKind=" + trackKind +
                ", profile=" + profile +
                ", networkGrade=" + networkGrade +
                ", videoBitrate=" + videoBitrate +
                ", frameRate=" + frameRate +
                ", videoLostRate=" + videoLostRate +
                ", audioBitrate=" + audioBitrate +
                ", audioLostRate=" + audioLostRate +
                ", rtt=" + rtt +
                '}';
    }
}
