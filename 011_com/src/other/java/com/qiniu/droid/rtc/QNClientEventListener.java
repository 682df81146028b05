package com.qiniu.droid.rtc;

import java.util.List;

/**
 * <p>
 * QNRTCClient 回调接口
 * </p>
 */
public interface QNClientEventListener {

    /**
     * 连接状态的回调
     *
     * @param state 连接状态
     * @see QNConnectionState
     */
    void onConnectionStateChanged(QNConnectionState state);

    /**
     * 主动离开 room 后的回调
     */
    void onLeft();

    /**
     * 远端用户加入当前 room 的回调
     *
     * @param remoteUserId   用户 id
     * @param remoteUserData 用户自定义数据
     */
    void onUserJoined(String remoteUserId, String remoteUserData);

    /**
     * 远端用户重连当前 room 的回调
     *
     * @param remoteUserId 重连用户 id
     */
    void onUserReconnecting(String remoteUserId);

    /**
     * 远端用户重连成功，加入当前 room 的回调
     *
     * @param remoteUserId 重连用户 id
     */
    void onUserReconnected(String remoteUserId);

    /**
     * 远端用户离开当前 room 的回调
     *
     * @param remoteUserId 离开用户 id
     */
    void onUserLeft(String remoteUserId);

    /**
     * 远端用户发布新的 track 时回调当前方法
     *
     * @param remoteUserId 发布用户 id
     * @param trackList    新增 track 列表
     */
    void onUserPublished(String remoteUserId, List<QNTrack> trackList);

    /**
     * 远端用户取消发布 track 时回调当前方法
     *
     * @param remoteUserId 取消发布用户 id
     * @param trackList    取消发布 track 列表
     */
    void onUserUnpublished(String remoteUserId, List<QNTrack> trackList);

    /**
     * 订阅成功远端用户 track 成功的回调
     *
     * @param remoteUserId 远端用户 id
     * @param trackInfoList 订阅的远端用户 track 信息的列表
     */
    void onSubscribed(String remoteUserId, List<QNTrack> trackInfoList);

    /**
     * 收到房间内自定义消息，比如信令消息等
     * @param message 消息实体
     * @see QNCustomMessage
     */
    void onMessageReceived(QNCustomMessage message);
}
