/*
 * Callback interface for the statistics module. It receives a stats tag, peer lists for published,
 * unpublished, subscribed and unsubscribed tracks, remote track additions and removals, received
 * media tracks, and local and remote statistics reports.
 */
package com.qiniu.droid.rtc.stats;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.callback.BaseCallback;
import com.qiniu.droid.rtc.websocket.PeerInfo;
import com.qiniu.droid.rtc.websocket.TrackInfo;

import java.util.List;

import org.webrtc.MediaStreamTrack;

public interface StatsCallback extends BaseCallback {

    void onStatsTag(String statsTag);

    void onTracksPublished(List<PeerInfo> peerList);


    void onTracksUnpublished(List<PeerInfo> peerList);

    void onTracksSubscribed(List<PeerInfo> peerList);

    void onTracksUnsubscribed(List<PeerInfo> peerList);


    void onRemoteTracksAdded(List<TrackInfo> trackInfo);

    void onRemoteTracksRemoved(List<TrackInfo> trackInfo);


    /**
     * Pairs a received WebRTC track with the user id passed alongside it.
     */
    void onTrackReceived(String userId, MediaStreamTrack mediaStreamTrack);

    void onLocalStatsReport(QNStatisticsReport statsReport);

    void onRemoteStatsReports(List<QNStatisticsReport> statsReportList);

}
