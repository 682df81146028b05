/*
 * Declares the callbacks a room reports to its listener, on top of those inherited from
 * EngineEventListener. They cover connection state and errors, remote peers joining, reconnecting
 * and leaving, and being kicked out. Track lists that are added, removed, muted or unmuted are
 * reported both for the room as a whole and per user id. Further callbacks deliver received media
 * tracks, local and remote statistics, custom messages, and user joined, left and published
 * notices.
 */
package com.qiniu.droid.rtc.room;

import android.support.annotation.NonNull;

import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.engine.EngineEventListener;

import java.util.List;

import org.webrtc.MediaStreamTrack;

public interface RoomEventListener extends EngineEventListener {

    void onConnected();

    void onDisconnected();

    void onError(int errorCode);

    /**
     * The peer callbacks pass the RemotePeer object itself, with its user id, user data and stored
     * consumers reachable through its getters.
     */
    void onPeerJoined(@NonNull RemotePeer peer);

    void onPeerReconnecting(@NonNull RemotePeer peer);

    void onPeerReconnected(@NonNull RemotePeer peer);

    void onPeerLeft(@NonNull RemotePeer peer);

    void onKickedOut(String userId);

    void onTracksAdded(@NonNull List<QNTrackInfo> tracks);

    void onTracksRemoved(@NonNull List<QNTrackInfo> tracks);

    void onTracksMuted(@NonNull List<QNTrackInfo> tracks);

    void onTracksUnmuted(@NonNull List<QNTrackInfo> tracks);

    void onUserTracksAdded(@NonNull String userId, @NonNull List<QNTrackInfo> tracks);

    void onUserTracksRemoved(@NonNull String userId, @NonNull List<QNTrackInfo> tracks);

    void onUserTracksMuted(@NonNull String userId, @NonNull List<QNTrackInfo> tracks);

    void onUserTracksUnmuted(@NonNull String userId, @NonNull List<QNTrackInfo> tracks);

    void onUserTracksChanged(String userId, List<QNTrackInfo> trackInfos);

    void onTrackReceived(String userId, MediaStreamTrack track);

    void onStatistics(QNStatisticsReport report);

    void onRemoteStatistics(List<QNStatisticsReport> reports);

    void onUserLeft(String userId);

    void onCustomMessages(List<QNCustomMessage> messages);

    void onUserJoined(String userId);

    void onUserPublished(String userId);
}
