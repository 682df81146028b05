/*
 * Runs one client's session in a real-time media room. Joining goes through prepareJoin and
 * requestAccess, then a signal-client connection, then an auth request that carries a local
 * capability SDP; after that, remote users, their tracks and the local transports are kept in step
 * with what the signaling server reports. Signal notifications and auth responses are posted to
 * one handler thread, whose handlers update the players map and forward results to the optional
 * RoomEventListener. Players and transports each have their own lock and are copied before
 * iteration, so listener callbacks run outside the locks. Transports can only be created once a
 * successful auth has set rtpCaps. leaveRoom ends a session but keeps local tracks until destroy.
 */
package com.qiniu.droid.rtc.room;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRTCUser;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.capture.TrackSource;
import com.qiniu.droid.rtc.peer.BasePeerConnection;
import com.qiniu.droid.rtc.peer.PubTransport;
import com.qiniu.droid.rtc.peer.SubTransport;
import com.qiniu.droid.rtc.peer.TransportListener;
import com.qiniu.droid.rtc.processing.CloseReason;
import com.qiniu.droid.rtc.processing.PublishManager;
import com.qiniu.droid.rtc.processing.RtcError;
import com.qiniu.droid.rtc.report.StatsReporter;
import com.qiniu.droid.rtc.signal.AckCallback;
import com.qiniu.droid.rtc.signal.MessageCallback;
import com.qiniu.droid.rtc.signal.MessageType;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.util.AndroidUtils;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.NetworkMonitor;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

public class RtcRoom extends BaseRoom implements MessageCallback, AckCallback
{
    private static final String TAG = "RTCRoom";

    /**
     * Supplies the transport policy and the bandwidth-estimation policy to new transports, and
     * decides whether the auth request advertises supporttcc.
     */
    @NonNull
    private final QNRTCSetting setting;
    /**
     * May be null. Every call site checks it, so the room keeps running with no listener and its
     * events are simply dropped.
     */
    @Nullable
    private final RoomEventListener roomListener;
    @NonNull
    private final PeerConnectionFactory factory;
    /**
     * Used both for notifications, with this room subscribed as the MessageCallback, and for the
     * AUTH request, whose reply comes back through this room as the AckCallback.
     */
    @NonNull
    private final SignalClient signalClient;
    /**
     * Bound to the room's own HandlerThread. Running every notification, auth step and retry on
     * this one thread means room state is changed by one thread at a time.
     */
    @NonNull
    private final Handler handler;
    /**
     * Produces the local SDP that becomes capsdp in the auth request; its results come back
     * through LocalSdpObserver.
     */
    @NonNull
    private final PublishManager publishManager;
    /**
     * Set by joinRoom and read again by connectRoom, including the delayed retry that
     * handleAuthError schedules for code 10052.
     */
    @NonNull
    private String roomName;
    /**
     * Sent as playerdata in every auth request, and returned as the local user's data by getUsers.
     */
    private String userData;
    /**
     * Taken from the auth response and sent back as reconntoken only while positive. resetState
     * zeroes it, so a fresh join starts without one.
     */
    private int reconnectToken = 0;
    /**
     * Empty until the first auth success; both create methods return null while it is empty. Each
     * later auth success overwrites it.
     */
    private String rtpCaps;
    /**
     * maxVideoKbps and the two defaults below come from the auth response, or -1 when a field is
     * absent. Only pub transports receive them, through setBitrates.
     */
    private long maxVideoKbps = -1L;
    private long defaultAudioKbps = -1L;
    private long defaultVideoKbps = -1L;
    /**
     * Guards players and the write of playersEmpty in handleAuthSuccess.
     */
    private final Object playersLock = new Object();
    @NonNull
    private Map<String, RemoteUser> players = new HashMap<>();
    /**
     * Written only in handleAuthSuccess, and only when the response has a players key. It reflects
     * the server list at the last auth, not joins or leaves after it.
     */
    private boolean playersEmpty = false;
    @NonNull
    private final RoomTransportListener transportListener;
    private final Object transportsLock = new Object();
    @NonNull
    private Map<String, BasePeerConnection> transports = new HashMap<>();
    /**
     * Keyed by local id. A ConcurrentHashMap lets connectRoom iterate on the handler thread while
     * the public add and remove methods, which are not posted, change the map.
     */
    private Map<String, LocalTrack> tracks = new ConcurrentHashMap<>();
    // Join delay, expected only in mock tests
    private long joinDelayMs = 0;
    /**
     * Stamped when the auth request is sent and passed to reportAuth with the result, so the stats
     * can time the round trip.
     */
    private long authStartTime;
    /**
     * Highest custom-message serial seen so far, raised by parseCustomMessage and zeroed by
     * leaveRoom.
     */
    private long msgSn;
    /**
     * Written by NetworkListener whenever the monitor reports a change; getNetworkGrade reads it.
     */
    private NetworkMonitorAutoDetect.ConnectionType connectionType;

    /**
     * Forwards transport events to the room listener. Each list is copied into a new ArrayList, so
     * the listener gets its own list rather than the transport's.
     */
    private class RoomTransportListener implements TransportListener
    {
        @Override
        public void onPlayersJoined(List<LocalTrack> trackList)
        {
            if (roomListener != null)
            {
                roomListener.onTracksPublished(new ArrayList<LocalTrack>(trackList));
            }
        }

        @Override
        public void onPlayerLeft(String playerId)
        {
            if (roomListener != null)
            {
                roomListener.onPlayerLeft(playerId);
            }
        }

        @Override
        public void onTracksUnpublished(List<LocalTrack> trackList)
        {
            if (roomListener != null)
            {
                roomListener.onTracksUnpublished(new ArrayList<LocalTrack>(trackList));
            }
        }

        @Override
        public void onTracksSubscribed(List<LocalTrack> trackList)
        {
            if (roomListener != null)
            {
                roomListener.onTracksSubscribed(new ArrayList<LocalTrack>(trackList));
            }
        }

        @Override
        public void onTracksUnsubscribed(List<LocalTrack> trackList)
        {
            if (roomListener != null)
            {
                roomListener.onTracksUnsubscribed(new ArrayList<LocalTrack>(trackList));
            }
        }

        /**
         * Splits one combined report list by user. Each RemoteUser's filterTracks picks out its
         * own tracks, and users with no match are skipped, so the listener gets at most one call
         * per remote user.
         */
        @Override
        public void onQosMessages(List<RemoteTrack> trackReports)
        {
            if (roomListener == null)
            {
                return;
            }
            for (RemoteUser user : copyPlayers())
            {
                List<RemoteTrack> qosTracks = user.filterTracks(trackReports);
                if (qosTracks.isEmpty())
                {
                    continue;
                }
                roomListener.onRemoteTracksUpdated(user.getUserId(), new ArrayList<>(qosTracks));
            }
        }

