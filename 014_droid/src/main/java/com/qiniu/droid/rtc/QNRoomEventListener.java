/*
 * Declares the room callbacks an app implements: join and leave, local and remote publishing,
 * subscriptions, mute changes, state and errors, statistics and kick-outs. Every callback returns
 * nothing except onRemoteStreamAdded.
 */
package com.qiniu.droid.rtc;

/**
 *		房间事件监听器，响应房间各类事件的触发
 */
public interface QNRoomEventListener {
  void onJoinedRoom();

  void onLocalPublished();

  void onSubscribed(String userId);

  void onRemotePublished(String userId, boolean mute, boolean isVideo);

  /**
   * The only callback with a result: the implementer returns the QNSurfaceView for this remote
   * user's stream.
   */
  QNSurfaceView onRemoteStreamAdded(String userId, boolean isAudio, boolean isVideo, boolean muteAudio, boolean muteVideo);

  void onRemoteStreamRemoved(String userId);

  void onRemoteUserJoined(String userId);

  void onRemoteUserLeaved(String userId);

  void onRemoteUnpublished(String userId);

  void onRemoteMute(String userId, boolean muteAudio, boolean muteVideo);

  void onStateChanged(QNRoomState roomState);

  void onError(int result, String message);

  void onStatisticsUpdated(QNStatisticsReport report);

  void onUserKickedOut(String userId);
}
