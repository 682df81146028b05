/*
 * Signaling client that runs a WebSocket connection and a request/response router on one dedicated
 * HandlerThread. Public calls and every WebSocketChannel callback are posted to that thread, so
 * the channel, dispatcher and connection state are handled in order there; only closed and
 * reconnectAllowed are volatile, for checks from caller threads. connect parses the signaling URL
 * out of the access token and opens the channel. Frames are "type=json" strings, parsed in
 * processMessage and handed to MessageRouter. When the socket closes without a local close a
 * reconnect is scheduled, and disconnect blocks until the handler has shut the connection down.
 */
package com.qiniu.droid.rtc.signal;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.droid.rtc.processing.RtcError;
import com.qiniu.droid.rtc.report.StatsReporter;
import com.qiniu.droid.rtc.room.SignalApi;
import com.qiniu.droid.rtc.room.WebSocketChannel;
import com.qiniu.droid.rtc.util.AndroidUtils;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class SignalClient2 implements SignalApi, SignalClient {

    private static final String TAG = "RTCSignalClient";

    /**
     * Compile-time logging switches for sent payloads, received payloads, and PING/PONG traffic,
     * which is otherwise not logged.
     */
    private static final Boolean logPayload = false;    //  log content of sending msg
    private static final Boolean logReceivedPayload = false;    // log content of received msg.
    private static final Boolean logAllMessages = false;    // debug to log ping/pong msg

    @VisibleForTesting
    private boolean mockTest = false;
    @VisibleForTesting
    @NonNull
    private Set<MessageType> mockSkipTypes = new HashSet<>();

    private final SignalEventListener listener;
    private DnsManager dnsManager;

    private final Handler handler;
    private WebSocketChannel channel;
    private final MessageRouter dispatcher;

    /**
     * Written on the handler thread when closing and on the caller thread by connect; read by
     * sends on caller threads to drop work early.
     */
    private volatile boolean closed;
    /**
     * Only decides whether onDisconnected is reported after a local close; disconnect(false)
     * suppresses that callback.
     */
    private volatile boolean reconnectAllowed;

    private String accessToken;
    private String signalingUrl;

    public SignalClient2(SignalEventListener listener, DnsManager dnsManager) {
        this(false, listener, dnsManager);
    }

    SignalClient2(boolean mock, SignalEventListener listener, DnsManager dnsManager) {
        mockTest = mock;
        this.listener = listener;
        this.dnsManager = dnsManager;
        // One thread per instance; its looper runs until destroy quits it.
        HandlerThread handlerThread = new HandlerThread("RTCSignalClient");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        dispatcher = new MessageRouter(this.listener, mockSkipTypes);
        closed = false;
        reconnectAllowed = true;
    }

    /*
     * common
     */

    @Override
    public void connect(String accessToken) {
        Logging.d(TAG, "connect()");
        this.accessToken = accessToken;
        // Reset before posting so that sends issued right after connect are not dropped as closed.
        closed = false;
        reconnectAllowed = true;
        handler.post(() -> {
            // Runs on the handler thread; a failed parse reports the error to the listener and
            // opens no socket.
            RtcError error = parseAccessToken();
            if (error.getCode() != 0) {
                notifyConnectError(error);
                return;
            }
            Logging.d(TAG, "connect to vdn : " + signalingUrl);
            if (!mockTest) {
                establishConnection();
            } else {
                Logging.d(TAG, "skip connection for mock test!");
            }
        });
    }

    @Override
    public boolean isConnected() {
        // Reports connected only after the server acknowledged authorization (AUTH_RES with code
        // 0). A socket that is open but not yet authorized is in CONNECTED state and returns false
        // here.
        return !closed && channel != null && channel.getState() == WebSocketChannel.ChannelState.AUTHORIZED;
    }

    private boolean checkConnected() {
        // Used by the reconnect check; it is true for an open socket that is not yet authorized.
        return !closed && channel != null && channel.getState() == WebSocketChannel.ChannelState.CONNECTED;
    }

    @Override
    public void disconnect() {
        disconnect(true);
    }

    @Override
    public void disconnect(boolean reconnectAllowed) {
        // Later calls after closing return at once, so only the first call posts the close.
        if (closed) {
            return;
        }
        this.reconnectAllowed = reconnectAllowed;
        Logging.d(TAG, "disconnect()");
        final CountDownLatch done = new CountDownLatch(1);
        // Drops every pending post, including queued sends and a scheduled reconnect, so that the
        // close runs next.
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> {
            closeConnectionInternal();
            done.countDown();   //  release
        });
        try {
            // Blocks the caller until the handler thread has closed the connection. Calling this
            // from the handler thread itself would wait forever, since the posted close could not
            // run.
            done.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        Logging.d(TAG, "destroy()");
    	disconnect();
        // Quit only after disconnect has waited for the close, so the disconnect frame reaches the
        // channel first; posts made after this point do not run.
        handler.getLooper().quit();
        dispatcher.release();
    }

    /*
     * send
     */

    @Override
    public void sendMessage(MessageType type, JSONObject payload, AckCallback callback) {
        // Default acknowledgement timeout of 5000 ms.
        sendMessage(type, payload, callback, 5000L);
    }

    @Override
    public void sendMessage(MessageType type, JSONObject payload, AckCallback callback, long timeOut) {
        // The same check is repeated on the handler thread, because closing can happen between
        // posting and running.
        if (closed) {
            Logging.d(TAG, "websocket closed, skip send message " + type.getName());
            return;
        }
        handler.post(() -> sendMessageInternal(type, payload, callback, timeOut));
    }

    @Override
    public void sendNotify(MessageType type, JSONObject payload) {
        if (closed) {
            Logging.d(TAG, "websocket closed, skip send message " + type.getName());
            return;
        }
        handler.post(() -> sendNotifyInternal(type, payload));
    }

    /*
     * receive
     */

    @Override
    public void registerCallback(Set<MessageType> types, MessageCallback callback) {
        // Posted so that registration is ordered with message dispatch on the handler thread.
        handler.post(() -> dispatcher.registerCallback(types, callback));
    }

    @Override
    public void registerCallback(MessageCallback callback) {
        handler.post(() -> dispatcher.registerCallback(callback));
    }

    private void notifyConnectError(RtcError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }


    /*
     * private: WebSocketChannel wrapper
     */

    @WorkerThread
    private void establishConnection() {
        Logging.d(TAG, "establishConnection()");
        // Created once and reused by later connects and reconnects; this object receives its
        // callbacks.
        if (channel == null) {
            channel = new WebSocketChannel(handler, this, dnsManager);
        }
        channel.connect(signalingUrl);
    }

    private void scheduleReconnect() {
        Logging.d(TAG, "scheduleAutoReConnecting()");
        final int autoReconnectWaitMS = 1000;
        // Runs after 1000 ms. It gives up if the client was closed meanwhile or the socket is
        // already open again; otherwise it reconnects to the last signaling URL and tells the
        // listener, even when no channel exists.
        handler.postDelayed(() -> {
            if (closed) {
                return;
            }
            if (checkConnected()) {
                return;
            }
            if (channel != null) {
                channel.connect(signalingUrl);
            } else {
                // Only happen in unit test.
                Logging.w(TAG, "auto reconnect error. expect happened in MockTest, if not, please check!!!");
            }
            if (listener != null) {
                listener.onReconnecting();
            }
        }, autoReconnectWaitMS);
    }

    @WorkerThread
    private void closeConnectionInternal() {
        Logging.d(TAG, "closeConnectionInternal()");
        if (closed) {
            return;
        }
        // Marked closed first, so that the channel's later onClose reports onDisconnected instead
        // of reconnecting.
        closed = true;
        if (channel == null) {
            return;
        }
        // Send a disconnect frame before closing the channel.
        JSONObject message = new JSONObject();
        // The frame sent is "disconnect={...}" with code 0 and error "0"; the channel sends it and
        // then closes.
        JsonUtils.put(message, "code", 0);
        JsonUtils.put(message, "error", "0");
        String msg = buildFrame("disconnect", message);
        channel.sendAndClose(msg, false);
    }

    @WorkerThread
    private void onRemoteClose() {
        // Reached when the server sends DISCONNECT with a non-zero code. Marking closed keeps the
        // following onClose from scheduling a reconnect, and the socket is closed without sending
        // a frame.
        Logging.d(TAG, "onRemoveCloseInternal()");
        if (closed) {
            return;
        }
        closed = true;
        if (channel == null) {
            return;
        }
        channel.closeNow();
    }

    /**
     * private: send message & parse msg string
     */

    @WorkerThread
    private void sendNotifyInternal(MessageType type, JSONObject payload) {
        if (closed) {
            Logging.e(TAG, "sendNotify, Error: Closed!");
            return;
        }
        // In mock mode a missing channel is tolerated, and sendToServer then only logs.
        if (!mockTest && channel == null) {
            Logging.e(TAG, "sendNotify, Error: WebSocket is null!");
            return;
        }
        String msg = buildFrame(type.getName(), payload);
        sendToServer(type, msg);
    }

    @WorkerThread
    private void sendMessageInternal(MessageType type, JSONObject payload, AckCallback callback, long timeOut) {
        if (closed) {
            Logging.e(TAG, "sendMessage, Error: Closed!");
            return;
        }
        if (!mockTest && channel == null) {
            Logging.e(TAG, "sendMessage, Error: WebSocket is null!");
            return;
        }
        // The request is registered with the router before the frame is sent, so that a fast
        // response or the timeout can be matched to the callback.
        dispatcher.addRequest(type, payload, callback, timeOut);

        String msg = buildFrame(type.getName(), payload);
        sendToServer(type, msg);
    }

    @WorkerThread
    private void sendToServer(MessageType type, String msg) {
        if (mockSkipTypes.contains(type)) {
            Logging.w(TAG, "skip for timeOutMock test. only happen in unit test. " + type.getName());
            return;
        }
        if (logAllMessages || type != MessageType.PONG) {
            Logging.d(TAG, "C->WSS: " + type.getName() + (logPayload ? ", msg: " + msg : ""));
        }
        if (channel != null) {
            // AUTH frames go through sendAuth; every other type goes through send.
            if (type == MessageType.AUTH) {
                channel.sendAuth(msg);
            } else {
                channel.send(msg);
            }
        } else {
            // Only happen in unit test.
            Logging.e(TAG, "send msg without webSocketChannel ready. only happen in unit test.");
        }
    }

    @WorkerThread
    private RtcError parseAccessToken() {
        if (accessToken == null) {
            String errMsg = "parseAccessToken error: accessToken is null!";
            Logging.e(TAG, errMsg);
            return new RtcError(20110, errMsg);
        }
        // The token must have exactly three dot-separated parts; the middle part is Base64-decoded
        // and parsed as JSON.
        String[] tokenArray = accessToken.split("\\.");
        if (tokenArray.length != 3) {
            String errMsg = "parseAccessToken error: accessToken does not match the rules that have been agreed!";
            Logging.e(TAG, errMsg);
            return new RtcError(20110, errMsg);
        }
        String payloadString = AndroidUtils.decodeBase64(tokenArray[1]);
        if (payloadString == null) {
            String errMsg = "parseAccessToken error: accessToken contain illegal characters!";
            Logging.e(TAG, errMsg);
            return new RtcError(20110, errMsg);
        }
        try {
            JSONObject payloadJson = new JSONObject(payloadString);
            // optString yields an empty string when the key is missing, and that still counts as
            // success with code 0.
            signalingUrl = payloadJson.optString("signalingurl2");
            return new RtcError(0, null);
        } catch (JSONException e) {
            String errMsg = "parseAccessToken error: " + e.getMessage();
            Logging.e(TAG, errMsg);
            return new RtcError(20110, errMsg);
        }
    }

    private String buildFrame(String type, JSONObject payload) {
        // Example: type "auth" with payload {"a":1} gives auth={"a":1}.
        return type + "=" + payload.toString();
    }

    private void sendPong() {
        // Goes through sendNotify, so the PONG is posted to the handler again and dropped if the
        // client is closed.
        sendNotify(MessageType.PONG, new JSONObject());
    }

    @WorkerThread
    private void processMessage(String MessageString) {
        int index = MessageString.indexOf("=");
        // Rejects frames with no "=" and frames with an empty type name. Splitting at the first
        // "=" keeps any "=" inside the JSON body.
        if (index <= 0) {
            Logging.e(TAG, "vdn msg is error!");
            return;
        }
        String msgTypeName = MessageString.substring(0, index);
        String content = MessageString.substring(index + 1);
        MessageType type = MessageType.fromName(msgTypeName);
        if (type == null) {
            Logging.i(TAG, "unknown msg type: " + msgTypeName);
            return;
        }
        if (logAllMessages || type != MessageType.PING) {
            Logging.d(TAG, "WSS->C: msg type = " + msgTypeName + (logReceivedPayload ? ", value = " + content : ""));
        }
        // PING is answered here and never reaches the router.
        if (type == MessageType.PING) {
            sendPong();
            return;
        }
        try {
            JSONObject msgJsonObj = new JSONObject(content);
            int code = msgJsonObj.optInt("code");
            if (type == MessageType.AUTH_RES) {
                // Without code 0 the channel stays unauthorized and isConnected stays false.
                if (code == 0 && channel != null) {
                    channel.setAuthorized();
                }
            } else if (type == MessageType.DISCONNECT) {
                // Every DISCONNECT still reaches the router; only a non-zero code closes the
                // socket locally.
                if (code != 0) {
                    onRemoteClose();
                }
            }
            // Dispatched after the connection state above is updated, so callbacks already see
            // that state.
            dispatcher.dispatch(type, msgJsonObj);
        } catch (JSONException e) {
            Logging.e(TAG, "processMessage error: " + e.getMessage());
        }
    }

    /*
     * callback from WebSocketChannel
     */

    @Override
    public void onMessage(final String msg) {
        handler.post(() -> processMessage(msg));
    }

    @Override
    public void onOpen() {
        Logging.d(TAG, "WebSocket open");
    	handler.post(() -> {
            if (listener != null) {
                listener.onConnected();
            }
        });
    }

    @Override
    public void onClose(final int code, final String reason) {
        Logging.w(TAG, "WebSocket closed, code: " + code + " ,reason: " + reason);
        handler.post(() -> {
            // The router is told about every close first, before the choice between reconnecting
            // and reporting.
            dispatcher.onConnectionClosed();
            // If the client did not close locally, the socket dropped unexpectedly and a retry is
            // scheduled. After a local close, onDisconnected is reported only when
            // reconnectAllowed is set.
            if (!closed) {
                scheduleReconnect();
            } else {
                if (reconnectAllowed && listener != null) {
                    listener.onDisconnected(code, reason);
                }
            }
        });
    }

    @Override
    public void onError(final String error) {
        Logging.e(TAG, "WebSocket error： " + error);
        handler.post(() -> {
            // Socket errors are reported to the listener with code 20100 and to the stats
            // reporter; nothing here closes or reconnects.
            notifyConnectError(new RtcError(20100, "WebSocket error: " + error));
            StatsReporter.getInstance().reportWebSocketError(error);
        });
    }
}
