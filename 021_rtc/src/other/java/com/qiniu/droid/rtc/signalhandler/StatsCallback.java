/*
 * WebRTC stats collector callback. Each delivered RTCStatsReport is forwarded, together with the
 * session and the raw list given at creation, to the static RoomSession.handleStats.
 */
package com.qiniu.droid.rtc.signalhandler;

import java.util.List;

import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

final class StatsCallback implements RTCStatsCollectorCallback {
    private final RoomSession session;
    private final List reports;

    private StatsCallback(RoomSession session, List reports) {
        this.session = session;
        this.reports = reports;
    }

    @Override
    public void onStatsDelivered(RTCStatsReport rtcStatsReport) {
        RoomSession.handleStats(session, reports, rtcStatsReport);
    }

    public static RTCStatsCollectorCallback create(RoomSession session, List reports) {
        return new StatsCallback(session, reports);
    }
}
