package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.util.List;

/**
 * All callbacks are abstract with no default bodies, so every implementer must supply all of them,
 * and adding a method breaks every existing implementer. userData in onRemoteUserJoined may be
 * empty. onRoomLeft reports only that leaving happened, not whether it succeeded.
 */
public interface QNRTCEngineEventListener {

    /**
     * 房间状态变更代理
     *
     * @param roomState 房间状态
     */
    void onRoomStateChanged(QNRoomState roomState);

    /**
     * 离开房间结果回调。该事件只作状态通知，不表示失败或者成功
     */
    void onRoomLeft();

    /**
     * 远端用户加入房间代理
     *
     * @param userId   用户id
     * @param userData 用户信息，可为空
     */
    void onRemoteUserJoined(String userId, String userData);

    /**
     * 远端用户离开房间代理
     *
     * @param userId 用户 id
     */
    void onRemoteUserLeft(String userId);

    /**
     * @param trackInfoList：发布轨道信息列表
     */
    void onLocalPublished(List<QNTrackInfo> trackInfoList);

    /**
     * 远端用户发布多个轨道
     *
     * @param userId:        远端用户 id
     * @param trackInfoList: 发布轨道信息列表
     */
    void onRemotePublished(String userId, List<QNTrackInfo> trackInfoList);

    /**
     * 远端取消多个轨道发布
     *
     * @param userId:        远端用户 id
     * @param trackInfoList: 发布轨道信息列表
     */
    void onRemoteUnpublished(String userId, List<QNTrackInfo> trackInfoList);

    /**
     * 远端静音指定发布的轨道
     *
     * @param userId:        远端用户 id
     * @param trackInfoList: 静音轨道列表
     */
    void onRemoteUserMuted(String userId, List<QNTrackInfo> trackInfoList);

    /**
     * 订阅多个轨道成功
     *
     * @param userId:        远端用户 id
     * @param trackInfoList: 订阅轨道信息列表
     */
    void onSubscribed(String userId, List<QNTrackInfo> trackInfoList);

    /**
     * 已订阅轨道的配置变更
     *
     * @param userId:        远端或本地用户 id
     * @param trackInfoList: 订阅轨道信息列表
     */
    void onSubscribedProfileChanged(String userId, List<QNTrackInfo> trackInfoList);

    /**
     * 被踢出房间
     */
    void onKickedOut(String userId);

    /**
     * 本地数据统计回调
     */
    void onStatisticsUpdated(QNStatisticsReport report);

    /**
     * 远端数据统计回调
     */
    void onRemoteStatisticsUpdated(List<QNStatisticsReport> reportList);

    /**
     * 音频路由变化
     *
     * @param audioDevice 切换到的音频设备
     */
    void onAudioRouteChanged(QNAudioDevice audioDevice);

    /**
     * 创建合流任务成功
     *
     * @param mergeJobId 合流任务 ID
     */
    void onCreateMergeJobSuccess(String mergeJobId);

    /**
     * 创建转推直播任务成功
     *
     * @param forwardJobId 转推直播任务 ID
     */
    void onCreateForwardJobSuccess(String forwardJobId);

    /**
     * 连接错误
     *
     * @param errorCode 错误类型
     * @param message   错误描述
     */
    void onError(int errorCode, String message);

    /**
     * 接收到消息
     *
     * @param message 消息内容
     */
    void onMessageReceived(QNCustomMessage message);
}