        @Override
        public void onCustomMessages(List<RemoteTrack> trackReports)
        {

        }

        /**
         * Only the local user's report gets a grade from the device connection type. Reports for
         * any other user get -1.
         */
        @Override
        public void onStatistics(QNStatisticsReport report)
        {
            if (roomListener != null)
            {
                // 设置网络等级
                if (report.userId.equals(userId))
                {
                    report.networkGrade = getNetworkGrade();
                }
                else
                {
                    report.networkGrade = -1;
                }
                roomListener.onStatisticsReport(report);
            }
        }

        /**
         * Packs the reports as {networkGrade, tracks_qos:[...]} and sends them with a null target
         * and an empty msgId, so sendQosMessage adds neither target nor msgid. For example, two
         * reports give a tracks_qos array of two entries. An empty list sends nothing.
         */
        @Override
        public void onQosReports(List<QNStatisticsReport> reports)
        {
            if (reports.size() > 0)
            {
                // 发送qos数据给信令
                JSONObject message = new JSONObject();
                JsonUtils.put(message, "networkGrade", getNetworkGrade());
                JSONArray tracks_qos = new JSONArray();
                for (QNStatisticsReport report : reports)
                {
                    tracks_qos.put(report.toQosJsonObject());
                }
                JsonUtils.put(message, "tracks_qos", tracks_qos);
                sendQosMessage(null, "", message);
            }
        }

        @Override
        public void onTrackAdded(String trackId, MediaStreamTrack track)
        {
            if (roomListener != null)
            {
                roomListener.onTrackAdded(trackId, track);
            }
        }

        /**
         * Transport failures go to the listener's onError, the same path that join and auth errors
         * take.
         */
        @Override
        public void onTransportError(@NonNull RtcError error)
        {
            notifyError(error);
        }
    }

    /**
     * onSdpCreated posts sendAuthRequest to the handler, so the auth request is always built on
     * the room thread, whatever thread PublishManager reports on.
     */
    private class LocalSdpObserver implements PublishManager.PublishListener
    {
        @Override
        public void onSdpCreated(@NonNull SessionDescription sdp)
        {
            Logging.d(TAG, "cap:" + sdp.toString());
            handler.post(() -> sendAuthRequest(sdp.description));
        }

        @Override
        public void onError(@NonNull RtcError error)
        {
            notifyError(error);
        }
    }

