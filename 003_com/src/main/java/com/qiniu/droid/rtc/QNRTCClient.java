/*
 * Wraps a native client handle in an RtcEngine and exposes room operations such as join, publish,
 * subscribe, messaging, live streaming and media relay, most of which pass straight through to
 * that engine. Engine events come back through one anonymous RtcEngineEventListener. It reshapes
 * them before handing them on: subscribed tracks are split into audio and video lists, and
 * disconnect details are built from error codes. Most go to the client event listener the engine
 * supplies; audio route changes go to the optional RTC event listener. Statistics reports are
 * written into the engine's stats manager, and the StatsProvider getters read them back from the
 * same place. The all-users audio mix manager is created lazily for the first non-null listener
 * and released when the listener is cleared, which destroy also does.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.internal.RtcEngineEventListener;
import com.qiniu.droid.rtc.internal.RtcStatsReport;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.renderer.audio.RTCAllAudioDataMixManager;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioManager;
import com.qiniu.droid.rtc.stats.StatsCollector;
import com.qiniu.droid.rtc.stats.StatsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 房间主要代理接口类，包含发布 {@link QNLocalTrack}、订阅 {@link QNRemoteTrack}、获取房间信息等功能
 */

@SuppressWarnings("unused")
public class QNRTCClient implements StatsProvider {
    private static final String TAG = "QNRTCClient";

    /**
     * Holds the native handle for the client's whole life. Every public operation except
     * setRTCEventListener, and every stats getter, reaches native code through this engine.
     */
    private final RtcEngine mEngine;
    /**
     * Comes from the engine once, in the constructor; callers never set it. Each forwarding
     * callback below still checks it for null before use, and drops the event if it is null.
     */
    private final QNClientEventListener mClientEventListener;
    /**
     * Only onAudioRouteChanged reads this. While it is null, audio route changes are dropped.
     */
    private QNRTCEventListener mRTCEventListener;
    /**
     * Feeds the played audio to native code while an all-users mixed listener is set.
     */
    private RTCAllAudioDataMixManager mAllAudioMixManager;

    /**
     * Package-private, so only code in this package creates clients (QNInnerClassUtil, from the
     * handle QNRTCNative.createClient returned with the config and listener). The engine listener
     * is a field initializer, which Java runs before this body, so it is already set here even
     * though it is declared further down.
     */
    QNRTCClient(long nativeHandle) {
        // Each client gets its own StatsCollector instance, so reports from one client's engine
        // are not mixed with another's.
        mEngine = new RtcEngine(nativeHandle, new StatsCollector());
        // From here on, engine events go through mEngineEventListener, which reads
        // mClientEventListener. That field is only assigned on the next line, so any event
        // delivered before then finds null and is dropped by the null checks.
        mEngine.setEventListener(mEngineEventListener);
        mClientEventListener = mEngine.getClientEventListener();
    }

    /**
     * Frees the native client and stops the stats timer; only QNInnerClassUtil calls it.
     */
    void destroy() {
        // Clearing the listener first takes the mix manager off the engine and releases it while
        // the engine is still alive, before mEngine.destroy() runs.
        setAllAudioMixedFrameListener(null);
        mEngine.destroy();
    }

    /**
     * 设置房间内相关事件监听器
     *
     * @param listener 房间内相关事件监听器
     */
    public void setRTCEventListener(QNRTCEventListener listener) {
        // This is a plain field write with no engine call. Passing null stops audio route
        // callbacks.
        mRTCEventListener = listener;
    }

    /**
     * 设置是否自动订阅远端 Track
     *
     * @param enable 是否自动订阅远端 Track
     * @details 开启后客户端加入房间会自动订阅房间内远端客户端的音视频，如果希望手动订阅，可以将该设置设置为 false
     */
    public void setAutoSubscribe(boolean enable) {
        // The flag goes straight to the engine; this class keeps no copy of it.
        mEngine.setAutoSubscribe(enable);
    }

