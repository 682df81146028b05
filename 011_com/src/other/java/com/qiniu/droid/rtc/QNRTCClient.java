/*
 * Wraps a QNRTCEngine behind a client-facing API: each public call delegates straight to the
 * engine, and engine events come back through the private engine listener, which forwards them to
 * one of two application listeners. The QNClientEventListener is fixed at construction and
 * receives room, user, publish, subscribe, message and connection-state events. The optional
 * QNRTCEventListener can be set at any time and only receives camera errors and playback device
 * changes. Room states are collapsed into the smaller QNConnectionState set, and several engine
 * events are dropped.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.core.QNRTCEngine;
import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QNRTCClient {
    private static final String TAG = "QNRTCClient";

    private final QNRTCEngine mEngine;
    /**
     * May be null; every forwarding callback checks it first, so a null listener simply drops
     * events.
     */
    private final QNClientEventListener mClientEventListener;
    /**
     * Not final and unset until setRTCEventListener is called; events arriving while it is null
     * are lost rather than queued.
     */
    private QNRTCEventListener mRTCEventListener;

    public QNRTCClient(QNRTCEngine engine, QNClientEventListener listener) {
        mEngine = engine;
        // mEngineEventListener is a field initializer, so it has already run and is non-null here.
        // The engine gets its listener before mClientEventListener is assigned on the next line,
        // so any event delivered during this call would find it still null.
        mEngine.setEventListener(mEngineEventListener);
        mClientEventListener = listener;
    }

    public void setRTCEventListener(QNRTCEventListener listener) {
        mRTCEventListener = listener;
    }

    public void join(String token, QNJoinResultCallback callback) {
        // Passing null userData makes both join overloads end in the same engine call.
        join(token, null, callback);
    }

    public void join(String token, String userData, QNJoinResultCallback callback) {
        mEngine.join(token, userData, callback);
    }

    public void leave() {
        mEngine.leave();
    }

    /**
     * 发布指定的一路或多路音视频轨
     *
     * @param tracks 希望发布的轨道列表
     */
    public void publish(QNTrack... tracks) {
        // Copies the varargs array into a mutable ArrayList, so publish(a, b) reaches the engine
        // as the list [a, b] through the list overload.
        publish(new ArrayList<>(Arrays.asList(tracks)));
    }

    public void publish(List<QNTrack> trackList) {
        mEngine.publish(trackList);
    }

    public void publish(QNPublishResultCallback callback, QNTrack... tracks) {
        // Same copying as the callback-free variant, but keeps the callback in front so the
        // varargs can stay last.
        publish(callback, new ArrayList<>(Arrays.asList(tracks)));
    }

    public void publish(QNPublishResultCallback callback, List<QNTrack> trackList) {
        mEngine.publish(callback, trackList);
    }

    public void unpublish(QNTrack... tracks) {
        // Unlike publish, the varargs array goes to the engine as-is, with no list copy.
        mEngine.unpublish(tracks);
    }

    public void unpublish(List<QNTrack> trackList) {
        mEngine.unpublish(trackList);
    }

    /**
     * 设置自动订阅状态
     *
     * @param autoSubscribe 自动订阅状态
     */
    public void setAutoSubscribe(boolean autoSubscribe) {
        mEngine.setAutoSubscribe(autoSubscribe);
    }

    /**
     * 订阅已发布的音视频轨
     */
    public void subscribe(QNTrack... tracks) {
        mEngine.subscribe(tracks);
    }

    /**
     * 订阅已发布的音视频轨
     */
    public void subscribe(List<QNTrack> trackList) {
        mEngine.subscribe(trackList);
    }

    /**
     * 取消订阅音视频轨
     */
    public void unsubscribe(QNTrack... tracks) {
        mEngine.unsubscribe(tracks);
    }

    /**
     * 取消订阅音视频轨
     */
    public void unsubscribe(List<QNTrack> trackList) {
        mEngine.unsubscribe(trackList);
    }

    /**
     * 向房间内用户发送信息
     *
     * @param users     信息发送对象，可以传用户 ID 列表
     * @param messageId 信息 ID
     * @param message   信息内容
     */
    public void sendMessage(List<String> users, String messageId, String message) {
        mEngine.sendMessage(users, messageId, message);
    }

    /**
     * 获取当前的在线状态
     */
    public QNConnectionState getConnectionState() {
        // Only CONNECTED, RECONNECTING, RECONNECTED and CONNECTING have a counterpart here. Every
        // other room state is reported as IDLE.
        QNRoomState roomState = mEngine.getRoomState();
        QNConnectionState state = QNConnectionState.IDLE;
        // Switching on an enum throws NullPointerException if getRoomState returns null.
        switch (roomState) {
            case CONNECTED:
                state = QNConnectionState.CONNECTED;
                break;
            case RECONNECTING:
                state = QNConnectionState.RECONNECTING;
                break;
            case RECONNECTED:
                state = QNConnectionState.RECONNECTED;
                break;
            case CONNECTING:
                state = QNConnectionState.CONNECTING;
                break;
            default:
                break;
        }
        return state;
    }

    /**
     * 获取自己发布的轨道列表
     */
    public List<QNTrack> getPublishedTracks() {
        return mEngine.getPublishedTracks();
    }

    /**
     * 获取他人已订阅的轨道列表
     */
    public List<QNTrack> getSubscribedTracks(String userID) {
        // The boolean tells the engine which half of the user's remote tracks to return; true
        // selects the subscribed ones.
        return mEngine.getRemoteTracks(userID, true);
    }

    /**
     * 获取他人已发布但未订阅的轨道列表
     */
    public List<QNTrack> getUnsubscribedTracks(String userID) {
        // false selects the tracks that are published but not yet subscribed, the complement of
        // getSubscribedTracks for the same user.
        return mEngine.getRemoteTracks(userID, false);
    }

    /**
     * 获取房间内远端用户列表
     */
    public List<QNRTCUser> getRemoteUsers() {
        return mEngine.getRemoteUsers();
    }

    /**
     * 添加所有音频混音后的帧数据 Listener
     */
    public void addAllAudioDataMixedListener(QNAudioFrameListener listener) {
        mEngine.addAllAudioFrameMixedListener(listener);
    }

    /**
     * 移除所有音频混音后的帧数据 Listener
     */
    public void removeAllAudioDataMixedListener(QNAudioFrameListener listener) {
        mEngine.removeAllAudioFrameMixedListener(listener);
    }

    /**
     * Only the callbacks with a body have any effect; the empty ones below discard their events,
     * so changing what the application sees means editing this object.
     */
    private QNRTCEngineEventListener mEngineEventListener = new QNRTCEngineEventListener() {
        @Override
        public void onRoomStateChanged(QNRoomState state) {
            if (mClientEventListener != null) {
                // Like getConnectionState, this mapping also forwards CONNECTING. Any remaining
                // room state becomes IDLE.
                QNConnectionState connectionState = QNConnectionState.IDLE;
                switch (state) {
                    case CONNECTED:
                        connectionState = QNConnectionState.CONNECTED;
                        break;
                    case RECONNECTING:
                        connectionState = QNConnectionState.RECONNECTING;
                        break;
                    case RECONNECTED:
                        connectionState = QNConnectionState.RECONNECTED;
                        break;
                    case CONNECTING:
                        connectionState = QNConnectionState.CONNECTING;
                        break;
                    default:
                        break;
                }
                // Fires on every room state change, so several unmapped states in a row each
                // produce their own IDLE callback.
                mClientEventListener.onConnectionStateChanged(connectionState);
            }
        }

        @Override
        public void onRoomLeft() {
            if (mClientEventListener != null) {
                // The engine's room-left event is renamed to onLeft; no state is cleared here.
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

        // Empty: results of local publishing reach neither listener through this path.
        @Override
        public void onLocalPublished(List<QNTrack> trackList) {

        }

        @Override
        public void onRemotePublished(String remoteUserId, List<QNTrack> trackList) {
            if (mClientEventListener != null) {
                mClientEventListener.onUserPublished(remoteUserId, trackList);
            }
        }

        @Override
        public void onRemoteUnpublished(String remoteUserId, List<QNTrack> trackList) {
            if (mClientEventListener != null) {
                mClientEventListener.onUserUnpublished(remoteUserId, trackList);
            }
        }

        // Empty: remote mute changes are not forwarded.
        @Override
        public void onRemoteUserMuted(String remoteUserId, List<QNTrack> trackList) {

        }

        @Override
        public void onSubscribed(String remoteUserId, List<QNTrack> trackList) {
            if (mClientEventListener != null) {
                mClientEventListener.onSubscribed(remoteUserId, trackList);
            }
        }

        @Override
        public void onSubscribedProfileChanged(String remoteUserId, List<QNTrack> trackList) {

        }

        // Empty: a kick-out is not forwarded, so the client listener learns of it only through any
        // room state change the engine also reports.
        @Override
        public void onKickedOut(String userId) {

        }

        // Empty: local and remote statistics reports are discarded.
        @Override
        public void onStatisticsUpdated(QNStatisticsReport report) {

        }

        @Override
        public void onRemoteStatisticsUpdated(List<QNStatisticsReport> reports) {

        }

        @Override
        public void onAudioRouteChanged(QNAudioDevice routing) {

        }

        // Goes to the optional RTC listener, not the client listener, so it is lost until
        // setRTCEventListener has been called.
        @Override
        public void onPlaybackDeviceChanged(QNAudioDevice device) {
            if (mRTCEventListener != null) {
                mRTCEventListener.onPlaybackDeviceChanged(device);
            }
        }

        @Override
        public void onCreateMergeJobSuccess(String mergeJobId) {

        }

        @Override
        public void onCreateForwardJobSuccess(String forwardJobId) {

        }

        @Override
        public void onError(int errorCode, String description) {
            // Every other error code is dropped, and no error of any kind reaches the client
            // listener.
            if (errorCode == 20503 || errorCode == 20504) {
                // 20503 / 20504 are reported as camera errors
                if (mRTCEventListener != null) {
                    mRTCEventListener.onCameraError(errorCode, description);
                }
            }
        }

        @Override
        public void onMessageReceived(QNCustomMessage message) {
            if (mClientEventListener != null) {
                // Messages pass through unchanged; the client listener is the only receiver.
                mClientEventListener.onMessageReceived(message);
            }
        }
    };
}
