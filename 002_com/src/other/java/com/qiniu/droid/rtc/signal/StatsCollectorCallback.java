package com.qiniu.droid.rtc.signal;

import java.util.List;

import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * WebRTC stats callback that, for each delivered report, calls the client's onStats with the
 * stored stats list and the report. The list is kept by reference, so onStats sees the caller's
 * own list.
 */
final class StatsCollectorCallback implements RTCStatsCollectorCallback {
    private final SignalClient client;
    private final List stats;

    private StatsCollectorCallback(SignalClient client, List stats) {
        this.client = client;
        this.stats = stats;
    }

    @Override
    public void onStatsDelivered(RTCStatsReport statsReport) {
        client.onStats(stats, statsReport);
    }

    public static RTCStatsCollectorCallback create(SignalClient client, List stats) {
        return new StatsCollectorCallback(client, stats);
    }
}
