/*
 * Keeps one WebSocket signaling connection and runs all of its work on a dedicated HandlerThread.
 * Public calls such as connect, send, register and disconnect post tasks to that thread, where the
 * token is parsed for the URL, the channel is opened and outgoing frames are written as
 * "type=json". Channel events come back through onMessage, onOpen, onClose and onError and are
 * posted to the same handler. Sends, replies, reconnects and closes therefore run one at a time
 * and share webSocketChannel, closed and autoReconnect without locks. Requests that expect a reply
 * are registered with RequestManager before they are sent, and incoming messages are routed back
 * through it.
 */
package com.qiniu.droid.rtc.signal;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.qiniu.droid.rtc.common.SignalResult;
import com.qiniu.droid.rtc.core.SignalClientApi;
import com.qiniu.droid.rtc.core.WebSocketChannel;
import com.qiniu.droid.rtc.util.Base64Utils;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class SignalClient implements SignalClientApi, SignalSender {
    private static final String TAG = "RTCSignalClient";
    private static final Boolean logSendPayload = false;
    private static final Boolean logReceivePayload = false;
    private static final Boolean logHeartbeat = false;
    /**
     * When true, connectInternal skips opening the channel, and the internal send paths go on even
     * when webSocketChannel is null.
     */
    @VisibleForTesting
    boolean mockTest = false;
    /**
     * The same set is handed to RequestManager. sendFrame silently drops frames of any type in it,
     * so such a request never reaches the channel.
     */
    @VisibleForTesting
    @NonNull
    private Set<MessageType> mockTimeoutTypes = new HashSet<>();
    final SignalListener listener;
    private final Handler handler;
    final RequestManager requestManager;
    WebSocketChannel webSocketChannel;

    /**
     * Set true on the handler thread by closeConnectionInternal or handleRemoteClose, and reset by
     * connect. It is volatile because sendMessage, sendNotify and isAuthorized read it from caller
     * threads.
     */
    volatile boolean closed;
    /**
     * handleClose reads this only after a deliberate close, to decide whether to call
     * listener.onClosed. Whether a reconnect is scheduled depends on closed alone.
     */
    volatile boolean autoReconnect;

    private String accessToken;

    /**
     * Filled by parseAccessToken from the token's "signalingurl2" field and reused by reconnect.
     */
    String signalingUrl;

    public SignalClient(SignalListener listener) {
        this(false, listener);
    }

    /**
     * Every internal step runs on this thread's looper, which lives until destroy quits it.
     */
    SignalClient(boolean mockTest, SignalListener listener) {
        this.mockTest = mockTest;
        this.listener = listener;
        HandlerThread thread = new HandlerThread("RTCSignalClient");
        thread.start();
        handler = new Handler(thread.getLooper());
        requestManager = new RequestManager(this.listener, mockTimeoutTypes);
        closed = false;
        autoReconnect = true;
    }

    /**
     * Stores the token and resets both flags on the caller thread, then parses and connects on the
     * handler thread. A bad token is reported through listener.onError, not thrown.
     */
    @Override
    public void connect(String accessToken) {
        Logging.d(TAG, "connect()");
        this.accessToken = accessToken;
        closed = false;
        autoReconnect = true;

        handler.post(() -> connectInternal());
    }

    @Override
    public boolean isAuthorized() {
        return !closed && webSocketChannel != null
                && webSocketChannel.getState() == WebSocketChannel.ChannelState.AUTHORIZED;
    }

    final boolean isConnected() {
        return !closed && webSocketChannel != null
                && webSocketChannel.getState() == WebSocketChannel.ChannelState.CONNECTED;
    }

    @Override
    public void disconnect() {
        disconnect(true);
    }

    /**
     * Blocks the caller until the handler thread has run disconnectInternal. Clearing the queue
     * first drops pending sends, registrations and delayed reconnects, so the close runs next.
     * Called from the handler thread itself, this would wait forever, because the posted task
     * could never run.
     */
    @Override
    public void disconnect(boolean autoReconnect) {
        if (this.closed) {
            return;
        }
        this.autoReconnect = autoReconnect;

        Logging.d(TAG, "disconnect()");
        CountDownLatch latch = new CountDownLatch(1);
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> disconnectInternal(latch));
        try {
            // If the wait is interrupted, this returns without waiting for the close to finish.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * disconnect must come before quitting the looper. disconnect waits on a task that only this
     * looper can run.
     */
    public void destroy() {
        Logging.d(TAG, "destroy()");
        disconnect();
        handler.getLooper().quit();
        requestManager.release();
    }

    @Override
    public void sendMessage(MessageType type, JSONObject body, ResponseCallback callback) {
        sendMessage(type, body, callback, 5000);
    }

    /**
     * The closed check here only skips the post. sendMessageInternal checks again, because a close
     * can happen between posting and running.
     */
    @Override
    public void sendMessage(MessageType type, JSONObject body, ResponseCallback callback, long timeout) {
        if (closed) {
            Logging.d(TAG, "websocket closed, skip send message " + type.getName());
            return;
        }

        handler.post(() -> sendMessageInternal(type, body, callback, timeout));
    }

    @Override
    public void sendNotify(MessageType type, JSONObject body) {
        if (closed) {
            Logging.d(TAG, "websocket closed, skip send message " + type.getName());
            return;
        }

        handler.post(() -> sendNotifyInternal(type, body));
    }

    /**
     * Posted so the registration is ordered with messages on the handler thread. A disconnect that
     * follows before it runs drops it.
     */
    @Override
    public void registerCallbacks(Set<MessageType> typeSet, AckCallback callback) {
        handler.post(() -> requestManager.registerCallbacks(typeSet, callback));
    }

    @Override
    public void registerCallback(AckCallback callback) {
        handler.post(() -> requestManager.registerCallback(callback));
    }

    private void notifyResult(SignalResult result) {
        if (listener != null) {
            listener.onError(result);
        }
    }

    /**
     * The channel is created once and then reused. It gets this handler and this client, so its
     * events come back through onMessage, onOpen, onClose and onError.
     */
    @WorkerThread
    final void establishConnection() {
        Logging.d(TAG, "establishConnection()");

        if (this.webSocketChannel == null) {
            this.webSocketChannel = new WebSocketChannel(handler, this);
        }
        this.webSocketChannel.connect(signalingUrl);
    }

    final void scheduleAutoReconnect() {
        Logging.d(TAG, "scheduleAutoReConnecting()");

        handler.postDelayed(() -> reconnect(), 1000);
    }

    /**
     * closed is set before the goodbye frame "disconnect={code:0,error:"0"}" is sent, so the later
     * handleClose sees a deliberate close and does not schedule a reconnect.
     */
    @WorkerThread
    final void closeConnectionInternal() {
        Logging.d(TAG, "closeConnectionInternal()");

        if (closed) {
            return;
        }
        closed = true;

        if (webSocketChannel == null) {
            return;
        }
        JSONObject body = new JSONObject();
        JsonUtils.put(body, "code", 0);
        JsonUtils.put(body, "error", "0");
        String message = formatMessage("disconnect", body);
        webSocketChannel.disconnect(message, false);
    }

    /**
     * Runs when the server sends DISCONNECT with a nonzero code. It marks the client closed so
     * that the coming onClose is not taken as a drop to reconnect from.
     */
    @WorkerThread
    private void handleRemoteClose() {
        Logging.d(TAG, "onRemoveCloseInternal()");

        if (closed) {
            return;
        }
        closed = true;

        if (webSocketChannel == null) {
            return;
        }
        webSocketChannel.close();
    }

    @WorkerThread
    final void sendNotifyInternal(MessageType type, JSONObject body) {
        if (closed) {
            Logging.e(TAG, "sendNotify, Error: Closed!");
            return;
        }
        if (!mockTest && webSocketChannel == null) {
            Logging.e(TAG, "sendNotify, Error: WebSocket is null!");
            return;
        }

        String message = formatMessage(type.getName(), body);
        sendFrame(type, message);
    }

    @WorkerThread
    final void sendMessageInternal(MessageType type, JSONObject body,
                                   ResponseCallback callback, long timeout) {
        if (closed) {
            Logging.e(TAG, "sendMessage, Error: Closed!");
            return;
        }
        if (!mockTest && webSocketChannel == null) {
            Logging.e(TAG, "sendMessage, Error: WebSocket is null!");
            return;
        }

        // The request is added before the frame goes out, so a fast reply finds it registered.
        requestManager.addRequest(type, body, callback, timeout);
        String message = formatMessage(type.getName(), body);
        sendFrame(type, message);
    }

    @WorkerThread
    private void sendFrame(MessageType type, String message) {
        if (mockTimeoutTypes.contains(type)) {
            Logging.w(TAG, "skip for timeOutMock test. only happen in unit test. " + type.getName());
            return;
        }
        // PONG frames are not logged unless logHeartbeat is set.
        if (logHeartbeat || type != MessageType.PONG) {
            Logging.d(TAG, "C->WSS: " + type.getName()
                    + (logSendPayload ? (", msg: " + message) : ""));
        }
        if (webSocketChannel != null) {
            // AUTH frames go through sendAuth and all other types through send.
            if (type == MessageType.AUTH) {
                webSocketChannel.sendAuth(message);
            } else {
                webSocketChannel.send(message);
            }
        } else {
            Logging.e(TAG, "send msg without webSocketChannel ready. only happen in unit test.");
        }
    }

    // The signaling URL is read from the JSON in the middle segment of the token.
    @WorkerThread
    final SignalResult parseAccessToken() {
        // Every failure returns code 20110 without throwing. Success returns code 0 and leaves
        // signalingUrl set.
        if (accessToken == null) {
            String errorMsg = "parseAccessToken error: accessToken is null!";
            Logging.e(TAG, errorMsg);
            return new SignalResult(20110, errorMsg);
        }
        // The token must have exactly three dot-separated parts, and only the middle one is
        // decoded. For example "a.b" gives two parts and is rejected.
        String[] arrays = accessToken.split("\\.");
        if (arrays.length != 3) {
            String errorMsg = "parseAccessToken error: accessToken does not match the rules that have been agreed!";
            Logging.e(TAG, errorMsg);
            return new SignalResult(20110, errorMsg);
        }
        String tokenString = Base64Utils.decode(arrays[1]);
        if (tokenString == null) {
            String errorMsg = "parseAccessToken error: accessToken contain illegal characters!";
            Logging.e(TAG, errorMsg);
            return new SignalResult(20110, errorMsg);
        }
        try {
            JSONObject tokenJson = new JSONObject(tokenString);
            signalingUrl = tokenJson.optString("signalingurl2");
        } catch (JSONException e) {
            String errorMsg = "parseAccessToken error: " + e.getMessage();
            Logging.e(TAG, errorMsg);
            return new SignalResult(20110, errorMsg);
        }
        return new SignalResult(0, null);
    }

    // Frames are sent as "<type>=<json>".
    private String formatMessage(String type, JSONObject body) {
        return type + "=" + body.toString();
    }

    private void sendPong() {
        sendNotify(MessageType.PONG, new JSONObject());
    }

    /**
     * The data is split at the first "=" only, so "X={"k":"a=b"}" gives type "X" and value
     * {"k":"a=b"}. A position of 0 or less rejects both a missing separator and an empty type.
     */
    @WorkerThread
    final void processMessage(String data) {
        int sepPos = data.indexOf("=");
        if (sepPos <= 0) {
            Logging.e(TAG, "vdn msg is error!");
            return;
        }
        String type = data.substring(0, sepPos);
        String value = data.substring(sepPos + 1);
        MessageType messageType = MessageType.fromName(type);
        if (messageType == null) {
            Logging.i(TAG, "unknown msg type: " + type);
            return;
        }
        if (logHeartbeat || messageType != MessageType.PING) {
            Logging.d(TAG, "WSS->C: msg type = " + type
                    + (logReceivePayload ? (", value = " + value) : ""));
        }

        // The PONG goes through sendNotify, so it is queued behind pending work and skipped if the
        // client has closed. PING is not passed to RequestManager.
        if (messageType == MessageType.PING) {
            sendPong();
            return;
        }
        try {
            JSONObject json = new JSONObject(value);
            // optInt gives 0 when "code" is absent, so a reply without a code counts as success.
            int errorCode = json.optInt("code");
            if (messageType == MessageType.AUTH_RES) {
                if (errorCode == 0 && webSocketChannel != null) {
                    webSocketChannel.setAuthorized();
                }
            } else if (messageType == MessageType.DISCONNECT) {
                if (errorCode != 0) {
                    handleRemoteClose();
                }
            }
            // This is reached for every non-PING message whose value parses as JSON, including
            // AUTH_RES and DISCONNECT.
            requestManager.handleMessage(messageType, json);
        } catch (JSONException e) {
            Logging.e(TAG, "processMessage error: " + e.getMessage());
        }
    }

    @Override
    public void onMessage(final String message) {
        handler.post(() -> processMessage(message));
    }

    @Override
    public void onOpen() {
        Logging.d(TAG, "WebSocket open");

        handler.post(() -> handleOpen());
    }

    /**
     * Called from the channel's side and moved onto the handler thread, so handleClose sees closed
     * in order with the other tasks.
     */
    @Override
    public void onClose(final int code, final String reason) {
        Logging.w(TAG, "WebSocket closed, code: " + code + " ,reason: " + reason);

        handler.post(() -> handleClose());
    }

    @Override
    public void onError(String s) {
        Logging.e(TAG, "WebSocket error： " + s);

        handler.post(() -> handleError(s));
    }

    private void handleError(String message) {
        notifyResult(new SignalResult(20100, "WebSocket error: " + message));
    }

    // Reconnects unless closed on purpose; otherwise reports the close if requested.
    private void handleClose() {
        // After disconnect(false), a deliberate close is not reported to the listener.
        if (!closed) {
            scheduleAutoReconnect();
        } else if (autoReconnect && listener != null) {
            listener.onClosed();
        }
    }

    private void handleOpen() {
        if (listener != null) {
            listener.onConnected();
        }
    }

    /**
     * Runs 1000 ms after a drop. It gives up if the client was closed in the meantime or the
     * channel is already CONNECTED, and otherwise tells the listener onReconnecting.
     */
    private void reconnect() {
        if (closed) {
            return;
        }
        if (isConnected()) {
            return;
        }
        if (webSocketChannel != null) {
            webSocketChannel.connect(signalingUrl);
        } else {
            Logging.w(TAG, "auto reconnect error. expect happened in MockTest, if not, please check!!!");
        }
        if (listener != null) {
            listener.onReconnecting();
        }
    }

    /**
     * Pending requests are cancelled after the close. The waiting disconnect caller is released
     * last.
     */
    private void disconnectInternal(CountDownLatch latch) {
        closeConnectionInternal();
        requestManager.cancelAll();
        latch.countDown();
    }

    /**
     * Parsing must come first, because establishConnection needs signalingUrl.
     */
    private void connectInternal() {
        SignalResult result = parseAccessToken();
        if (result.getCode() != 0) {
            notifyResult(result);
            return;
        }
        Logging.d(TAG, "connect to vdn : " + signalingUrl);
        if (!mockTest) {
            establishConnection();
        } else {
            Logging.d(TAG, "skip connection for mock test!");
        }
    }
}