    /**
     * 设置客户端角色
     *
     * @param role 客户端角色 {@link QNClientRole#BROADCASTER} 推流，{@link QNClientRole#AUDIENCE} 订阅
     * @param roleResultCallback 设置结果回调
     * @detail 默认为 {@link QNClientRole#BROADCASTER} 推流
     */
    public void setClientRole(QNClientRole role, QNClientRoleResultCallback roleResultCallback) {
        mEngine.setClientRole(role, null, roleResultCallback);
    }

    /**
     * 加入房间
     *
     * @param roomToken 房间信息密钥，由服务端 SDK 生成
     */
    public void join(String roomToken) {
        join(roomToken, null);
    }

    /**
     * 加入房间时携带自定义的用户信息
     *
     * @param roomToken 房间信息密钥，由服务端 SDK 生成
     * @param userData  用户自定义的信息
     * @details 用户加入房间可以携带自定义数据，其他用户通过 {@link QNClientEventListener#onUserJoined(String, String)} 回调获得
     */
    public void join(String roomToken, String userData) {
        mEngine.join(roomToken, userData);
    }

    /**
     * 离开房间
     */
    public void leave() {
        mEngine.leave();
    }

    /**
     * 发布 Tracks
     *
     * @param localTracks 待发布的 Tracks 可变长参数列表
     */
    public void publish(QNLocalTrack... localTracks) {
        // Copies the varargs into a resizable ArrayList rather than the fixed-size view that
        // Arrays.asList returns, then uses the List overload. For example, publish(a, b) sends [a,
        // b], and publish() sends an empty list.
        publish(new ArrayList<>(Arrays.asList(localTracks)));
    }

    /**
     * 发布 Tracks
     *
     * @param localTracks 待发布的 Tracks 列表
     */
    public void publish(List<QNLocalTrack> localTracks) {
        mEngine.publish(localTracks);
    }

    /**
     * 发布 Tracks
     *
     * @param publishResultCallback 发布结果回调
     * @param localTracks 待发布的 Tracks 可变长参数列表
     */
    public void publish(QNPublishResultCallback publishResultCallback, QNLocalTrack... localTracks) {
        // Uses the same varargs-to-ArrayList copy as the plain varargs publish; the callback is
        // passed on unchanged.
        publish(publishResultCallback, new ArrayList<>(Arrays.asList(localTracks)));
    }

    /**
     * 发布 Tracks
     *
     * @param publishResultCallback 发布结果回调
     * @param localTracks 待发布的 Tracks 列表
     */
    public void publish(QNPublishResultCallback publishResultCallback, List<QNLocalTrack> localTracks) {
        mEngine.publish(publishResultCallback, localTracks);
    }

    /**
     * 取消发布已经创建的 Tracks
     *
     * @param localTracks 待取消发布的 Tracks
     */
    public void unpublish(QNLocalTrack... localTracks) {
        // Unlike publish, the varargs array goes to the engine as it is, with no list conversion.
        // The same holds for subscribe and unsubscribe below.
        mEngine.unpublish(localTracks);
    }

    /**
     * 取消发布已经创建的 Tracks
     *
     * @param localTracks 待取消发布的 Tracks
     */
    public void unpublish(List<QNLocalTrack> localTracks) {
        mEngine.unpublish(localTracks);
    }

    /**
     * 订阅远端 Tracks
     *
     * @param remoteTracks 待订阅的音视频 Tracks
     */
    public void subscribe(QNRemoteTrack... remoteTracks) {
        mEngine.subscribe(remoteTracks);
    }

    /**
     * 订阅远端 Tracks
     *
     * @param remoteTracks 待订阅的音视频 Tracks
     */
    public void subscribe(List<QNRemoteTrack> remoteTracks) {
        mEngine.subscribe(remoteTracks);
    }

    /**
     * 取消订阅远端 Tracks
     *
     * @param remoteTracks 待取消订阅的音视频 Tracks
     */
    public void unsubscribe(QNRemoteTrack... remoteTracks) {
        mEngine.unsubscribe(remoteTracks);
    }

    /**
     * 取消订阅远端 Tracks
     *
     * @param remoteTracks 待取消订阅的音视频 Tracks
     */
    public void unsubscribe(List<QNRemoteTrack> remoteTracks) {
        mEngine.unsubscribe(remoteTracks);
    }

