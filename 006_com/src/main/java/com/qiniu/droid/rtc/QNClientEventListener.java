package com.qiniu.droid.rtc;

import android.support.annotation.Nullable;

import java.util.List;

import org.webrtc.CalledByNative;

/**
 * 房间状态改变回调接口
 */
public interface QNClientEventListener {

    /**
     * 回调通知房间状态改变
     *
     * @param state 房间状态
     * @param info  断开连接的信息
     */
    @CalledByNative
    void onConnectionStateChanged(QNConnectionState state, @Nullable QNConnectionDisconnectedInfo info);

    /**
     * 回调通知某个用户加入了房间
     *
     * @param userID   用户 ID
     * @param userData 用户 数据
     */
    @CalledByNative
    void onUserJoined(String userID, String userData);

    /**
     * 用户断线重连中
     *
     * @param userID 用户 ID
     */
    @CalledByNative
    void onUserReconnecting(String userID);

    /**
     * 用户断线重连成功
     *
     * @param userID 用户 ID
     */
    @CalledByNative
    void onUserReconnected(String userID);

    /**
     * 回调通知某个用户离开了房间
     *
     * @param userID 用户 ID
     */
    @CalledByNative
    void onUserLeft(String userID);

    /**
     * 回调通知某个用户发布了轨道
     *
     * @param userID 用户 ID
     * @param tracks 用户发布的轨道信息
     */
    @CalledByNative
    void onUserPublished(String userID, List<QNRemoteTrack> tracks);

    /**
     * 回调通知某个用户取消发布了轨道
     *
     * @param userID 用户 ID
     * @param tracks 用户取消发布的轨道信息
     */
    @CalledByNative
    void onUserUnpublished(String userID, List<QNRemoteTrack> tracks);

    /**
     * 回调通知订阅了某个用户的轨道
     *
     * @param userID    用户 ID
     * @param audios    用户的音频轨
     * @param videos    用户的视频轨
     */
    @CalledByNative
    void onSubscribed(String userID, List<QNRemoteAudioTrack> audios, List<QNRemoteVideoTrack> videos);

    /**
     * 消息回调
     *
     * @param customMessage 自定义消息
     */
    @CalledByNative
    void onMessageReceived(QNCustomMessage customMessage);

    /**
     * 回调通知媒体转发状态改变
     *
     * @param relayRoom 媒体转发的目标房间
     * @param state     转发状态
     */
    @CalledByNative
    void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state);
}
