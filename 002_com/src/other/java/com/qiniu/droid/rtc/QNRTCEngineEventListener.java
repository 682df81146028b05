package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.util.List;

/**
 * 与 SDK 相关的事件回调监听。
 */
public interface QNRTCEngineEventListener {

    /**
     * 房间状态变更的回调。
     *
     * @param state 房间状态。详见 {@link QNRoomState}。
     */
    void onRoomStateChanged(QNRoomState state);

    /**
     * 别的用户加入房间的回调。
     *
     * @param userId   加入房间的用户信息
     * @param userData 加入房间的用户透传内容
     */
    void onRemoteUserJoined(String userId, String userData);

    /**
     * 有用户离开房间的回调。
     *
     * @param userId 离开房间的用户 ID
     */
    void onRemoteUserLeft(String userId);

    /**
     * 本地 Track 发布成功的回调。
     *
     * @param tracks 已发布的本地 Track 列表。
     */
    void onLocalPublished(List<QNTrackInfo> tracks);

    /**
     * 远端用户发布 Track 的回调。
     *
     * @param userId 远端用户的用户 ID。
     * @param tracks 远端用户发布的 Track 列表。
     */
    void onRemotePublished(String userId, List<QNTrackInfo> tracks);

    /**
     * Counterpart of onRemotePublished, with the same user and track-list shape: the listed tracks
     * of remoteId are no longer published.
     */
    void onRemoteUnpublished(String remoteId, List<QNTrackInfo> tracks);

    /**
     * No mute flag is passed, only the user and the affected tracks.
     */
    void onRemoteUserMuted(String userId, List<QNTrackInfo> tracks);

    /**
     * 订阅成功的回调，在调用 {@link QNRTCEngine#subscribeTracks(List)} 后触发。
     *
     * @param userId    被订阅的远端用户 ID。
     * @param trackInfo 订阅的远端用户的 Track 列表。
     */
    void onSubscribed(String userId, List<QNTrackInfo> trackInfo);


    /**
     * 本地用户被踢出后会触发的回调。
     *
     * @param error 错误 msg。
     */
    void onKickedOut(String error);

    /**
     * 统计信息更新的回调。
     *
     * @param statisticsReport 统计信息。详见 {@link QNStatisticsReport}。
     */
    void onStatisticsUpdated(QNStatisticsReport statisticsReport);

    /**
     * 音频设备发生改变的回调。
     *
     * @param device 音频设备. 详见 {@link QNAudioDevice}。
     */
    void onAudioRouteChanged(QNAudioDevice device);

    /**
     * 合流任务创建成功回调。
     *
     * @param mergedTrackId 合流任务的标识。
     */
    void onCreateMergeJobSuccess(String mergedTrackId);


    /**
     * 错误回调。
     *
     * @param code 错误码。详见 {@link QNErrorCode}。
     * @param msg  错误详情。
     */
    public abstract void onError(int code, String msg);

    /**
     * 收到自定义消息的回调。
     *
     * @param valueList 收到的消息。
     */
    void onMessageReceived(QNCustomMessage valueList);
}
