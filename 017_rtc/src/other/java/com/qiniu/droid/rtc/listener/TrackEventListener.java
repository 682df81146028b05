/*
 * Receives track events: a user joining, local tracks being added, removed, muted or unmuted, and
 * remote tracks being added or removed. It also receives a single remote WebRTC track keyed by its
 * id, and statistics reports, either one at a time or as a list.
 */
package com.qiniu.droid.rtc.listener;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.base.BaseListener;
import com.qiniu.droid.rtc.track.LocalTrackInfo;
import com.qiniu.droid.rtc.track.RemoteTrackInfo;

import java.util.List;

import org.webrtc.MediaStreamTrack;

public interface TrackEventListener extends BaseListener {

    void onUserJoined(String userId);

    void onTracksAdded(List<LocalTrackInfo> list);

    void onTracksRemoved(List<LocalTrackInfo> list);

    void onTracksMuted(List<LocalTrackInfo> list);

    void onTracksUnmuted(List<LocalTrackInfo> list);

    void onRemoteTracksAdded(List<RemoteTrackInfo> list);

    void onRemoteTracksRemoved(List<RemoteTrackInfo> list);

    void onRemoteTrackAdded(String remoteTrackId, MediaStreamTrack rtpReceiver);

    void onStatisticsReport(QNStatisticsReport report);

    void onStatisticsReports(List<QNStatisticsReport> reports);

}
