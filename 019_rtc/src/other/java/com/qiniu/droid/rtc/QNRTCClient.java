/*
 * Wraps a QNRTCEngine in a room-level client: join, leave, publish, subscribe and state queries
 * are passed on to the engine, and engine events come back through one private listener that the
 * constructor registers on it. That listener turns room states into QNConnectionState values and
 * relays user, publish, unpublish and subscribe events to the QNClientEventListener given at
 * construction. A second, optional QNRTCEventListener receives only playback device changes and
 * the two camera error codes. Events whose handlers are empty stop in the relay and reach neither
 * listener.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.engine.RtcEngineImpl;
import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * RTCClient
 */
public class QNRTCClient {
    /**
     * RTCClient TAG
     */
    private static final String TAG = "QNRTCClient";

    /**
     * The engine is fixed at construction; every room operation and query below runs on it.
     */
    private final QNRTCEngine mEngine;
    /**
     * May be null; each relay handler checks it first, so a null listener simply drops client
     * events.
     */
    private final QNClientEventListener mClientEventListener;
    /**
     * Stays null until setRTCEventListener is called; playback device and camera error events that
     * arrive before then are dropped.
     */
    private QNRTCEventListener mRTCEventListener;

    /**
     * 构造方法
     *
     * @param engine                   RTCEngine 实例
     * @param qnClientEventListener    用户事件回调
     */
    public QNRTCClient(QNRTCEngine engine, QNClientEventListener qnClientEventListener) {
        mEngine = engine;
        // mEngineEventListener has a field initializer, and Java runs field initializers before
        // the constructor body, so the relay is already non-null when it is registered here.
        mEngine.setEventListener(mEngineEventListener);
        mClientEventListener = qnClientEventListener;
    }

    /**
     * 设置 QNRTCEventListener 事件监听器
     *
     * @param rtcEventListener 事件监听器
     */
    public void setRTCEventListener(QNRTCEventListener rtcEventListener) {
        // Can be called at any time, including with null to stop the relays; each relay handler
        // reads this field when its event arrives.
        mRTCEventListener = rtcEventListener;
    }

    /**
     * 加入房间
     *
     * @param token    房间 Token
     * @param callback 房间状态综合回调
     */
    public void join(String token, QNJoinResultCallback callback) {
        // Passes null userData to the three-argument join, which calls joinInternal on the engine
        // cast to RtcEngineImpl, so the engine must be an instance of that class, as every
        // QNRTCEngine.create and createEngine returns.
        join(token, null, callback);
    }

    /**
     * 以指定 userData 加入房间
     *
     * @param token    房间 Token
     * @param userData 用户附加数据
     * @param callback 房间状态综合回调
     */
    public void join(String token, String userData, QNJoinResultCallback callback) {
        ((RtcEngineImpl) mEngine).joinInternal(token, userData, callback);
    }

    /**
     * 离开房间
     */
    public void leave() {
        mEngine.leave();
    }