    /**
     * 发送自定义消息
     *
     * @param messageId 消息 ID
     * @param message 消息内容
     */
    public void sendMessage(String messageId, String message) {
        sendMessage(null, messageId, message);
    }

    /**
     * 发送自定义消息
     *
     * @param remoteUserIdList 接收消息的用户 ID 列表，为 null 时接收者是房间内的所有成员
     * @param messageId 消息 ID
     * @param message 消息内容
     */
    public void sendMessage(List<String> remoteUserIdList, String messageId, String message) {
        mEngine.sendMessage(remoteUserIdList, messageId, message);
    }

    /**
     * 获取实时的客户端连接状态
     *
     * @return 客户端连接状态 {@link QNConnectionState}
     */
    public QNConnectionState getConnectionState() {
        return mEngine.getConnectionState();
    }

    /**
     * 设置推流监听
     *
     * @param listener QNLiveStreamingListener 推流监听
     */
    public void setLiveStreamingListener(QNLiveStreamingListener listener) {
        mEngine.setLiveStreamingListener(listener);
    }

    /**
     * 开始直推
     *
     * @param directLiveStreamingConfig 直推参数配置
     */
    public void startLiveStreaming(QNDirectLiveStreamingConfig directLiveStreamingConfig) {
        // Java picks the engine overload by the config's static type. A bare null argument to
        // startLiveStreaming on this client is ambiguous and does not compile without a cast.
        mEngine.startLiveStreaming(directLiveStreamingConfig);
    }

    /**
     * 开始转推
     *
     * @param transcodingLiveStreamingConfig 转推参数配置
     */
    public void startLiveStreaming(QNTranscodingLiveStreamingConfig transcodingLiveStreamingConfig) {
        mEngine.startLiveStreaming(transcodingLiveStreamingConfig);
    }

    /**
     * 停止直推
     *
     * @param directLiveStreamingConfig 直推参数配置
     */
    public void stopLiveStreaming(QNDirectLiveStreamingConfig directLiveStreamingConfig) {
        mEngine.stopLiveStreaming(directLiveStreamingConfig);
    }

    /**
     * 停止转推
     *
     * @param transcodingLiveStreamingConfig 转推参数配置
     */
    public void stopLiveStreaming(QNTranscodingLiveStreamingConfig transcodingLiveStreamingConfig) {
        mEngine.stopLiveStreaming(transcodingLiveStreamingConfig);
    }

