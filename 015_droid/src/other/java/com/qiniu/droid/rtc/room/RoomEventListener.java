/*
 * Callback contract a room uses to pass connection, user, track, statistics and custom message
 * events upward; it extends RtcErrorListener so errors travel the same way.
 */
package com.qiniu.droid.rtc.room;

import android.support.annotation.NonNull;

import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.processing.CloseReason;
import com.qiniu.droid.rtc.processing.RtcErrorListener;

import java.util.List;

import org.webrtc.MediaStreamTrack;

public interface RoomEventListener extends RtcErrorListener {

    void onReconnecting();

    void onReconnected();

    void setStateListener(CloseReason reason);

    void addLocalTrack(@NonNull RemoteUser user);

    void removeLocalTrack(@NonNull RemoteUser user);

    void onUserLeft(String message);

    /**
     * The onTracks* methods take lists of QNTrackInfo for this client's own publish and subscribe
     * results, while the onRemoteTracks* methods also take the user id of the remote owner.
     */
    void onTracksPublished(
            @NonNull List<QNTrackInfo> localTracks);

    void onTracksUnpublished(
            @NonNull List<QNTrackInfo> localTracks);

    void onTracksSubscribed(
            @NonNull List<QNTrackInfo> remoteTracks);

    void onTracksUnsubscribed(
            @NonNull List<QNTrackInfo> localTracks);

    void onRemoteTracksPublished(@NonNull String userid,
                           @NonNull List<QNTrackInfo> remoteTracks);

    void onRemoteTracksUnpublished(@NonNull String userid,
                             @NonNull List<QNTrackInfo> remoteTracks);

    void onRemoteTracksAdded(@NonNull String userId, @NonNull List<QNTrackInfo> qnRemoteTracks);

    void onRemoteTracksRemoved(@NonNull String userId, @NonNull List<QNTrackInfo> qnRemoteTracks);

    void onRemoteTracksUpdated(String userId, List<QNTrackInfo> message);

    /**
     * Takes the raw WebRTC track instead of a QNTrackInfo.
     */
    void onTrackReceived(String userid, MediaStreamTrack consumer);

    void onStatisticsReport(QNStatisticsReport report);

    /**
     * Batch form of onStatisticsReport, one report per track.
     */
    void onStatisticsReports(List<QNStatisticsReport> reports);

    void onRemoteUserKicked(String message);

    void onMessageReceived(List<QNCustomMessage> message);
}
