/*
 * Maintains the signalling WebSocket for a room. It parses the access token into score-ordered
 * RoomServer entries, connects through WebSocketChannel, sends typed requests and notifications,
 * and routes incoming frames to MessageDispatcher and SignalCallback. Work from public calls and
 * from WebSocketListener callbacks is posted to one HandlerThread, so connection state and the
 * server list change only on that thread. Frames are "type=json" strings in both directions. A
 * close the client did not request schedules a reconnect after one second, while a disconnect
 * marks the client closed so that the close ends in onDisconnected.
 */
package com.qiniu.droid.rtc.signal;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.qiniu.droid.rtc.event.EventManager;
import com.qiniu.droid.rtc.model.Result;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.Logger;
import com.qiniu.droid.rtc.util.TokenDecoder;
import com.qiniu.droid.rtc.signal2.WebSocketChannel;
import com.qiniu.droid.rtc.signal.WebSocketListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalClient implements WebSocketListener, ISignalClient {

  private static final String TAG = "RTCSignalClient";

  private static final Boolean LOG_PAYLOAD = true;
  private static final Boolean LOG_INCOMING_VALUE = true;
  private static final Boolean LOG_HEARTBEAT = false;

  private String accessToken;

  private final SignalCallback callback;
  private final Handler workHandler;
  private final MessageDispatcher signalDispatcher;
  private WebSocketChannel socketChannel;

  private List<RoomServer> roomServers;

  /**
   * These flags are written by callers and by the worker thread and read on both, hence volatile.
   * closed is set by closeConnection or by a remote DISCONNECT, and cleared by connect.
   */
  private volatile boolean closed;
  private volatile boolean reconnectEnabled;

  /**
   * Mock test parameters
   * mockTest: open mockTest mode
   * timeoutMockTypes: Mock the `type` signaling request set as timeout
   * mockResponses: Received messages held back for timeout-mocked types
   */
  @VisibleForTesting
  private boolean mockTest = false;
  @VisibleForTesting
  @NonNull
  private Set<SignalMessageType> timeoutMockTypes = new HashSet<>();
  @VisibleForTesting
  private Map<SignalMessageType, String> mockResponses = new HashMap<>();

  final Comparator<RoomServer> scoreOrder = (o1, o2) ->
      o2.getScore().compareTo(o1.getScore());

  SignalClient(boolean mockTest, SignalCallback callback) {
    this.mockTest = mockTest;
    this.callback = callback;
    roomServers = new ArrayList<>();
    HandlerThread thread = new HandlerThread("RTCSignalClient");
    thread.start();
    // All tasks run on this single looper, so roomServers, socketChannel and the dispatcher are
    // only changed from one thread, without locks.
    workHandler = new Handler(thread.getLooper());
    signalDispatcher = new MessageDispatcher(this.callback);
    closed = false;
    reconnectEnabled = true;
  }

  public SignalClient(SignalCallback callback) {
    this(false, callback);
  }

  @Override
  public void connect(String token) {
    Logger.info(TAG, "connect()");
    // The flags are reset synchronously, so sends posted right after connect are not dropped by
    // their closed check.
    accessToken = token;
    closed = false;
    reconnectEnabled = true;
    // Clearing the server list, token parsing and connecting run on the worker thread, which alone
    // touches the list. A parse failure is reported through onError, and no connection is made.
    workHandler.post(() -> {
      roomServers.clear();
      Result error = parseAccessToken();
      if (error.getCode() != 0) {
        notifyError(error);
        return;
      }
      if (!mockTest) {
        establishConnection();
      } else {
        Logger.info(TAG, "skip connection for mock test!");
      }
    });
  }

  @Override
  public boolean isAuthorized() {
    return !closed && socketChannel != null &&
        socketChannel.getState() == WebSocketChannel.State.AUTHORIZED;
  }

  private boolean isConnected() {
    return !closed && socketChannel != null &&
        socketChannel.getState() == WebSocketChannel.State.CONNECTED;
  }

  @Override
  public void disconnect() {
    disconnectAndWait(true);
  }

  @Override
  public void disconnectAndWait(boolean reconnect) {
    if (closed) {
      return;
    }
    reconnectEnabled = reconnect;
    Logger.info(TAG, "disconnect()");
    CountDownLatch latch = new CountDownLatch(1);
    workHandler.removeCallbacksAndMessages(null);
    workHandler.post(() -> {
      closeConnection();
      latch.countDown();
    });
    try {
      latch.await();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public void destroy() {
    Logger.info(TAG, "destroy()");
    disconnect();
    // The looper is quit only after the blocking disconnect, so the close task finishes; tasks
    // posted afterwards are not run.
    workHandler.getLooper().quit();
    signalDispatcher.release();
  }

  @Override
  public void sendMessage(SignalMessageType type, JSONObject payload, ResponseListener listener) {
    sendMessageWithTimeout(type, payload, listener, 5000);
  }

  public void sendMessageWithTimeout(SignalMessageType type, JSONObject payload,
                                     ResponseListener listener, long timeoutMs) {
    // When closed, the request is dropped with only a log line, and the listener is never called
    // from here.
    if (closed) {
      Logger.info(TAG, "websocket closed, skip send message " + type.value());
      return;
    }
    workHandler.post(() -> doSendMessage(type, payload, listener, timeoutMs));
  }

  @Override
  public void sendNotify(SignalMessageType type, JSONObject payload) {
    if (closed) {
      Logger.info(TAG, "websocket closed, skip send message " + type.value());
      return;
    }
    workHandler.post(() -> doSendNotify(type, payload));
  }

  @Override
  public void setTimeoutMock(Set<SignalMessageType> types, MockState state) {
    workHandler.post(() -> signalDispatcher.setTimeoutMock(types, state));
  }

  @Override
  public void setMockState(MockState state) {
    workHandler.post(() -> signalDispatcher.setMockState(state));
  }

  private void notifyError(Result result) {
    if (callback != null) {
      callback.onError(result);
    }
  }

  @WorkerThread
  private void establishConnection() {
    Logger.info(TAG, "establishConnection()");
    if (socketChannel == null) {
      socketChannel = new WebSocketChannel(workHandler, this);
    }
    socketChannel.connect(roomServers);
  }

  private void scheduleReconnect(int code, String reason) {
    // Code 8 reconnects the channel with true and raises no onReconnecting; every other code
    // notifies onReconnecting after asking the channel to reconnect.
    Logger.info(TAG, "scheduleAutoReConnecting(), skip verification " + (code == 8));
    // The task re-checks closed and the CONNECTED state after the delay, so a disconnect or a
    // completed connection in the meantime cancels it.
    workHandler.postDelayed(() -> {
      if (closed) {
        return;
      }
      if (isConnected()) {
        return; // Connection already established
      }
      if (socketChannel != null) {
        socketChannel.reconnect(code == 8);
      } else {
        Logger.warn(TAG,
            "auto reconnect error. expect happened in MockTest," +
                " if not, please check!!!"
        );
      }
      if (callback != null && code != 8) {
        callback.onReconnecting(code, reason);
      }
    }, 1000);
  }

  @WorkerThread
  private void closeConnection() {
    Logger.info(TAG, "closeConnectionInternal closed " + closed + " channel " + socketChannel);
    if (closed) {
      return;
    }
    // closed is set before the DISCONNECT frame (code 0, error "0") is sent, so the onClose that
    // follows reports onDisconnected instead of scheduling a reconnect.
    closed = true;
    if (socketChannel == null) {
      return;
    }
    JSONObject payload = new JSONObject();
    JsonUtils.put(payload, "code", 0);
    JsonUtils.put(payload, "error", "0");
    String raw = buildFrame(SignalMessageType.DISCONNECT.value(), payload);
    socketChannel.disconnect(raw, false);
  }

  @WorkerThread
  private void onRemoteClose() {
    Logger.info(TAG, "onRemoveCloseInternal()");
    if (closed) {
      return;
    }
    closed = true;
    if (socketChannel == null) {
      return;
    }
    socketChannel.close();
  }

  @WorkerThread
  private void doSendNotify(SignalMessageType type, JSONObject payload) {
    if (closed) {
      Logger.error(TAG, "sendNotify, Error: Closed!");
      return;
    }
    if (!mockTest && socketChannel == null) {
      Logger.error(TAG, "sendNotify, Error: WebSocket is null!");
      return;
    }
    String raw = buildFrame(type.value(), payload);
    sendRaw(type, raw);
  }

  @WorkerThread
  private void doSendMessage(SignalMessageType type, JSONObject payload,
                             ResponseListener listener, long timeoutMs) {
    if (closed) {
      Logger.error(TAG, "sendMessage, Error: Closed!");
      return;
    }
    if (!mockTest && socketChannel == null) {
      Logger.error(TAG, "sendMessage, Error: WebSocket is null!");
      return;
    }
    // Tracking happens even when sendRaw then skips a timeout-mocked type, so such a request stays
    // registered with its timeoutMs although nothing is sent.
    signalDispatcher.trackRequest(type, payload, listener, timeoutMs);
    String raw = buildFrame(type.value(), payload);
    sendRaw(type, raw);
  }

  @WorkerThread
  private void sendRaw(SignalMessageType type, String raw) {
    if (timeoutMockTypes.contains(type)) {
      Logger.warn(TAG, "skip for timeOutMock test. only happen in unit test. " + type.value());
      return;
    }
    // QoS traffic is kept out of the log, and PONG replies are too unless LOG_HEARTBEAT is set.
    if (type != SignalMessageType.SEND_QOS_MESSAGE
        && (LOG_HEARTBEAT || type != SignalMessageType.PONG)) {
      Logger.info(TAG, "C->WSS: " + type.value() + (LOG_PAYLOAD ? (", msg: " + raw) : ""));
    }
    if (socketChannel != null) {
      // AUTH alone goes through sendDirect; every other type uses send.
      if (type == SignalMessageType.AUTH) {
        socketChannel.sendDirect(raw);
      } else {
        socketChannel.send(raw);
      }
    } else {
      Logger.error(TAG, "send msg without webSocketChannel ready. only happen in unit test.");
    }
  }

  @WorkerThread
  private Result parseAccessToken() {
    if (accessToken == null) {
      String message = "parseAccessToken error: accessToken is null!";
      Logger.error(TAG, message);
      return new Result(20110, message);
    }
    // The token must have exactly three dot-separated parts, and the middle part is decoded as
    // JSON. Example: "a.b.c" passes and "a.b" fails; "a.b." also fails, because split drops
    // trailing empty strings.
    String[] accessTokenArr = accessToken.split("\\.");
    if (accessTokenArr.length != 3) {
      String message = "parseAccessToken error: "
          + "accessToken does not match the rules that have been agreed!";
      Logger.error(TAG, message);
      return new Result(20110, message);
    }
    String accessTokenBody = TokenDecoder.decode(accessTokenArr[1]);
    if (accessTokenBody == null) {
      String message = "parseAccessToken error: accessToken contain illegal characters!";
      Logger.error(TAG, message);
      return new Result(20110, message);
    }
    try {
      JSONObject decode = new JSONObject(accessTokenBody);
      // The body is read for signalingurl2 and an optional roomServers array of objects with url,
      // ips and score.
      String url = decode.optString("signalingurl2");
      JSONArray array = decode.optJSONArray("roomServers");
      boolean hasServers = array != null && array.length() > 0;
      Logger.debug(TAG, "Parse: "
          + url
          + "; "
          + (hasServers ? array.toString() : "null"
      ));
      for (int i = 0; hasServers && i < array.length(); i++) {
        JSONObject object = array.optJSONObject(i);
        String roomServer = object.optString("url");
        JSONArray ipArrays = object.optJSONArray("ips");
        String[] address = null;
        if (ipArrays != null && ipArrays.length() > 0) {
          address = new String[ipArrays.length()];
        }
        for (int j = 0; address != null && j < ipArrays.length(); j++) {
          address[j] = ipArrays.optString(j);
        }
        // A missing score gives NaN, which Double.compareTo ranks above every number, so
        // scoreOrder puts that server first.
        double score = object.optDouble("score");
        RoomServer server = new RoomServer(roomServer, address, score);
        // RoomServer equality is by URL, so when a url repeats the first entry is kept and the
        // later one's ips and score are dropped.
        if (!roomServers.contains(server)) {
          roomServers.add(server);
        } else {
          Logger.warn(TAG, "Contain same room url " + roomServer + " !!");
        }
        // Re-sorting after each addition leaves the list in descending score order once the loop
        // ends.
        Collections.sort(roomServers, scoreOrder);
      }
      // Without roomServers, a single server is built from signalingurl2 with no IPs and a score
      // of 0.
      if (!hasServers) {
        roomServers.add(new RoomServer(url, null, 0));
      }
    } catch (JSONException e) {
      String message = "parseAccessToken error: " + e.getMessage();
      Logger.error(TAG, message);
      return new Result(20110, message);
    }
    return new Result(0, null);
  }

  /**
   * processMessage splits incoming frames at the first equals sign, mirroring this format.
   */
  private String buildFrame(String type, JSONObject payload) {
    return type + "=" + payload.toString();
  }

  private void sendPong() {
    sendNotify(SignalMessageType.PONG, new JSONObject());
  }

  @WorkerThread
  private void processMessage(String message) {
    int separator = message.indexOf("=");
    // A frame with no '=' or with nothing before it is dropped. The value may itself contain '=',
    // since only the first one separates type from value.
    if (separator <= 0) {
      Logger.error(TAG, "vdn msg is error!");
      return;
    }
    String type = message.substring(0, separator);
    String value = message.substring(separator + 1);
    SignalMessageType seg = SignalMessageType.fromValue(type);
    if (seg == null) {
      Logger.debug(TAG, "unknown msg type: " + type);
      return;
    }
    if (seg != SignalMessageType.SEND_QOS_MESSAGE_RES
        && seg != SignalMessageType.ON_QOS_MESSAGE
        && (LOG_HEARTBEAT || seg != SignalMessageType.PING)) {
      Logger.info(TAG, "WSS->C: msg type = " + type
          + (LOG_INCOMING_VALUE ? (", value = " + value) : "")
      );
    }
    // PING is answered with PONG and not dispatched. sendPong posts the reply, so it goes out
    // after this message has been handled.
    if (seg == SignalMessageType.PING) {
      sendPong();
      return;
    }
    // Replies of timeout-mocked types are held in mockResponses instead of being dispatched.
    if (timeoutMockTypes.contains(seg)) {
      Logger.warn(TAG, "skip for timeOutMock test. only happen in unit test. " + seg.value());
      mockResponses.put(seg, message);
      return;
    }
    try {
      JSONObject payload = new JSONObject(value);
      int code = payload.optInt("code");
      // AUTH_RES with code 0 moves the channel to its authorized state before listeners see the
      // reply; a missing code reads as 0. A non-zero DISCONNECT triggers a local close first. Both
      // messages are still dispatched.
      if (seg == SignalMessageType.AUTH_RES) {
        if (code == 0 && socketChannel != null) {
          socketChannel.onAuthorized();
        }
      } else if (seg == SignalMessageType.DISCONNECT && code != 0) {
        onRemoteClose();
      }
      signalDispatcher.dispatch(seg, payload);
    } catch (JSONException e) {
      Logger.error(TAG, "processMessage error: " + e.getMessage());
    }
  }

  @Override
  public void onMessage(String message) {
    workHandler.post(() -> processMessage(message));
  }

  @Override
  public void onOpen(String url) {
    Logger.info(TAG, "WebSocket open");
    workHandler.post(() -> {
      if (callback != null) {
        callback.onConnected(url);
      }
    });
  }

  @Override
  public void onClose(int code, String reason) {
    Logger.warn(TAG, "WebSocket closed, code: " + code + " ,reason: " + reason);
    // If the client did not close the connection, the loss is treated as unexpected and a
    // reconnect is scheduled. After a local or remote close, onDisconnected is reported, unless
    // disconnectAndWait(false) cleared reconnectEnabled.
    workHandler.post(() -> {
      signalDispatcher.onClose();
      if (!closed) {
        scheduleReconnect(code, reason);
      } else if (reconnectEnabled && callback != null) {
        callback.onDisconnected(code, reason);
      }
    });
  }

  @Override
  public void onError(String error) {
    Logger.error(TAG, "WebSocket error\uff1a " + error);
    workHandler.post(() -> {
      // Socket errors are reported with code 20100, while token parse failures use 20110.
      notifyError(new Result(20100, "WebSocket error: " + error));
      EventManager.getInstance().onWebSocketError(error);
    });
  }
}