    /**
     * 设置指定转推任务的 Tracks
     *
     * @param streamID 转推任务的 ID
     * @param liveStreamingTracks 需要设置的 Track 配置列表
     */
    public void setTranscodingLiveStreamingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> liveStreamingTracks) {
        mEngine.setTranscodingLiveStreamingTracks(streamID, liveStreamingTracks);
    }

    /**
     * 移除指定转推任务的 Tracks
     *
     * @param streamID 转推任务的 ID
     * @param liveStreamingTracks 需要移除的 Track 配置列表
     */
    public void removeTranscodingLiveStreamingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> liveStreamingTracks) {
        mEngine.removeTranscodingLiveStreamingTracks(streamID, liveStreamingTracks);
    }

    /**
     * 设置混音订阅回调
     * @param remoteTracksMixedAudioFrameListener 订阅回调
     *
     * @details 订阅回调会通知所有远端音频 Tracks 混音之后的音频裸数据
     */
    public void setRemoteTracksMixedAudioListener(QNAudioFrameListener remoteTracksMixedAudioFrameListener) {
        mEngine.setRemoteTracksMixedAudioListener(remoteTracksMixedAudioFrameListener);
    }

    /**
     * 获取本地已经发布的 Track 列表
     *
     * @return 当前客户端已发布的音视频 Tracks
     */
    public List<QNTrack> getPublishedTracks() {
        return mEngine.getPublishedTracks();
    }

    /**
     * 设置房间内所有用户（本地和远端）混音后的音频数据回调
     *
     * @param listener 混音数据回调，为 null 时取消
     */
    public synchronized void setAllAudioMixedFrameListener(QNAudioFrameListener listener) {
        // The method is synchronized, so creating and releasing the mix manager cannot interleave
        // with another call, including the one from destroy. A manager is built only when a
        // listener arrives and none exists yet. A second non-null listener reuses it: set(A)
        // creates M and registers (M, A), then set(B) registers (M, B).
        if (listener != null && mAllAudioMixManager == null) {
            RTCAudioManager audioManager = RtcCore.getAudioManager();
            // Without an audio manager the call only logs a warning and returns before touching
            // the engine, so nothing is registered.
            if (audioManager == null) {
                Logger.warn(TAG, "No audio manager, QNRTC is not initialized");
                return;
            }
            mAllAudioMixManager = new RTCAllAudioDataMixManager(audioManager);
        }
        // The engine always receives the manager and the listener together: both set, or both null
        // when clearing.
        mEngine.setAllAudioMixedFrameListener(listener == null ? null : mAllAudioMixManager, listener);
        // Release happens only after the engine has been handed null on the line above. set(null)
        // therefore registers (null, null), releases M and clears the field, and a later non-null
        // listener builds a fresh manager.
        if (listener == null && mAllAudioMixManager != null) {
            mAllAudioMixManager.release();
            mAllAudioMixManager = null;
        }
    }

    /**
     * 获取指定远端用户
     *
     * @param userId 远端用户的 ID
     * @return 指定的远端用户
     */
    public QNRemoteUser getRemoteUser(String userId) {
        return mEngine.getRemoteUser(userId);
    }

    /**
     * 获取远端用户列表
     *
     * @return 远端用户列表
     */
    public List<QNRemoteUser> getRemoteUsers() {
        return mEngine.getRemoteUsers();
    }

    /**
     * Network quality and the per-track stats getters below all read the engine's stats manager.
     * The statistics callbacks in mEngineEventListener fill that manager.
     */
    @Override
    public void setNetworkQualityListener(QNNetworkQualityListener listener) {
        mEngine.getStatsManager().setNetworkQualityListener(listener);
    }

    @Override
    @SuppressWarnings("all")
    public Map<String, QNNetworkQuality> getUserNetworkQuality() {
        return mEngine.getStatsManager().getUserNetworkQuality();
    }

    @Override
    public Map<String, QNRemoteVideoTrackStats> getRemoteVideoTrackStats() {
        return mEngine.getStatsManager().getRemoteVideoTrackStats();
    }

    @Override
    public Map<String, QNRemoteAudioTrackStats> getRemoteAudioTrackStats() {
        return mEngine.getStatsManager().getRemoteAudioTrackStats();
    }

    @Override
    public Map<String, List<QNLocalVideoTrackStats>> getLocalVideoTrackStats() {
        return mEngine.getStatsManager().getLocalVideoTrackStats();
    }

    @Override
    public Map<String, QNLocalAudioTrackStats> getLocalAudioTrackStats() {
        return mEngine.getStatsManager().getLocalAudioTrackStats();
    }

    /**
     * 开始媒体转发
     *
     * @param configuration 媒体转发配置
     * @param relayResultCallback 开始媒体转发结果回调
     */
    public void startMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback relayResultCallback) {
        mEngine.startMediaRelay(configuration, relayResultCallback);
    }

    /**
     * 更新媒体转发配置
     *
     * @param configuration 媒体转发配置
     * @param relayResultCallback 更新媒体转发结果回调
     */
    public void updateMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback relayResultCallback) {
        mEngine.updateMediaRelay(configuration, relayResultCallback);
    }

    /**
     * 停止媒体转发
     *
     * @param relayResultCallback 停止媒体转发结果回调
     */
    public void stopMediaRelay(QNMediaRelayResultCallback relayResultCallback) {
        mEngine.stopMediaRelay(relayResultCallback);
    }

    /**
     * Callbacks with empty bodies drop those engine events. Only the others reach the client or
     * RTC listeners, or the stats collector.
     */
    private RtcEngineEventListener mEngineEventListener = new RtcEngineEventListener() {
        @Override
        public void onRoomLeft() {
        }

        @Override
        public void onConnectionStateChanged(QNConnectionState state, int errorCode, String errorDesc) {
            if (null != mClientEventListener) {
                // DISCONNECTED goes through checkToCallbackDisconnected, which attaches a reason
                // and an error code. Every other state is forwarded with null info, so errorCode
                // and errorDesc are not passed on for those states.
                if (state == QNConnectionState.DISCONNECTED) {
                    checkToCallbackDisconnected(errorCode, errorDesc);
                } else {
                    mClientEventListener.onConnectionStateChanged(state, null);
                }
            }
        }

        @Override
        public void onRemoteUserJoined(String remoteUserId, String userData) {
            if (null != mClientEventListener) {
                mClientEventListener.onUserJoined(remoteUserId, userData);
            }
        }

        @Override
        public void onRemoteUserReconnecting(String remoteUserId) {
            if (null != mClientEventListener) {
                mClientEventListener.onUserReconnecting(remoteUserId);
            }
        }

        @Override
        public void onRemoteUserReconnected(String remoteUserId) {
            if (null != mClientEventListener) {
                mClientEventListener.onUserReconnected(remoteUserId);
            }
        }

        @Override
        public void onRemoteUserLeft(String remoteUserId) {
            if (null != mClientEventListener) {
                mClientEventListener.onUserLeft(remoteUserId);
            }
        }

        @Override
        public void onLocalPublished(List<QNTrack> tracks) {
        }

        @Override
        public void onRemotePublished(String remoteUserId, List<QNTrack> remoteTracks) {
            if (null != mClientEventListener) {
                // Each reported track must be a QNRemoteTrack, or getRemoteTrackList throws
                // ClassCastException. The same applies to unpublished tracks below.
                mClientEventListener.onUserPublished(remoteUserId, getRemoteTrackList(remoteTracks));
            }
        }

        @Override
        public void onRemoteUnpublished(String remoteUserId, List<QNTrack> remoteTracks) {
            if (null != mClientEventListener) {
                mClientEventListener.onUserUnpublished(remoteUserId, getRemoteTrackList(remoteTracks));
            }
        }

        @Override
        public void onRemoteUserMuted(String remoteUserId, List<QNTrack> remoteTracks) {
        }

        @Override
        public void onSubscribed(String remoteUserId, List<QNTrack> remoteTracks) {
            if (null != mClientEventListener) {
                // Tracks are split by isAudio(). Any track that is not audio is treated as video
                // and cast to QNRemoteVideoTrack. For example, [audio a, video v1, video v2]
                // becomes audio [a] and video [v1, v2]. Either list may be empty, and both are new
                // lists.
                List<QNRemoteAudioTrack> remoteAudioTracks = new ArrayList<>();
                List<QNRemoteVideoTrack> remoteVideoTracks = new ArrayList<>();
                for (QNTrack track : remoteTracks) {
                    if (track.isAudio()){
                        remoteAudioTracks.add((QNRemoteAudioTrack) track);
                    } else {
                        remoteVideoTracks.add((QNRemoteVideoTrack) track);
                    }
                }
                mClientEventListener.onSubscribed(remoteUserId, remoteAudioTracks, remoteVideoTracks);
            }
        }

        @Override
        public void onSubscribedProfileChanged(String remoteUserId, List<QNTrack> tracks) {
        }

        @Override
        public void onStatisticsUpdated(RtcStatsReport statsReport) {
            // Only the network grade of this report is kept; no other field of statsReport is read
            // here.
            mEngine.getStatsManager().setNetworkGrade(statsReport.networkGrade);
        }

        @Override
        public void onRemoteStatisticsUpdated(List<RtcStatsReport> statsReportList) {
            // The remote, local and track-group report lists each go to their own stats-manager
            // update, and those updates back the StatsProvider getters.
            mEngine.getStatsManager().updateRemoteTracks(statsReportList);
        }

        @Override
        public void onLocalStatisticsUpdated(List<RtcStatsReport> statsReportList) {
            mEngine.getStatsManager().updateLocalTracks(statsReportList);
        }

        @Override
        public void onRemoteTrackGroupsUpdated(List<RtcStatsReport> statsReportList) {
            mEngine.getStatsManager().updateRemoteTrackGroups(statsReportList);
        }

        @Override
        public void onAudioRouteChanged(QNAudioDevice routing) {
            // This is the only engine event routed to mRTCEventListener.
            if (null != mRTCEventListener) {
                mRTCEventListener.onAudioRouteChanged(routing);
            }
        }

        @Override
        public void onError(int errorCode, String description) {
        }

        @Override
        public void onMessageReceived(QNCustomMessage customMessage) {
            if (null != mClientEventListener) {
                mClientEventListener.onMessageReceived(customMessage);
            }
        }

        @Override
        public void onMediaRelayStateChanged(String roomName, QNMediaRelayState state) {
            if (null != mClientEventListener) {
                mClientEventListener.onMediaRelayStateChanged(roomName, state);
            }
        }

        @Override
        public void onCreateMergeJobSuccess(String streamID) {
        }

        @Override
        public void onCreateForwardJobSuccess(String streamID) {
        }

        @Override
        public void onKickedOut(String userId) {
            if (null != mClientEventListener) {
                // A kick-out is reported as a DISCONNECTED state change rather than as a separate
                // callback, with reason KICKED_OUT, error code 0 and a fixed message.
                QNConnectionDisconnectedInfo disconnectedInfo = new QNConnectionDisconnectedInfo();
                disconnectedInfo.reason = QNConnectionDisconnectedInfo.Reason.KICKED_OUT;
                disconnectedInfo.errorCode = 0;
                disconnectedInfo.errorMessage = "You have been kicked out by server!";
                mClientEventListener.onConnectionStateChanged(QNConnectionState.DISCONNECTED, disconnectedInfo);
            }
        }
    };

    @SuppressWarnings("unchecked")
    private List<QNRemoteTrack> getRemoteTrackList(List<QNTrack> tracks) {
        // Builds a new list and casts every element to QNRemoteTrack. An element of another type
        // throws ClassCastException, and an empty input gives an empty list.
        List<QNRemoteTrack> remoteTracks = new ArrayList<>();
        for (QNTrack track : tracks) {
            remoteTracks.add((QNRemoteTrack) track);
        }
        return remoteTracks;
    }

    private void checkToCallbackDisconnected(int code, String description) {
        if (null == mClientEventListener) {
            return;
        }
        // The raw code and description are logged before classification, whatever reason they end
        // up with.
        Logger.info(TAG, "Connection disconnected : [" + code + ", " + description + "]");
        // The default is reason LEAVE with errorCode 0 and errorMessage left unset. Any code not
        // matched below keeps this default; for example, 0 or 12345 gives LEAVE with errorCode 0.
        QNConnectionDisconnectedInfo disconnectedInfo = new QNConnectionDisconnectedInfo();
        disconnectedInfo.reason = QNConnectionDisconnectedInfo.Reason.LEAVE;
        disconnectedInfo.errorCode = 0;
        // Each matched branch copies the original code and description into the info, and only the
        // reason differs. For example, 10011 gives ROOM_FULL with errorCode 10011, and 21001 falls
        // through to isDisconnectedError and gives ERROR with errorCode 21001.
        if (code == 10005) {
            disconnectedInfo.reason = QNConnectionDisconnectedInfo.Reason.ROOM_CLOSED;
            disconnectedInfo.errorCode = code;
            disconnectedInfo.errorMessage = description;
        } else if (code == 10011) {
            disconnectedInfo.reason = QNConnectionDisconnectedInfo.Reason.ROOM_FULL;
            disconnectedInfo.errorCode = code;
            disconnectedInfo.errorMessage = description;
        } else if (isDisconnectedError(code)) {
            disconnectedInfo.reason = QNConnectionDisconnectedInfo.Reason.ERROR;
            disconnectedInfo.errorCode = code;
            disconnectedInfo.errorMessage = description;
        }
        mClientEventListener.onConnectionStateChanged(QNConnectionState.DISCONNECTED, disconnectedInfo);
    }

    // Error codes whose disconnection is reported with Reason.ERROR
    private boolean isDisconnectedError(int code) {
        // This is a membership test over a fixed set of six codes. Codes 10005 and 10011 are not
        // among them, because they are matched before this check.
        return (code == 21001
                || code == 10001
                || code == 10002
                || code == 10022
                || code == 10054
                || code == 21003);
    }
}