    /**
     * Only records the new connection type. The grade is worked out later, when statistics or qos
     * reports need it.
     */
    private class NetworkListener implements NetworkMonitor.NetworkObserver
    {
        @Override
        public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType)
        {
            RtcRoom.this.connectionType = connectionType;
        }
    }

    /**
     * The signal client subscription comes after the handler is created. onNotify posts to that
     * handler, so a notification arriving during construction still finds a thread to run on.
     */
    public RtcRoom(Context context, @NonNull QNRTCSetting setting, @Nullable RoomEventListener roomListener,
                   @NonNull PeerConnectionFactory factory, @NonNull SignalClient signalClient)
    {
        super(context);
        this.roomListener = roomListener;
        this.setting = setting;
        this.factory = factory;
        this.signalClient = signalClient;
        LocalSdpObserver localSdpObserver = new LocalSdpObserver();
        this.publishManager = new PublishManager(localSdpObserver, this.factory);
        this.transportListener = new RoomTransportListener();
        // The room owns this thread, and destroy quits its looper.
        HandlerThread handlerThread = new HandlerThread("RTCRoom");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        signalClient.subscribe(new HashSet<>(getSubscribeMethods()), this);
        // The observer added here keeps connectionType current. destroy stops the monitoring
        // started on the next line.
        NetworkMonitor.getInstance().addObserver(new NetworkListener());
        NetworkMonitor.getInstance().startMonitoring(context);
    }

    /**
     * Lists the nine types handled by the switch in onNotify. A new case there must also be listed
     * here to be part of the subscription.
     */
    private List<MessageType> getSubscribeMethods()
    {
        return Arrays.asList(
                MessageType.DISCONNECT,
                MessageType.ON_PLAYER_IN,
                MessageType.ON_PLAYER_OUT,
                MessageType.ON_ADD_TRACKS,
                MessageType.ON_REMOVE_TRACKS,
                MessageType.MUTE_TRACKS,
                MessageType.ON_MESSAGE,
                MessageType.ON_QOS_MESSAGE,
                MessageType.ON_SUB_PROFILE_CHANGED
        );
    }

    /**
     * Takes a snapshot under the lock, so callers can iterate it and call RemoteUser and listener
     * methods without holding playersLock. Changes made after the copy are not seen.
     */
    private List<RemoteUser> copyPlayers()
    {
        synchronized (playersLock)
        {
            return new ArrayList<>(players.values());
        }
    }

    /**
     * Same snapshot pattern for transports, used by unpublishTracks and handleAuthSuccess while
     * other code may add or close transports.
     */
    private List<BasePeerConnection> copyTransports()
    {
        synchronized (transportsLock)
        {
            return new ArrayList<>(transports.values());
        }
    }

    @Override
    public void onNotify(@NonNull MessageType notification, final JSONObject body)
    {
        // Notifications arrive on the signal client's side. Posting them keeps every room-state
        // change on the single handler thread created in the constructor. Once destroy quits that
        // looper, posted notifications are no longer run.
        handler.post(() -> {
            switch (notification)
            {
                case DISCONNECT:
                    handleDisconnected(body);
                    break;
                case ON_PLAYER_IN:
                    handlePlayerIn(body);
                    break;
                case ON_PLAYER_OUT:
                    handlePlayerOut(body);
                    break;
                case ON_ADD_TRACKS:
                    // optJSONArray returns null when the key is missing or is not an array. The
                    // parse helpers turn null into an empty list, and the handlers then return
                    // early.
                    handleAddTracks(body.optJSONArray("tracks"));
                    break;
                case ON_REMOVE_TRACKS:
                    handleRemoveTracks(body.optJSONArray("tracks"));
                    break;
                case MUTE_TRACKS:
                    handleMuteTracks(body.optJSONArray("tracks"));
                    break;
                case ON_MESSAGE:
                    handleCustomMessages(body.optJSONArray("messages"));
                    break;
                case ON_QOS_MESSAGE:
                    handleQosMessages(body.optJSONArray("messages"));
                    break;
                case ON_SUB_PROFILE_CHANGED:
                    handleSubProfileChange(body);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Closes and forgets local tracks first, then releases the publish manager, unsubscribes from
     * the signal client and quits the room looper. leaveRoom is not called here, so players and
     * transports are only torn down if the caller left first.
     */
    public void destroy()
    {
        Logging.d(TAG, "destroy()");
        for (LocalTrack track : tracks.values())
        {
            track.close3();
        }
        tracks.clear();
        publishManager.release();
        signalClient.unsubscribe(this);
        // Quitting the looper drops every message still pending, including a delayed connectRoom
        // retry or a delayed join.
        handler.getLooper().quit();
        NetworkMonitor.getInstance().stopMonitoring();
    }

    /**
     * Matches getLocalId, the key of the tracks map. getTrackByTrackId below matches getTrackId,
     * the id used in mute and unpublish messages. Both return null for a null or empty id.
     */
    public LocalTrack getTrackById(String trackId)
    {
        if (TextUtils.isEmpty(trackId))
        {
            return null;
        }
        for (LocalTrack track : tracks.values())
        {
            if (trackId.equals(track.getLocalId()))
            {
                return track;
            }
        }
        return null;
    }

    public LocalTrack getTrackByTrackId(String trackId)
    {
        if (TextUtils.isEmpty(trackId))
        {
            return null;
        }
        for (LocalTrack track : tracks.values())
        {
            if (trackId.equals(track.getTrackId()))
            {
                return track;
            }
        }
        return null;
    }

    /**
     * Returns the first track of that kind and master flag. ConcurrentHashMap iteration order is
     * not defined, so when several tracks match, which one comes back is not fixed.
     */
    public LocalTrack findTrack(QNTrackKind kind, boolean master)
    {
        for (LocalTrack track : tracks.values())
        {
            if (track.getTrackKind().equals(kind) && track.isMaster() == master)
            {
                return track;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown id, including the local user's own id, which is never stored.
     */
    public RemoteUser getPlayer(String userId)
    {
        synchronized (playersLock)
        {
            return players.get(userId);
        }
    }

    /**
     * Searches a snapshot of all remote users and stops at the first whose getTrack returns
     * non-null. Returns null when no user has the id.
     */
    public RemoteTrack findPlayerTrack(String trackId)
    {
        RemoteTrack playerTrack = null;
        for (RemoteUser user : copyPlayers())
        {
            playerTrack = user.getTrack(trackId);
            if (playerTrack != null)
            {
                break;
            }
        }
        return playerTrack;
    }

    /**
     * The local user always comes first, built from userId and userData, so the list is never
     * empty. With three remote players it holds four entries.
     */
    public List<QNRTCUser> getUsers()
    {
        List<QNRTCUser> users = new ArrayList<>();
        users.add(new QNRTCUser(userId, userData));
        for (RemoteUser user : copyPlayers())
        {
            users.add(user.toRTCUser());
        }
        return users;
    }

    public boolean isPlayersEmpty()
    {
        return playersEmpty;
    }

    /**
     * resetState and the name and data fields run on the caller's thread; the rest is posted. With
     * joinDelayMs of 2000, onJoinStarted fires after 1000 ms and connectRoom after 2000 ms. With
     * no delay, both run in one task, in that order.
     */
    public void joinRoom(String roomName, String userData)
    {
        Logging.d(TAG, "joinRoom()");
        resetState();
        this.roomName = roomName;
        this.userData = userData;
        StatsReporter.getInstance().onJoinRoom(this.roomName, this.userData);
        handler.post(() -> {
            if (joinDelayMs > 0)
            {
                Logging.w(TAG, "delay join. expect happened in MockTest, if not, please check!!!");
                handler.postDelayed(() -> {
                    if (roomListener != null)
                    {
                        roomListener.onJoinStarted();
                    }
                }, joinDelayMs / 2);
                handler.postDelayed(this::connectRoom, joinDelayMs);
            }
            else
            {
                if (roomListener != null)
                {
                    roomListener.onJoinStarted();
                }
                connectRoom();
            }
        });
    }

    @WorkerThread
    private void connectRoom()
    {
        // This runs on the handler thread, both from joinRoom and from the auth retry.
        // prepareJoin and requestAccess must both return code 0 before the signal client connects.
        // Any non-zero code goes to the listener and stops the join.
        RtcError error = prepareJoin(this.roomName);
        if (error.getCode() != 0)
        {
            notifyError(error);
            return;
        }
        // Reported only after prepareJoin returned code 0, so the stats get the ids for this join.
        StatsReporter.getInstance().setUserInfo(userId, roomLabel, sessionId);
        long startTimestamp = System.currentTimeMillis();
        error = requestAccess(this.roomName);
        // Access timing is reported before the error check, so failed access attempts are reported
        // as well.
        StatsReporter.getInstance().reportRoomAccess(startTimestamp, error, this.roomName, this.token);
        if (error.getCode() != 0)
        {
            notifyError(error);
            return;
        }
        // Tracks added before the join were stamped with whatever userId held at the time; this
        // brings them all to the id for this join.
        for (LocalTrack track : tracks.values())
        {
            track.setUserId(userId);
        }
        StatsReporter.getInstance().setConnectState(connectState);
        Logging.d(TAG, "connect to vnd, room name : " + roomLabel + ", userId : " + userId);
        signalClient.connect(this.token);
    }

    /**
     * Starts a chain that ends on the handler thread. requestLocalSdp runs there, LocalSdpObserver
     * posts sendAuthRequest, and the reply is posted again by onResponse.
     */
    public void requestAuth()
    {
        Logging.d(TAG, "auth()");
        handler.post(publishManager::requestLocalSdp);
    }

    public LocalTrack addLocalTrack(@NonNull TrackSource trackSource)
    {
        // One id from AndroidUtils.nextId names the media track and becomes the LocalTrack's local
        // id, which is also its key in tracks.
        String trackId = String.valueOf(AndroidUtils.nextId());
        @Nullable MediaStreamTrack track = trackSource.createTrack(trackId);
        // When the source cannot create a track, nothing is stored and the caller gets null.
        if (track == null)
        {
            Logging.w(TAG, "can't crate media track for " + trackSource.getSourceType().name());
            return null;
        }
        LocalTrack localTrack = new LocalTrack(trackId, track, trackSource);
        localTrack.setUserId(userId);
        tracks.put(localTrack.getLocalId(), localTrack);
        return localTrack;
    }

    /**
     * close3 runs before the map removal. A null track is ignored.
     */
    public void removeLocalTrack(LocalTrack localTrack)
    {
        if (localTrack == null)
        {
            return;
        }
        localTrack.close3();
        tracks.remove(localTrack.getLocalId());
    }

    public PubTransport createPubTransport()
    {
        // rtpCaps comes from the auth response, so no transport is created before the first auth
        // succeeds. The transport is registered under its local id so leaveRoom can close it.
        if (TextUtils.isEmpty(rtpCaps))
        {
            Logging.e(TAG, "createPubTransport error, server rtpCaps empty.");
            return null;
        }
        PubTransport pubTransport =
                new PubTransport(signalClient, transportListener, rtpCaps, factory,
                        AndroidUtils.getDeviceId(context));
        pubTransport.setTransportPolicy(setting.getTransportPolicy());
        pubTransport.setBwePolicy(setting.getBWEPolicy());
        pubTransport.setBitrates(maxVideoKbps, defaultAudioKbps, defaultVideoKbps);
        synchronized (transportsLock)
        {
            transports.put(pubTransport.getLocalId(), pubTransport);
        }
        return pubTransport;
    }

    /**
     * Unlike the pub transport, this one gets only the transport policy. No bandwidth-estimation
     * policy or bitrates are set on it.
     */
    public SubTransport createSubTransport()
    {
        if (TextUtils.isEmpty(rtpCaps))
        {
            Logging.e(TAG, "createSubTransport error, server rtpCaps empty.");
            return null;
        }
        SubTransport subTransport =
                new SubTransport(signalClient, transportListener, rtpCaps, factory,
                        AndroidUtils.getDeviceId(context));
        subTransport.setTransportPolicy(setting.getTransportPolicy());
        synchronized (transportsLock)
        {
            transports.put(subTransport.getLocalId(), subTransport);
        }
        return subTransport;
    }

    public void leaveRoom(CloseReason reason)
    {
        // The listener gets the close reason first. Then players are cleared, transports closed
        // and the signal connection dropped. Local tracks are kept; only destroy closes them.
        // Stats get 0 for a local close and 1 for any other reason.
        Logging.d(TAG, "leaveRoom()");
        if (roomListener != null)
        {
            roomListener.setStateListener(reason);
        }
        // Players are cleared directly rather than through removePlayer, so no per-player
        // onRemoteTracksRemoved or removeLocalTrack callbacks fire on leave.
        synchronized (playersLock)
        {
            for (RemoteUser player : players.values())
            {
                player.clear();
            }
            players.clear();
        }
        synchronized (transportsLock)
        {
            for (BasePeerConnection conn : transports.values())
            {
                conn.close4();
            }
            transports.clear();
        }
        signalClient.disconnect();
        StatsReporter.getInstance().reportLeaveRoom(CloseReason.LOCAL.equals(reason) ? 0 : 1);
        // Zeroed so that the next room's first auth does not send a msgsn left over from this
        // room.
        msgSn = 0L;
    }

    /**
     * Builds {msgid?, target?, type, text} and sends it without waiting for an ack. msgid is left
     * out when empty and target when the list is null; an empty list gives an empty target array.
     */
    public void sendMessage(List<String> targetUsers, String msgType, String msgId, String textContent)
    {
        JSONObject message = new JSONObject();
        if (!TextUtils.isEmpty(msgId))
        {
            JsonUtils.put(message, "msgid", msgId);
        }
        if (targetUsers != null)
        {
            JSONArray array = new JSONArray();
            for (String target : targetUsers)
            {
                array.put(target);
            }
            JsonUtils.put(message, "target", array);
        }
        JsonUtils.put(message, "type", msgType);
        JsonUtils.put(message, "text", textContent);
        signalClient.send(MessageType.SEND_MESSAGE, message);
    }

    /**
     * The qos payload is put in as a JSON string, not a nested object. parseQosMessage on the
     * receiving side parses that string again.
     */
    public void sendQosMessage(List<String> targetUsers, String msgId, JSONObject message)
    {
        JSONObject sendmessage = new JSONObject();
        if (!TextUtils.isEmpty(msgId))
        {
            JsonUtils.put(sendmessage, "msgid", msgId);
        }
        if (targetUsers != null)
        {
            JSONArray array = new JSONArray();
            for (String target : targetUsers)
            {
                array.put(target);
            }
            JsonUtils.put(sendmessage, "target", array);
        }
        JsonUtils.put(sendmessage, "qos", message.toString());
        signalClient.send(MessageType.SEND_QOS_MESSAGE, sendmessage);
    }

    /**
     * Clears the auth timestamp and reconnect token on top of the base state, so a new join starts
     * its first auth without a reconntoken.
     */
    @Override
    protected void resetState()
    {
        super.resetState();
        authStartTime = 0;
        reconnectToken = 0;
    }

    private void notifyError(@NonNull RtcError error)
    {
        if (roomListener != null)
        {
            roomListener.onError(error);
        }
    }

    /**
     * Code 0 is only logged and does not leave the room. For any other code, leaveRoom(REMOTE)
     * runs first, so the listener gets setStateListener(REMOTE) and stats get 1. Then 10006 calls
     * onKickedOut with kickedid and no onError. Every other code, 10005 included, reaches onError
     * with the code and error text.
     */
    private void handleDisconnected(JSONObject body)
    {
        Logging.d(TAG, "handleDisconnected()");
        int code = body.optInt("code");
        String error = body.optString("error");
        if (code == 0)
        {
            Logging.d(TAG, "normally leave room");
        }
        else
        {
            leaveRoom(CloseReason.REMOTE);
            String kickedId = body.optString("kickedid");
            if (code == 10006)
            {
                Logging.d(TAG, "kicked out by server");
                if (roomListener != null)
                {
                    roomListener.onKickedOut(kickedId);
                }
            }
            else
            {
                if (code == 10005)
                {
                    Logging.d(TAG, "room closed by server");
                }
                else
                {
                    Logging.w(TAG, "unknown disconnect error code ");
                }
                if (roomListener != null)
                {
                    roomListener.onError(new RtcError(code, error));
                }
            }
        }
    }

    /**
     * A known user keeps its object and tracks, and only its userData changes; put stores the same
     * object back. The listener's addLocalTrack fires for new and known users alike.
     */
    private void handlePlayerIn(JSONObject body)
    {
        Logging.d(TAG, "handlePlayerIn()");
        if (body == null)
        {
            return;
        }
        String uid = body.optString("playerid");
        String userData = body.optString("playerdata");
        if (TextUtils.isEmpty(uid))
        {
            Logging.w(TAG, "skip, can't find use id, please check!!!");
            return;
        }
        // The server may announce the local user too; it is skipped so it never shows up as a
        // remote player.
        if (uid.equals(userId))
        {
            return;
        }
        RemoteUser user;
        synchronized (playersLock)
        {
            if (players.containsKey(uid))
            {
                user = players.get(uid);
                user.setUserData(userData);
            }
            else
            {
                user = new RemoteUser(uid, userData);
            }
            players.put(uid, user);
        }
        if (roomListener != null)
        {
            roomListener.addLocalTrack(user);
        }
    }

    /**
     * The user is taken out of the map under the lock here, so removePlayer's own map removal does
     * nothing. A repeated or unknown playerid returns without any listener call.
     */
    private void handlePlayerOut(JSONObject body)
    {
        Logging.d(TAG, "handlePlayerOut()");
        if (body == null)
        {
            return;
        }
        String uid = body.optString("playerid");
        if (TextUtils.isEmpty(uid))
        {
            Logging.w(TAG, "skip, can't find use id, please check!!!");
            return;
        }
        RemoteUser user;
        synchronized (playersLock)
        {
            user = players.remove(uid);
        }
        if (user == null)
        {
            return;
        }
        removePlayer(user);
    }

    /**
     * Tracks are removed first, so sub transports unsubscribe and onRemoteTracksRemoved fires
     * before the user is released and the listener's removeLocalTrack is called. handleAuthSuccess
     * also uses this path, and there the map removal is what drops the player.
     */
    private void removePlayer(RemoteUser user)
    {
        List<RemoteTrack> tracks = user.getTracks();
        if (!tracks.isEmpty())
        {
            removeTracksFromPlayer(user, tracks);
        }
        user.release();
        synchronized (playersLock)
        {
            players.remove(user.getUserId());
        }
        if (roomListener != null)
        {
            roomListener.removeLocalTrack(user);
        }
    }

    /**
     * The notification is not tied to a user here, so every player is offered the whole list, and
     * each RemoteUser's addTracks decides which of them it takes.
     */
    private void handleAddTracks(JSONArray tracks)
    {
        Logging.d(TAG, "handleAddTracks()");
        List<RemoteTrack> addingTracks = parseTrackInfos(tracks);
        if (addingTracks.isEmpty())
        {
            return;
        }
        for (RemoteUser user : copyPlayers())
        {
            addTracksToPlayer(user, addingTracks);
        }
    }

    /**
     * addTracks sorts the offered tracks into validTracks and invalidTracks. Invalid ones are
     * unpublished first, then valid ones are reported as added, each only when non-empty.
     */
    private void addTracksToPlayer(RemoteUser player, List<RemoteTrack> addingTracks)
    {
        List<RemoteTrack> validTracks = new ArrayList<>();
        List<RemoteTrack> invalidTracks = new ArrayList<>();
        player.addTracks(addingTracks, validTracks, invalidTracks);
        if (!invalidTracks.isEmpty())
        {
            unpublishTracks(player.getUserId(), invalidTracks);
        }
        if (!validTracks.isEmpty() && roomListener != null)
        {
            roomListener.onRemoteTracksAdded(player.getUserId(), new ArrayList<>(validTracks));
        }
    }

    /**
     * Like handleAddTracks, every player is offered the full removal list, and removeTracks
     * returns only the tracks that player actually dropped.
     */
    private void handleRemoveTracks(JSONArray tracks)
    {
        Logging.d(TAG, "handleRemoveTrack()");
        List<RemoteTrack> removingTracks = parseTrackInfos(tracks);
        if (removingTracks.isEmpty())
        {
            return;
        }
        for (RemoteUser user : copyPlayers())
        {
            removeTracksFromPlayer(user, removingTracks);
        }
    }

    private void removeTracksFromPlayer(RemoteUser user, List<RemoteTrack> removingTracks)
    {
        List<RemoteTrack> removedTracks = user.removeTracks(removingTracks);
        unpublishTracks(user.getUserId(), removedTracks);
    }

    /**
     * Only SubTransport instances unsubscribe; pub transports are left alone. An empty list
     * returns before any transport or listener call.
     */
    private void unpublishTracks(String userId, List<RemoteTrack> removedTracks)
    {
        if (removedTracks.isEmpty())
        {
            return;
        }
        for (BasePeerConnection conn : copyTransports())
        {
            if (conn instanceof SubTransport)
            {
                ((SubTransport) conn).unsubscribeTracks(removedTracks);
            }
        }
        if (roomListener != null)
        {
            roomListener.onRemoteTracksRemoved(userId, new ArrayList<>(removedTracks));
        }
    }

    /**
     * Each user's muteTracks returns the tracks it applied the change to. Users with none are
     * skipped, so the listener hears only from users whose tracks are in the notification.
     */
    private void handleMuteTracks(JSONArray trackInfos)
    {
        Logging.d(TAG, "handleMuteTrack()");
        List<RemoteTrack> mutingTracks = parseTrackInfos(trackInfos);
        if (mutingTracks.isEmpty())
        {
            return;
        }
        for (RemoteUser user : copyPlayers())
        {
            List<RemoteTrack> mutedTracks = user.muteTracks(mutingTracks);
            if (mutedTracks.isEmpty() || roomListener == null)
            {
                continue;
            }
            roomListener.onRemoteTracksMuted(user.getUserId(), new ArrayList<>(mutedTracks));
        }
    }

    /**
     * Parsing also raises msgSn, so even when the listener is null the serial still advances for
     * the next auth.
     */
    private void handleCustomMessages(JSONArray msgs)
    {
        Logging.d(TAG, "handleCustomMessage()");
        List<QNCustomMessage> customMessages = parseCustomMessages(msgs);
        if (customMessages.isEmpty())
        {
            return;
        }
        if (roomListener != null)
        {
            roomListener.onCustomMessages(customMessages);
        }
    }

    /**
     * Both trackid and profile must be non-empty. The change is reported to stats before any
     * lookup, so it is reported even when no player owns the track.
     */
    private void handleSubProfileChange(JSONObject infoItem)
    {
        Logging.d(TAG, "handleSubProfileChange()");
        if (infoItem == null)
        {
            Logging.w(TAG, "handleSubProfileChange() null item");
            return;
        }
        String trackId = infoItem.optString("trackid");
        String profile = infoItem.optString("profile");
        if (TextUtils.isEmpty(trackId) || TextUtils.isEmpty(profile))
        {
            Logging.w(TAG, "handleSubProfileChange() invalid track " + trackId + " profile " + profile);
            return;
        }
        StatsReporter.getInstance().reportSubProfileChange(infoItem);
        // A probe track carrying only the id and VIDEO kind is passed to each user's
        // changeProfile, which returns the user's changed track, or null when it has none.
        RemoteTrack track = new RemoteTrack();
        track.setTrackId(trackId);
        track.setTrackKind(QNTrackKind.VIDEO);
        for (RemoteUser user : copyPlayers())
        {
            // The profile is upper-cased before valueOf, so "high" becomes HIGH.
            RemoteTrack changed = user.changeProfile(track, QNTrackProfile.valueOf(profile.toUpperCase()));
            if (changed == null || roomListener == null)
            {
                continue;
            }
            roomListener.onRemoteProfileChanged(user.getUserId(), Collections.singletonList(changed));
        }
    }

    /**
     * A null array returns without a callback. Otherwise the listener gets every message's reports
     * in one flat list, which may be empty; two messages of one track each give a list of two.
     */
    private void handleQosMessages(JSONArray qosMsgs)
    {
        if (qosMsgs == null)
        {
            return;
        }
        List<QNStatisticsReport> qosCollection = new LinkedList<>();
        for (int i = 0; i < qosMsgs.length(); i++)
        {
            JSONObject msg = qosMsgs.optJSONObject(i);
            List<QNStatisticsReport> reports = parseQosMessage(msg);
            if (null == reports || reports.size() == 0)
                continue;
            qosCollection.addAll(reports);
        }

        if (roomListener != null)
        {
            roomListener.onRemoteStatistics(qosCollection);
        }
    }


    /**
     * This runs on the handler thread once the local SDP is ready. A pendingToken is used once and
     * then cleared, so later auths fall back to token. reconntoken and msgsn are only sent when
     * positive, and both are zeroed between rooms by resetState and leaveRoom. msgsn carries the
     * highest custom-message serial received so far. The request times out after 3000 ms and
     * answers through onResponse.
     */
    private void sendAuthRequest(@NonNull String capsdp)
    {
        authStartTime = System.currentTimeMillis();
        JSONObject auth = new JSONObject();
        if (!TextUtils.isEmpty(pendingToken))
        {
            JsonUtils.put(auth, "token", pendingToken);
            pendingToken = null;
        }
        else
        {
            JsonUtils.put(auth, "token", token);
        }
        if (reconnectToken > 0)
        {
            JsonUtils.put(auth, "reconntoken", reconnectToken);
        }
        JsonUtils.put(auth, "playerdata", userData);
        // Built from the device name, "_sdk_" and the API level, so on API 28 it ends in
        // "_sdk_28".
        JsonUtils.put(auth, "agent", AndroidUtils.getDeviceName() + "_sdk_" + Build.VERSION.SDK_INT);
        JsonUtils.put(auth, "sdkversion", "2.5.0");
        JsonUtils.put(auth, "capsdp", capsdp);
        if (msgSn > 0L)
        {
            JsonUtils.put(auth, "msgsn", msgSn);
        }
        JsonUtils.put(auth, "supportdomain", true);
        // supporttcc is only added when the setting selects TCC; otherwise the key is absent.
        if (QNRTCSetting.BWEPolicy.TCC.equals(setting.getBWEPolicy()))
        {
            JsonUtils.put(auth, "supporttcc", true);
        }
        signalClient.request(MessageType.AUTH, auth, this, 3000L);
    }

    /**
     * Order matters here. Session values are stored, players are reconciled, this user's published
     * tracks are reconciled, onRoomJoined fires, and only then are remote tracks reconciled, so
     * the listener hears of the join before this auth's track additions.
     */
    private void handleAuthSuccess(@NonNull final JSONObject resp)
    {
        Logging.d(TAG, "auth success! ");
        // A missing reconntoken gives 0, so the next auth leaves it out.
        reconnectToken = resp.optInt("reconntoken", 0);
        rtpCaps = resp.optString("rtpcaps");
        maxVideoKbps = resp.optLong("maxvideokbps", -1);
        defaultAudioKbps = resp.optLong("defaultaudiokbps", -1);
        defaultVideoKbps = resp.optLong("defaultvideokbps", -1);

        // know other players
        if (resp.has("players"))
        {
            List<RemoteUser> serverPlayers = parsePlayers(resp.optJSONArray("players"), this.userId);
            // Users held locally but missing from the server list are taken to have left while
            // offline; removePlayer fires their track removals and removeLocalTrack.
            List<RemoteUser> removingPlayers = subtractList(copyPlayers(), serverPlayers);
            if (!removingPlayers.isEmpty())
            {
                for (RemoteUser player : removingPlayers)
                {
                    removePlayer(player);
                }
                Logging.d(TAG, "remote players out while offline: " + removingPlayers.toString());
            }
            synchronized (playersLock)
            {
                for (RemoteUser user : serverPlayers)
                {
                    String playerId = user.getUserId();
                    // Known users keep their objects, and with them their track state, across
                    // reconnects; new ones are inserted. The listener's addLocalTrack fires for
                    // every server player either way.
                    if (players.containsKey(playerId))
                    {
                        players.get(playerId).setUserData(user.getUserData());
                    }
                    else
                    {
                        players.put(playerId, user);
                    }
                    if (roomListener != null)
                    {
                        roomListener.addLocalTrack(user);
                    }
                }
                playersEmpty = players.isEmpty();
            }
        }

        // pub state sync
        final JSONArray trackInfos = resp.optJSONArray("tracks");
        if (trackInfos != null && trackInfos.length() != 0)
        {
            // Only entries whose playerid equals this user's id are kept, so this block works on
            // this user's own published tracks.
            List<RtcTrackInfo> pubTracks = parsePublishedTracks(this.userId, trackInfos);
            if (!pubTracks.isEmpty())
            {
                List<LocalTrack> localTracks = new ArrayList<>();
                // Collects what every PubTransport here currently publishes, to compare against
                // the server's view.
                for (BasePeerConnection conn : copyTransports())
                {
                    if (conn instanceof PubTransport)
                    {
                        localTracks.addAll(((PubTransport) conn).getPublishedTracks());
                    }
                }
                if (!localTracks.isEmpty())
                {
                    List<LocalTrack> mismatchTracks = new ArrayList<>();
                    for (LocalTrack localTrack : localTracks)
                    {
                        // When the server's muted flag differs from the local one, the local state
                        // is re-sent through MUTE_TRACKS. For example, server true and local false
                        // sends {trackid, muted:false}, so the local state wins.
                        RtcTrackInfo serverTrack = RtcTrackInfo.findMatchingTrack(pubTracks, localTrack);
                        if (serverTrack.isMuted() != localTrack.isTrackMuted())
                        {
                            mismatchTracks.add(localTrack);
                        }
                    }
                    if (!mismatchTracks.isEmpty())
                    {
                        Logging.w(TAG, "mute-tracks that local track state don't match. " + mismatchTracks.toString());
                        JSONObject msg = new JSONObject();
                        JSONArray array = new JSONArray();
                        for (LocalTrack lt : mismatchTracks)
                        {
                            JSONObject trackInfo = new JSONObject();
                            JsonUtils.put(trackInfo, "trackid", lt.getTrackId());
                            JsonUtils.put(trackInfo, "muted", lt.isTrackMuted());
                            array.put(trackInfo);
                        }
                        JsonUtils.put(msg, "tracks", array);
                        signalClient.send(MessageType.MUTE_TRACKS, msg);
                    }
                }

                // Server entries for which localTracks.contains is false, as decided by equals,
                // are asked to be unpublished by trackid alone.
                List<RtcTrackInfo> lackTracks = subtractList(pubTracks, new ArrayList(localTracks));
                if (!lackTracks.isEmpty())
                {
                    Logging.w(TAG, "unpub-tracks that local pub transport don't contains. " + lackTracks.toString());
                    JSONObject msg = new JSONObject();
                    JSONArray array = new JSONArray();
                    for (RtcTrackInfo lack : lackTracks)
                    {
                        JSONObject trackInfo = new JSONObject();
                        JsonUtils.put(trackInfo, "trackid", lack.getTrackId());
                        array.put(trackInfo);
                    }
                    JsonUtils.put(msg, "tracks", array);
                    signalClient.send(MessageType.UNPUB_TRACKS, msg);
                }
            }
        }

        if (roomListener != null)
        {
            roomListener.onRoomJoined();
        }

        // sync the tracks of remote players with the server's list
        if (trackInfos != null && trackInfos.length() != 0)
        {
            // serverTracks holds every player's tracks. Each user first drops tracks the server no
            // longer lists, then is offered the whole list through addTracksToPlayer.
            List<RemoteTrack> serverTracks = parseTrackInfos(trackInfos);
            for (RemoteUser user : copyPlayers())
            {
                List<RemoteTrack> playerTracks = new ArrayList<>(user.getTracks());
                List<RemoteTrack> removingTracks = subtractList(playerTracks, serverTracks);
                if (!removingTracks.isEmpty())
                {
                    removeTracksFromPlayer(user, removingTracks);
                    Logging.d(TAG, "tracks unPub while offline: " + removingTracks.toString());
                }
                addTracksToPlayer(user, serverTracks);
            }
        }
    }

    /**
     * Code 20102 leaves the room and is reported as 20111 with the original message. Code 10052
     * only closes the signal client and, 1000 ms later on the handler, reruns connectRoom,
     * including prepareJoin and requestAccess, without leaving. Any other code leaves and is
     * reported as it came.
     */
    private void handleAuthError(@NonNull RtcError error)
    {
        Logging.e(TAG, "handleAuthError() " + error.toString());
        int code = error.getCode();
        if (code == 20102)
        {
            leaveRoom(CloseReason.LOCAL);
            notifyError(new RtcError(20111, error.getMessage()));
        }
        else if (code == 10052)
        {
            signalClient.close(false);
            handler.postDelayed(this::connectRoom, 1000);
        }
        else
        {
            leaveRoom(CloseReason.LOCAL);
            notifyError(error);
        }
    }

    @Override
    public void onResponse(@NonNull MessageType method, @NonNull final RtcError error, @NonNull final JSONObject result)
    {
        // Replies for any method other than AUTH are ignored. The stats report uses the
        // authStartTime set when the request was sent.
        final int errorAuthCode = error.getCode();
        handler.post(() -> {
            if (method == MessageType.AUTH)
            {
                StatsReporter.getInstance().reportAuth(authStartTime, error, token);
                if (errorAuthCode == 0)
                {
                    handleAuthSuccess(result);
                }
                else
                {
                    handleAuthError(error);
                }
            }
        });
    }

    /**
     * Keeps only this user's own tracks. Items with no object or no trackid are skipped. The kind
     * stays unset when it is neither audio nor video, in any letter case, and muted is only set
     * when the key is present.
     */
    @NonNull
    private static List<RtcTrackInfo> parsePublishedTracks(String userId, JSONArray jsonArray)
    {
        List<RtcTrackInfo> tracks = new ArrayList<>();
        if (jsonArray == null)
        {
            return tracks;
        }
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject trackItem = jsonArray.optJSONObject(i);
            if (trackItem == null)
            {
                Logging.w(TAG, "skip, empty track info");
                continue;
            }
            String trackId = trackItem.optString("trackid");
            if (TextUtils.isEmpty(trackId))
            {
                Logging.w(TAG, "skip, can't find trackid from track info");
                continue;
            }
            String playerId = trackItem.optString("playerid");
            if (!TextUtils.isEmpty(playerId) && playerId.equals(userId))
            {
                RtcTrackInfo track = new RtcTrackInfo();
                track.setTrackId(trackId);
                track.setUserId(playerId);
                track.setTag(trackItem.optString("tag"));
                track.setMaster(trackItem.optBoolean("master"));
                String kind = trackItem.optString("kind");
                if (QNTrackKind.AUDIO.name().equalsIgnoreCase(kind))
                {
                    track.setTrackKind(QNTrackKind.AUDIO);
                }
                else if (QNTrackKind.VIDEO.name().equalsIgnoreCase(kind))
                {
                    track.setTrackKind(QNTrackKind.VIDEO);
                }
                if (trackItem.has("muted"))
                {
                    track.setMuted(trackItem.optBoolean("muted"));
                }
                tracks.add(track);
            }
        }
        return tracks;
    }

    /**
     * Parses every player's tracks. versionid becomes the subscribe id and profiles are parsed
     * when present; otherwise those fields keep the RemoteTrack defaults.
     */
    @NonNull
    private static List<RemoteTrack> parseTrackInfos(JSONArray jsonArray)
    {
        List<RemoteTrack> tracks = new ArrayList<>();
        if (jsonArray == null)
        {
            return tracks;
        }
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject trackItem = jsonArray.optJSONObject(i);
            if (trackItem == null)
            {
                Logging.w(TAG, "skip, empty track info");
                continue;
            }
            String trackId = trackItem.optString("trackid");
            if (TextUtils.isEmpty(trackId))
            {
                Logging.w(TAG, "skip, can't find trackid from track info");
                continue;
            }
            RemoteTrack track = new RemoteTrack();
            track.setTrackId(trackId);
            track.setUserId(trackItem.optString("playerid"));
            track.setTag(trackItem.optString("tag"));
            track.setMaster(trackItem.optBoolean("master"));
            String kind = trackItem.optString("kind");
            if (QNTrackKind.AUDIO.name().equalsIgnoreCase(kind))
            {
                track.setTrackKind(QNTrackKind.AUDIO);
            }
            else if (QNTrackKind.VIDEO.name().equalsIgnoreCase(kind))
            {
                track.setTrackKind(QNTrackKind.VIDEO);
            }
            if (trackItem.has("muted"))
            {
                track.setMuted(trackItem.optBoolean("muted"));
            }
            if (trackItem.has("versionid"))
            {
                String id = trackItem.optString("versionid");
                track.setSubscribeId(id);
            }
            if (trackItem.has("profiles"))
            {
                JSONArray profilesArray = trackItem.optJSONArray("profiles");
                track.setProfiles(new ArrayList<>(RemoteTrack.parseProfiles(profilesArray)));
            }
            tracks.add(track);
        }
        return tracks;
    }

    /**
     * Null items, which parsePlayer turns into null, and the local user's own id are both skipped.
     */
    private static List<RemoteUser> parsePlayers(JSONArray jsonArray, String userId)
    {
        List<RemoteUser> users = new ArrayList<>();
        if (jsonArray == null)
        {
            return users;
        }
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject playerItem = jsonArray.optJSONObject(i);
            RemoteUser user = parsePlayer(playerItem);
            if (user == null)
            {
                continue;
            }
            if (user.getUserId().equals(userId))
            {
                continue;
            }
            users.add(user);
        }
        return users;
    }

    /**
     * Missing keys give optString's empty string. Only a null item makes this return null.
     */
    private static RemoteUser parsePlayer(JSONObject playerItem)
    {
        if (playerItem == null)
        {
            Logging.w(TAG, "skip, empty player info");
            return null;
        }
        String playerId = playerItem.optString("playerid");
        String userData = playerItem.optString("playerdata");
        return new RemoteUser(playerId, userData);
    }

    /**
     * Keeps list0's order and any duplicates, and drops each element that list1 contains by
     * equals. For example, [a, b, c] minus [b] gives [a, c].
     */
    private static <E> List<E> subtractList(@NonNull List<E> list0, @NonNull List<E> list1)
    {
        List<E> result = new ArrayList<>();
        for (E element : list0)
        {
            if (list1.contains(element))
            {
                continue;
            }
            result.add(element);
        }
        return result;
    }

    /**
     * Null entries are skipped through parseCustomMessage returning null. A null array gives an
     * empty list.
     */
    private List<QNCustomMessage> parseCustomMessages(JSONArray messages)
    {
        List<QNCustomMessage> customMessages = new LinkedList<>();
        if (messages == null)
        {
            return customMessages;
        }
        for (int i = 0; i < messages.length(); i++)
        {
            JSONObject messageInfo = messages.optJSONObject(i);
            QNCustomMessage msg = parseCustomMessage(messageInfo);
            if (msg != null)
            {
                customMessages.add(msg);
            }
        }
        return customMessages;
    }

    /**
     * Besides building the message, raises msgSn to the largest serial seen. From 5, serials 7
     * then 6 leave it at 7. A missing msgsn reads as 0 and never lowers it.
     */
    private QNCustomMessage parseCustomMessage(JSONObject messageInfo)
    {
        if (messageInfo == null)
        {
            Logging.w(TAG, "skip, empty custom message info");
            return null;
        }
        String msgId = messageInfo.optString("msgid");
        String userId = messageInfo.optString("playerid");
        String msgData = messageInfo.optString("text");
        long msgTime = messageInfo.optLong("msgts");
        long msgSerial = messageInfo.optLong("msgsn");
        if (msgSn < msgSerial)
        {
            msgSn = msgSerial;
        }

        return new QNCustomMessage(msgId, userId, msgData, msgTime);
    }

    /**
     * The qos field holds the JSON text that sendQosMessage produced. Each tracks_qos entry
     * becomes one report sharing the sender's playerid and networkGrade, and any kind other than
     * video counts as audio. Text that fails to parse is logged and gives an empty list.
     */
    private List<QNStatisticsReport> parseQosMessage(JSONObject messageInfo)
    {
        if (messageInfo == null)
        {
            Logging.w(TAG, "skip, empty qos message info");
            return null;
        }
        List<QNStatisticsReport> reports = new ArrayList<>();
        String userId = messageInfo.optString("playerid");
        String msgData = messageInfo.optString("qos");
        if (msgData != null)
        {
            try
            {
                JSONObject qos = new JSONObject(msgData);
                int networkGrade = qos.optInt("networkGrade");
                JSONArray trackJsons = qos.optJSONArray("tracks_qos");
                for (int i = 0; trackJsons != null && i < trackJsons.length(); ++i)
                {
                    QNStatisticsReport report = new QNStatisticsReport();
                    report.userId = userId;
                    report.networkGrade = networkGrade;
                    JSONObject track = trackJsons.optJSONObject(i);
                    report.trackId = track.optString("track");
                    report.rtt = track.optInt("rtt");
                    report.trackKind = track.optString("kind").equalsIgnoreCase(QNTrackKind.VIDEO.name())
                            ? QNTrackKind.VIDEO : QNTrackKind.AUDIO;
                    if (report.trackKind.equals(QNTrackKind.VIDEO))
                    {
                        // lostRate goes to the video or the audio field depending on the kind just
                        // chosen, so each report fills only one of the two.
                        report.videoPacketLostRate = track.optInt("lostRate");
                    }
                    else
                    {
                        report.audioPacketLostRate = track.optInt("lostRate");
                    }
                    reports.add(report);
                }
            }
            catch (JSONException e)
            {
                Logging.w(TAG, "parse qos error " + e.toString());
            }
        }
        return reports;
    }

    /**
     * Ethernet and Wi-Fi give 1, 4G gives 2, 3G gives 3 and 2G gives 4. Any other type gives -1,
     * the same value onStatistics assigns to remote users.
     */
    private int getNetworkGrade()
    {
        int grade = -1;
        switch (connectionType)
        {
            case CONNECTION_ETHERNET:
                grade = 1;
                break;
            case CONNECTION_WIFI:
                grade = 1;
                break;
            case CONNECTION_4G:
                grade = 2;
                break;
            case CONNECTION_3G:
                grade = 3;
                break;
            case CONNECTION_2G:
                grade = 4;
                break;
            default:
                break;
        }
        return grade;
    }
}
