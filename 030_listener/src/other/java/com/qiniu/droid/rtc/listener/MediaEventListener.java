/*
 * Callbacks for media events in a session: a user leaving, remote and local tracks changing,
 * remote mute state, a remote video track becoming ready, and statistics reports.
 */
package com.qiniu.droid.rtc.listener;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.TrackModels;
import com.qiniu.droid.rtc.event.BaseEventListener;

import java.util.List;

import org.webrtc.MediaStreamTrack;

public interface MediaEventListener extends BaseEventListener {

    void onUserLeft(String userId);

    void onRemoteTracksAdded(List<TrackModels.TrackInfo> tracks);

    void onRemoteTracksRemoved(List<TrackModels.TrackInfo> tracks);

    void onLocalTracksPublished(List<TrackModels.TrackInfo> tracks);

    void onLocalTracksUnpublished(List<TrackModels.TrackInfo> tracks);

    void onRemoteTracksMuted(List<TrackModels.TrackMuteState> tracks);

    void onRemoteTracksUnmuted(List<TrackModels.TrackMuteState> tracks);

    /**
     * Pairs the track id with the WebRTC track object.
     */
    void onRemoteVideoTrackReady(String trackId, MediaStreamTrack track);

    void onLocalStatistics(QNStatisticsReport statisticsReport);

    /**
     * Unlike the local callback, remote statistics come as a list of reports.
     */
    void onRemoteStatistics(List<QNStatisticsReport> statisticsReportList);
}
