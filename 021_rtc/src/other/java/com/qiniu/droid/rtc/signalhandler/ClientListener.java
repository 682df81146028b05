/*
 * Callback interface that extends RtcListener with room events: user id changes, publish and
 * subscribe results as TrackInfo lists, users joining or leaving, a remote WebRTC track added for
 * a participant id, and statistics reports.
 */
package com.qiniu.droid.rtc.signalhandler;

import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.common.RtcListener;
import com.qiniu.droid.rtc.core.TrackInfo;
import com.qiniu.droid.rtc.core.UserInfo;

import java.util.List;

import org.webrtc.MediaStreamTrack;

public interface ClientListener extends RtcListener {

    void onUserIdChanged(String userId);

    void onLocalTracksPublished(List<TrackInfo> audioTracks);

    void onLocalTracksUnpublished(List<TrackInfo> audioTracks);

    void onRemoteTracksSubscribed(List<TrackInfo> audioTracks);

    void onRemoteTracksUnsubscribed(List<TrackInfo> audioTracks);

    void onUsersJoined(List<UserInfo> userInfoList);

    void onUsersLeft(List<UserInfo> userInfoList);

    void onRemoteTrackAdded(String participantId, MediaStreamTrack mediaStreamTrack);

    void onStatisticsReport(QNStatisticsReport statisticsReport);
}
