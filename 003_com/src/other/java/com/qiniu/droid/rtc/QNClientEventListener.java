/*
 * Callbacks a client receives about its connection, remote users joining, reconnecting, leaving
 * and publishing, its subscriptions, custom messages and media relay state.
 */
package com.qiniu.droid.rtc;

import android.support.annotation.Nullable;

import java.util.List;

public interface QNClientEventListener {
  /**
   * Info may be null, so check it before reading the disconnect reason.
   */
  void onConnectionStateChanged(QNConnectionState state, @Nullable QNConnectionDisconnectedInfo info);

  void onUserJoined(String remoteUserID, String userData);

  void onUserReconnecting(String remoteUserID);

  void onUserReconnected(String remoteUserID);

  void onUserLeft(String remoteUserID);

  void onUserPublished(String remoteUserID, List<QNRemoteTrack> trackList);

  void onUserUnpublished(String remoteUserID, List<QNRemoteTrack> trackList);

  void onSubscribed(String remoteUserID, List<QNRemoteAudioTrack> remoteAudioTracks, List<QNRemoteVideoTrack> remoteVideoTracks);

  void onMessageReceived(QNCustomMessage msg);

  void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state);
}
