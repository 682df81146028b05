/*
 * Drives cross-room media relay for a broadcaster. Start, update and stop requests go out over the
 * signaling channel, and their answers come back into this same object, which acts both as the
 * ResponseCallback and as the NotifyListener for relay-state notifications. Start and update first
 * check the room and parse the configuration into destinations. They then post work to the
 * supplied handler, where an access token is fetched over HTTP for each destination before the
 * signaling request is sent. Stop skips the token step and sends at once. Every outcome reaches
 * the listener either as a room-name-to-state map or as a ResultInfo error.
 */
package com.qiniu.droid.rtc.room.relay;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNMediaRelayConfiguration;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNRoomType;
import com.qiniu.droid.rtc.core.ResultInfo;
import com.qiniu.droid.rtc.core.ServerConfig;
import com.qiniu.droid.rtc.report.QualityReporter;
import com.qiniu.droid.rtc.room.RoomInfo;
import com.qiniu.droid.rtc.signal.NotifyListener;
import com.qiniu.droid.rtc.signal.RTCProtoMethod;
import com.qiniu.droid.rtc.signal.ResponseCallback;
import com.qiniu.droid.rtc.signal.SignalChannel;
import com.qiniu.droid.rtc.signal.message.relay.MediaRelayAck;
import com.qiniu.droid.rtc.signal.message.relay.MediaRelayStateInfo;
import com.qiniu.droid.rtc.signal.message.relay.MediaRelayStateNotify;
import com.qiniu.droid.rtc.signal.message.relay.StartMediaRelayRequest;
import com.qiniu.droid.rtc.signal.message.relay.StopMediaRelayRequest;
import com.qiniu.droid.rtc.signal.message.relay.UpdateMediaRelayRequest;
import com.qiniu.droid.rtc.util.HttpRequest;
import com.qiniu.droid.rtc.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaRelayController implements ResponseCallback, NotifyListener {
    /**
     * Held weakly so the controller does not keep the context alive; once it has been collected,
     * start and update return false.
     */
    private final WeakReference<Context> contextRef;
    private final SignalChannel signaling;
    /**
     * May be null; every callback path checks it, so results are then dropped.
     */
    private final MediaRelayListener listener;

    /**
     * Registers only for relay-state notifications; answers to requests arrive through
     * sendRequest's callback argument, which is always this object.
     */
    public MediaRelayController(Context context, SignalChannel signaling, MediaRelayListener listener) {
        contextRef = new WeakReference<>(context);
        this.signaling = signaling;
        this.listener = listener;
        Set<RTCProtoMethod> methods = new HashSet<>();
        methods.add(RTCProtoMethod.ON_MEDIA_RELAY_STATE);
        signaling.addListener(methods, this);
    }

    /**
     * The lock covers only the checks, the parsing and the posting; the posted runnable runs later
     * on the handler's thread, outside the lock. True means the work was queued, so a later token
     * or signaling failure reaches only the listener, not this return value.
     */
    public synchronized boolean startMediaRelay(final QNMediaRelayConfiguration configuration, RoomInfo room, Handler workHandler) {
        if (!checkRoomState(room)) {
            return false;
        }

        final Map<String, MediaRelayDestination> destinations = MediaRelayDestination.DestinationFactory.parseDestinations(configuration);
        // The report is made before the null check, so a configuration that failed to parse is
        // reported as well.
        QualityReporter.getInstance().reportStartMediaRelay(configuration, destinations);
        if (destinations == null) {
            return false;
        }

        // The context is resolved now and captured strongly by the runnable, so it cannot
        // disappear between posting and running.
        final Context context = contextRef.get();
        if (context == null) {
            Logger.e("RTCMediaRelay", "startMediaRelay called with internal error");
            return false;
        }

        // HttpRequest.execute returns its response directly, so the token fetches inside
        // sendRelayRequests run on the work handler's thread rather than the caller's.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                sendRelayRequests(context, destinations, RTCProtoMethod.START_MEDIA_RELAY);
            }
        });
        return true;
    }

    /**
     * Same steps as startMediaRelay; only the report call differs, and UPDATE_MEDIA_RELAY is sent
     * instead.
     */
    public synchronized boolean updateMediaRelay(final QNMediaRelayConfiguration configuration, RoomInfo room, Handler workHandler) {
        if (!checkRoomState(room)) {
            return false;
        }

        final Map<String, MediaRelayDestination> destinations = MediaRelayDestination.DestinationFactory.parseDestinations(configuration);
        QualityReporter.getInstance().reportUpdateMediaRelay(configuration, destinations);
        if (destinations == null) {
            return false;
        }

        final Context context = contextRef.get();
        if (context == null) {
            Logger.e("RTCMediaRelay", "updateMediaRelay called with internal error");
            return false;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                sendRelayRequests(context, destinations, RTCProtoMethod.UPDATE_MEDIA_RELAY);
            }
        });
        return true;
    }

    /**
     * Needs no configuration or token, so the request is sent straight from the calling thread;
     * the result arrives in handleStopResult or onError.
     */
    public synchronized boolean stopMediaRelay(RoomInfo room) {
        if (!checkRoomState(room)) {
            return false;
        }

        QualityReporter.getInstance().reportStopMediaRelay();

        StopMediaRelayRequest stopMediaRelay = new StopMediaRelayRequest();
        signaling.sendRequest(stopMediaRelay.method, stopMediaRelay.toJson(), this);
        return true;
    }

    /**
     * A notification carries one destination's state. It is wrapped into a single-entry map keyed
     * by that room name, the same shape the ack handlers deliver.
     */
    @Override
    public void onNotify(@NonNull RTCProtoMethod protoMethod, JSONObject dataJson) {
        if (protoMethod == RTCProtoMethod.ON_MEDIA_RELAY_STATE) {
            MediaRelayStateNotify ntfRelayStates = new MediaRelayStateNotify(dataJson);
            if (ntfRelayStates.relayState == null) {
                Logger.d("RTCMediaRelay", "MediaRelay notify has no roomName");
                return;
            }
            if (listener != null) {
                Map<String, QNMediaRelayState> relayStates = new HashMap<>();
                relayStates.put(ntfRelayStates.relayState.roomName, ntfRelayStates.relayState.state);
                listener.onRelayStates(relayStates);
            }
        }
    }

    /**
     * Routes each relay method's answer to its handler; answers for any other method are ignored.
     */
    @Override
    public void onResponse(@NonNull RTCProtoMethod protoMethod, @NonNull ResultInfo response, JSONObject dataJson) {
        if (protoMethod == RTCProtoMethod.START_MEDIA_RELAY) {
            handleStartResult(response, dataJson);
        } else if (protoMethod == RTCProtoMethod.STOP_MEDIA_RELAY) {
            handleStopResult(response, dataJson);
        } else if (protoMethod == RTCProtoMethod.UPDATE_MEDIA_RELAY) {
            handleUpdateResult(response, dataJson);
        }
    }

    /**
     * All three relay methods end the same way, with errorInfo passed to onRelayFailed; other
     * methods are only logged.
     */
    @Override
    public void onError(@NonNull RTCProtoMethod protoMethod, @NonNull ResultInfo errorInfo, JSONObject dataJson) {
        Logger.e("RTCMediaRelay", protoMethod.getMethodName() + " timeout");

        if (protoMethod == RTCProtoMethod.START_MEDIA_RELAY) {
            if (listener != null) {
                listener.onRelayFailed(errorInfo);
            }
        } else if (protoMethod == RTCProtoMethod.STOP_MEDIA_RELAY) {
            if (listener != null) {
                listener.onRelayFailed(errorInfo);
            }
        } else if (protoMethod == RTCProtoMethod.UPDATE_MEDIA_RELAY) {
            if (listener != null) {
                listener.onRelayFailed(errorInfo);
            }
        }
    }

    /**
     * On success the ack's per-room states are forwarded; on failure the response itself is the
     * error handed to the listener. handleStopResult and handleUpdateResult follow the same
     * pattern for their methods.
     */
    private void handleStartResult(@NonNull ResultInfo response, JSONObject dataJson) {
        if (response.isSuccess()) {
            MediaRelayAck ackRelayStates = new MediaRelayAck(dataJson);
            onRelayStates(ackRelayStates.relayStates);
        } else {
            if (listener != null) {
                listener.onRelayFailed(response);
            }
        }
    }

    private void handleStopResult(@NonNull ResultInfo response, JSONObject dataJson) {
        if (response.isSuccess()) {
            MediaRelayAck ackRelayStates = new MediaRelayAck(dataJson);
            onRelayStates(ackRelayStates.relayStates);
        } else {
            if (listener != null) {
                listener.onRelayFailed(response);
            }
        }
    }

    private void handleUpdateResult(@NonNull ResultInfo response, JSONObject dataJson) {
        if (response.isSuccess()) {
            MediaRelayAck ackRelayStates = new MediaRelayAck(dataJson);
            onRelayStates(ackRelayStates.relayStates);
        } else {
            if (listener != null) {
                listener.onRelayFailed(response);
            }
        }
    }

    /**
     * Keeps the ack's keys and takes only the state from each MediaRelayStateInfo, so {r1 -> info
     * with state S} becomes {r1 -> S}.
     */
    private void onRelayStates(Map<String, MediaRelayStateInfo> ackStates) {
        if (listener != null) {
            Map<String, QNMediaRelayState> relayStates = new HashMap<>();
            for (Map.Entry<String, MediaRelayStateInfo> entry : ackStates.entrySet()) {
                relayStates.put(entry.getKey(), entry.getValue().state);
            }
            listener.onRelayStates(relayStates);
        }
    }

    /**
     * Builds a GET URL from the server base and the destination's parsed fields. For example,
     * appId a1, room r1, user u1 and relay token t give
     * <server>/v3/apps/a1/rooms/r1/relay/token?user=u1&token=t. On success the body's relayToken
     * field is stored in destination.accessToken, which changes the shared destination object, and
     * code 0 is returned. A null response or unparsable JSON returns code 20111 with the error
     * message.
     */
    private ResultInfo fetchRelayToken(Context context, MediaRelayDestination destination) {
        String requestURL = ServerConfig.getServerUrl(context) +
                "/v3/apps/" + destination.appId +
                "/rooms/" + destination.roomName +
                "/relay/token?user=" + destination.userId +
                "&token=" + destination.relayToken;

        HttpRequest httpRequest = new HttpRequest("GET", requestURL, null);
        String response = httpRequest.execute(false);
        if (response == null) {
            return new ResultInfo(20111, httpRequest.getErrorMessage());
        } else {
            try {
                JSONObject resultBody = new JSONObject(response);
                destination.accessToken = resultBody.optString("relayToken");
            } catch (JSONException ex) {
                String errMsg = "getRelayAccessToken error: " + ex.getMessage();
                return new ResultInfo(20111, errMsg);
            }
        }

        return new ResultInfo(0, null);
    }

    /**
     * Accepts only a connected or reconnected room that is not of type COMMUNICATION and in which
     * this client is a BROADCASTER. The first failed check is logged and returns false.
     */
    private boolean checkRoomState(RoomInfo room) {
        QNRoomState roomState = room.getRoomState();
        if (roomState != QNRoomState.CONNECTED && roomState != QNRoomState.RECONNECTED) {
            Logger.e("RTCMediaRelay", "MediaRelay called with error room state: " + roomState);
            return false;
        }

        if (room.getRoomType() == QNRoomType.COMMUNICATION) {
            Logger.e("RTCMediaRelay", "MediaRelay called with error room type: " + room.getRoomType());
            return false;
        }

        if (room.getClientRole() != QNClientRole.BROADCASTER) {
            Logger.e("RTCMediaRelay", "MediaRelay called with error client role: " + room.getClientRole());
            return false;
        }
        return true;
    }

    private void sendRelayRequests(Context context, Map<String, MediaRelayDestination> destinations, RTCProtoMethod protoMethod) {
        // Fetch an access token for each destination before sending the signaling request.
        for (MediaRelayDestination destination : destinations.values()) {
            // Taken separately for each destination so the reporter can time each token fetch on
            // its own.
            long reqStartTs = System.currentTimeMillis();
            ResultInfo response = fetchRelayToken(context, destination);
            QualityReporter.getInstance().reportRelayToken(reqStartTs, response, destination.relayToken, destination.accessToken);
            // A failed fetch is only logged. The loop moves on, and the signaling request below is
            // still built from all destinations.
            if (!response.isSuccess()) {
                Logger.e("RTCMediaRelay", "startMediaRelay: " + response.getMessage());
            }
        }

        // This class posts only START and UPDATE here. Any other method throws, and because this
        // runs inside a posted runnable, the exception is raised on the handler's thread.
        if (protoMethod == RTCProtoMethod.START_MEDIA_RELAY) {
            StartMediaRelayRequest start = new StartMediaRelayRequest(destinations);
            signaling.sendRequest(protoMethod, start.toJson(), this);
        } else if (protoMethod == RTCProtoMethod.UPDATE_MEDIA_RELAY) {
            UpdateMediaRelayRequest update = new UpdateMediaRelayRequest(destinations);
            signaling.sendRequest(protoMethod, update.toJson(), this);
        } else {
            throw new RuntimeException("Unexpected RTCProtoMethod:" + protoMethod);
        }
    }
}
