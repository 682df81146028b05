/*
 * Declares every callback native code uses to report one client's room events. These cover remote
 * users joining, reconnecting and leaving; tracks being published, unpublished, muted and
 * subscribed; four kinds of statistics; audio routing, errors and custom messages; media relay and
 * job results; and being kicked out. Calls arrive on native threads, so an implementation must
 * move work to the app's thread or guard any state it shares with it.
 */
package com.qiniu.droid.rtc.internal;

import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.util.List;

import org.webrtc.CalledByNative;

/**
 * Events of one native client. engine.RtcEngine hands the client's listener to native code
 * (setEventListener), which calls these methods on its own threads. Track lists hold the
 * track.*Impl objects native code created; remote ones are RemoteTrackImpl.
 */
public interface RtcEngineEventListener {
    /**
     * Native code binds these methods by name and parameter types, so renaming one or changing its
     * signature breaks the native call.
     */
    @CalledByNative
    void onRoomLeft();

    /**
     * errorCode is 0 for a plain state change; for DISCONNECTED it decides the reason the app sees.
     */
    @CalledByNative
    void onConnectionStateChanged(QNConnectionState state, int errorCode, String errorDesc);

    @CalledByNative
    void onRemoteUserJoined(String remoteUserId, String userData);

    @CalledByNative
    void onRemoteUserReconnecting(String remoteUserId);

    @CalledByNative
    void onRemoteUserReconnected(String remoteUserId);

    @CalledByNative
    void onRemoteUserLeft(String remoteUserId);

    @CalledByNative
    void onLocalPublished(List<QNTrack> tracks);

    /**
     * Each remote track list comes with the publishing user's ID, so one call covers one user's
     * tracks.
     */
    @CalledByNative
    void onRemotePublished(String remoteUserId, List<QNTrack> remoteTracks);

    @CalledByNative
    void onRemoteUnpublished(String remoteUserId, List<QNTrack> remoteTracks);

    @CalledByNative
    void onRemoteUserMuted(String remoteUserId, List<QNTrack> remoteTracks);

    @CalledByNative
    void onSubscribed(String remoteUserId, List<QNTrack> remoteTracks);

    @CalledByNative
    void onSubscribedProfileChanged(String remoteUserId, List<QNTrack> tracks);

    /**
     * This client's own report; its networkGrade is the local network quality.
     */
    @CalledByNative
    void onStatisticsUpdated(RtcStatsReport statsReport);

    /**
     * Downlink reports of the subscribed remote tracks, the whole set each time.
     */
    @CalledByNative
    void onRemoteStatisticsUpdated(List<RtcStatsReport> statsReportList);

    /**
     * Reports of the local published tracks (one per profile), the whole set each time.
     */
    @CalledByNative
    void onLocalStatisticsUpdated(List<RtcStatsReport> statsReportList);

    /**
     * The publishers' uplink reports of the remote tracks, with each remote user's network grade.
     */
    @CalledByNative
    void onRemoteTrackGroupsUpdated(List<RtcStatsReport> statsReportList);

    @CalledByNative
    void onAudioRouteChanged(QNAudioDevice routing);

    /**
     * Engine errors arrive here as a code and a description, apart from the disconnect code passed
     * to onConnectionStateChanged.
     */
    @CalledByNative
    void onError(int errorCode, String description);

    @CalledByNative
    void onMessageReceived(QNCustomMessage customMessage);

    @CalledByNative
    void onMediaRelayStateChanged(String roomName, QNMediaRelayState state);

    /**
     * Success results carry the stream ID of the merge or forward job that was created.
     */
    @CalledByNative
    void onCreateMergeJobSuccess(String streamID);

    @CalledByNative
    void onCreateForwardJobSuccess(String streamID);

    @CalledByNative
    void onKickedOut(String userId);
}