    /**
     * 发表本地 Tracks
     *
     * @param tracks 需要发布到房间的 Track
     */
    public void publish(QNTrack... tracks) {
        // Copies the varargs into a new ArrayList, so the list overload gets a growable list
        // rather than the fixed-size view from Arrays.asList.
        publish(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * 发表本地 Tracks
     *
     * @param tracks 需要发布到房间的 Track
     */
    public void publish(List<QNTrack> tracks) {
        mEngine.publish(tracks);
    }

    /**
     * 发表本地 Tracks 并监测发布结果
     *
     * @param callback     发布结果回调
     * @param tracks 需要发布到房间的 Track
     */
    public void publish(QNPublishResultCallback callback, QNTrack... tracks) {
        // Same copy as above, then publishInternal is called on the engine cast to RtcEngineImpl
        // with the callback; onLocalPublished in the relay forwards nothing, so this callback is
        // how a caller here learns the outcome.
        publish(callback, new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * 发表本地 Tracks 并监测发布结果
     *
     * @param callback     发布结果回调
     * @param tracks 需要发布到房间的 Track
     */
    public void publish(QNPublishResultCallback callback, List<QNTrack> tracks) {
        ((RtcEngineImpl) mEngine).publishInternal(callback, tracks);
    }

    /**
     * 取消已发布的本地 Tracks
     *
     * @param tracks 需要取消发布的 Track
     */
    public void unpublish(QNTrack... tracks) {
        // Unlike publish, the varargs array goes to the engine's own varargs overload without
        // being copied into a list.
        mEngine.unpublish(tracks);
    }

    /**
     * 取消已发布的本地 Tracks
     *
     * @param tracks 需要取消发布的 Track
     */
    public void unpublish(List<QNTrack> tracks) {
        mEngine.unpublish(tracks);
    }

    /**
     * 设置是否自动订阅其他用户的流，如果关闭自动订阅需要手动调用 subscribe 才能订阅流。
     *
     * @param autoSubscribe 是否自动订阅
     */
    public void setAutoSubscribe(boolean autoSubscribe) {
        mEngine.setAutoSubscribe(autoSubscribe);
    }

    /**
     * 订阅指定 Tracks
     *
     * @param tracks 需要订阅的 Track
     */
    public void subscribe(QNTrack... tracks) {
        mEngine.subscribe(tracks);
    }

    /**
     * 订阅指定 Tracks
     *
     * @param tracks 需要订阅的 Track
     */
    public void subscribe(List<QNTrack> tracks) {
        mEngine.subscribe(tracks);
    }

    /**
     * 取消订阅已订阅的 Tracks
     *
     * @param tracks 需要退阅的 Track
     */
    public void unsubscribe(QNTrack... tracks) {
        mEngine.unsubscribe(tracks);
    }

    /**
     * 取消订阅已订阅的 Tracks
     *
     * @param tracks 需要退阅的 Track
     */
    public void unsubscribe(List<QNTrack> tracks) {
        mEngine.unsubscribe(tracks);
    }

    /**
     * 获取当前连接状态
     *
     * @return 当前状态
     */
    public QNConnectionState getConnectionState() {
        QNConnectionState state;
        QNRoomState roomState = mEngine.getRoomState();
        // CONNECTING, CONNECTED, RECONNECTING and RECONNECTED have their own cases; every other
        // room state falls to default and reads as IDLE.
        switch (roomState) {
            case IDLE:
            default:
                state = QNConnectionState.IDLE;
                break;
            case CONNECTING:
                state = QNConnectionState.CONNECTING;
                break;
            case CONNECTED:
                state = QNConnectionState.CONNECTED;
                break;
            case RECONNECTING:
                state = QNConnectionState.RECONNECTING;
                break;
            case RECONNECTED:
                state = QNConnectionState.RECONNECTED;
                break;
        }
        return state;
    }

    /**
     * 获取已发布的 tracks
     *
     * @return 本地已发布的 tracks
     */
    public List<QNTrack> getPublishedTracks() {
        return mEngine.getLocalTracks();
    }

    /**
     * 获取用户已订阅的 tracks
     *
     * @param userID 用户标识
     * @return 用户已订阅的 tracks
     */
    public List<QNTrack> getSubscribedTracks(String userID) {
        // The true flag asks the engine for the subscribed subset of userID's remote tracks;
        // getUnsubscribedTracks passes false for the rest.
        return mEngine.getRemoteTracks(userID, true);
    }

    /**
     * 获取用户未订阅的 tracks
     *
     * @param userID 用户标识
     * @return 用户未订阅的 tracks
     */
    public List<QNTrack> getUnsubscribedTracks(String userID) {
        return mEngine.getRemoteTracks(userID, false);
    }

    /**
     * 获取房间中的远端用户列表
     *
     * @return 房间成员
     */
    public List<QNRTCUser> getRemoteUsers() {
        return mEngine.getRemoteUsers();
    }

    /**
     * Handlers with empty bodies consume their events: local publish, remote mute, subscribed
     * profile, kick-out, both statistics, audio route, merge and forward job, and custom message
     * events reach neither listener.
     */
    private QNRTCEngineEventListener mEngineEventListener = new QNRTCEngineEventListener() {

        @Override
        public void onRoomStateChanged(QNRoomState state) {
            if (mClientEventListener != null) {
                QNConnectionState connectionState;
                // As in getConnectionState, CONNECTING keeps its own value here; any state
                // without a case is reported as IDLE.
                switch (state) {
                    case CONNECTING:
                        connectionState = QNConnectionState.CONNECTING;
                        break;
                    case CONNECTED:
                        connectionState = QNConnectionState.CONNECTED;
                        break;
                    case RECONNECTING:
                        connectionState = QNConnectionState.RECONNECTING;
                        break;
                    case RECONNECTED:
                        connectionState = QNConnectionState.RECONNECTED;
                        break;
                    case IDLE:
                    default:
                        connectionState = QNConnectionState.IDLE;
                        break;
                }
                // Sent on every engine state change without comparing to the last reported value,
                // so a repeated state reaches the listener again.
                mClientEventListener.onConnectionStateChanged(connectionState);
            }
        }

        @Override
        public void onRoomLeft() {
            if (mClientEventListener != null) {
                mClientEventListener.onLeft();
            }
        }

        @Override
        public void onRemoteUserJoined(String remoteUserId, String userData) {
            if (mClientEventListener != null) {
                mClientEventListener.onUserJoined(remoteUserId, userData);
            }
        }

        @Override
        public void onRemoteUserReconnecting(String remoteUserId) {
            if (mClientEventListener != null) {
                mClientEventListener.onUserReconnecting(remoteUserId);
            }
        }

        @Override
        public void onRemoteUserReconnected(String remoteUserId) {
            if (mClientEventListener != null) {
                mClientEventListener.onUserReconnected(remoteUserId);
            }
        }

        @Override
        public void onRemoteUserLeft(String remoteUserId) {
            if (mClientEventListener != null) {
                mClientEventListener.onUserLeft(remoteUserId);
            }
        }

        @Override
        public void onLocalPublished(List<QNTrack> tracks) {
        }

        @Override
        public void onRemotePublished(String remoteUserId, List<QNTrack> tracks) {
            if (mClientEventListener != null) {
                mClientEventListener.onUserPublished(remoteUserId, tracks);
            }
        }

        @Override
        public void onRemoteUnpublished(String remoteUserId, List<QNTrack> tracks) {
            if (mClientEventListener != null) {
                mClientEventListener.onUserUnpublished(remoteUserId, tracks);
            }
        }

        @Override
        public void onRemoteUserMuted(String remoteUserId, List<QNTrack> tracks) {

        }

        @Override
        public void onSubscribed(String remoteUserId, List<QNTrack> tracks) {
            if (mClientEventListener != null) {
                mClientEventListener.onSubscribed(remoteUserId, tracks);
            }
        }

        @Override
        public void onSubscribedProfileChanged(String remoteUserId, List<QNTrack> tracks) {
        }

        @Override
        public void onKickedOut(String userId) {

        }

        @Override
        public void onStatisticsUpdated(QNStatisticsReport statisticsReport) {

        }

        @Override
        public void onRemoteStatisticsUpdated(List<QNStatisticsReport> statisticsReportList) {

        }

        @Override
        public void onAudioRouteChanged(QNAudioDevice routing) {

        }

        @Override
        public void onPlaybackDeviceChanged(QNAudioDevice device) {
            // Routed to the optional RTC listener, not the client listener, unlike the user and
            // track events above.
            if (mRTCEventListener != null) {
                mRTCEventListener.onPlaybackDeviceChanged(device);
            }
        }

        @Override
        public void onCreateMergeJobSuccess(String streamID) {

        }

        @Override
        public void onCreateForwardJobSuccess(String streamID) {

        }

        @Override
        public void onError(int errorCode, String description) {
            // 20503 与 20504 作为相机错误转发
            if (errorCode == 20503
                    || errorCode == 20504) {
                // Any other error code, and these two when no RTC listener is set, produce no
                // callback; the client listener receives no error events at all.
                if (mRTCEventListener != null) {
                    mRTCEventListener.onCameraError(errorCode, description);
                }
            }
        }

        @Override
        public void onMessageReceived(QNCustomMessage customMessage) {

        }
    };
}
