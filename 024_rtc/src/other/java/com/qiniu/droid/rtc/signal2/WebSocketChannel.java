/*
 * Opens websocket connections to several candidate room servers at once, keeps the first one that
 * opens as the active connection, closes any later ones, and relays events to a SignalCallback
 * through a Handler. connect, reconnect, disconnect, close and send must run on the handler's
 * looper thread, and state changes from socket callbacks are posted back to it. State goes from
 * NEW to CONNECTED when a socket opens, to AUTHORIZED when onAuthorized is called, and to CLOSED
 * or ERROR. send queues messages until authorization. The lock and disconnected flag let
 * disconnect wait for the close event and limit close reports to one per connect or reconnect.
 */
package com.qiniu.droid.rtc.signal2;

import websocket.client.core.io.WebSocketConnection;
import websocket.client.core.io.WebSocketListener;
import websocket.client.core.io.exceptions.WebSocketException;
import websocket.client.core.io.interfaces.WebSocket;

import android.os.Handler;

import com.qiniu.droid.rtc.signal.RoomServer;
import com.qiniu.droid.rtc.utils.Logger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Asynchronous WebSocket send and receive handling over several candidate servers.
 * Messages are queued until the channel is authorized.
 */
public class WebSocketChannel {

    private static final String TAG = "WebSocketChannel";

    public enum State {NEW, CONNECTED, AUTHORIZED, CLOSED, ERROR}

    private SignalCallback callback;

    /**
     * One listener per candidate connection; it compares transports to decide whether an event
     * comes from the active connection.
     */
    private class ChannelListener extends WebSocketListener {
        Connection connection;

        ChannelListener(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void onOpen() {
            connection.connecting = false;
            // The active connection can open again because reconnect reuses its listener, so that
            // case is treated like a first open.
            if (activeConnection == null || isCurrentConnection()) {
                Logger.info(TAG, "First WebSocket connection opened " + connection.transport.toString());
                activeConnection = connection;
                // reportResult(true) returns the address that onConnected appends to the URL
                // reported to the callback.
                onConnected(activeConnection.transport.reportResult(true));
            } else {
                Logger.info(TAG, "Other WebSocket connection opened " + connection.transport.toString() + ", just close it");
                // A losing connection is disconnected and removed from the list, so a later
                // reconnect attempts only the winner.
                closeAndRemove();
            }
        }

        @Override
        public void onClose(int errorCode, String reason) {
            connection.connecting = false;
            Logger.info(TAG, connection.transport.getUrl() + " connection closed. Code: " + errorCode + ". Reason: " + reason);
            if (activeConnection == null || !isCurrentConnection()) {
                if (activeConnection != null) {
                    closeAndRemove();
                } else {
                    // With no winner yet, a close is reported only once no candidate is still
                    // connecting; with three servers, the first two failures stay silent and the
                    // third triggers onClosed.
                    boolean isAllFail = true;
                    for (Connection conn : connections) {
                        if (conn.connecting) isAllFail = false;
                    }
                    if (isAllFail) {
                        Logger.info(TAG, "Attempt all fail, notify to reconnect.");
                        onClosed(errorCode, reason);
                    }
                }
            } else {
                Logger.info(TAG, "Used connection closed . State: " + state);
                // The close is reported both to the transport, as a failed result, and to the
                // callback.
                activeConnection.transport.reportResult(false);
                onClosed(errorCode, reason);
            }
        }

        @Override
        public void onTextMessage(String msg) {
            if (activeConnection == null || !isCurrentConnection()) {
                Logger.warn(TAG, "Should not happen, receive message from " + connection.transport.toString() + ", say: " + msg);
                // Text from a non-active socket is dropped and that socket is closed.
                closeAndRemove();
            } else {
                onMessage(msg);
            }
        }

        private boolean isCurrentConnection() {
            return ((activeConnection.transport.equals(connection.transport)));
        }

        private void closeAndRemove() {
            connection.socket.disconnect();
            connections.remove(connection);
        }
    }

    /**
     * connecting is true from the start of a connect attempt until the socket opens, closes or its
     * connect call throws.
     */
    static class Connection {
        RoomServer transport;
        WebSocketListener listener;
        WebSocket socket;
        boolean connecting;
    }

    private final Handler handler;

    private List<Connection> connections;

    private Connection activeConnection;

    private State state;

    private final Object lock = new Object();

    private boolean disconnected;

    private final LinkedList<String> pendingMessages = new LinkedList<>();

    public WebSocketChannel(Handler handler, SignalCallback callback) {
        this.handler = handler;
        this.callback = callback;
        connections = new ArrayList<Connection>();
        state = State.NEW;
    }

    public State getState() {
        return state;
    }

    /**
     * Opens WebSocket connections to all given servers; the first one to open is used.
     */
    public void connect(List<RoomServer> serverList) {
        checkThread();

        // ERROR is not accepted here, so after an error a successful close or disconnect is needed
        // first.
        if (state != State.NEW && state != State.CLOSED) {
            Logger.error(TAG, "WebSocket is already connected, state " + state);
            return;
        }

        // Every connect starts from an empty list and no winner, dropping results from earlier
        // attempts.
        connections.clear();
        activeConnection = null;
        synchronized (lock) {
            disconnected = false;
        }

        for (int i = 0; i < serverList.size(); i++) {
            Connection conn = new Connection();
            conn.transport = serverList.get(i);
            // Each server is resolved once here, before nextAddress and getResolveTime are used in
            // connectAll.
            conn.transport.resolveDomain();
            conn.listener = new ChannelListener(conn);
            conn.socket = new WebSocketConnection();
            connections.add(conn);
        }
        connectAll("connect", false);
    }

    public void reconnect(boolean wait2Closed) {
        checkThread();

        if (state != State.NEW && state != State.CLOSED) {
            Logger.error(TAG, "WebSocket is already connected, state " + state);
            return;
        }

        // Clearing the flag lets onClosed report the close that follows this attempt.
        synchronized (lock) {
            disconnected = false;
        }

        // After a previous winner, only that server is retried; otherwise every candidate is tried
        // again.
        if (activeConnection != null) {
            Logger.info(TAG, "Start reconnect WebSocket");
            try {
                activeConnection.socket.connect(
                        activeConnection.transport.getUrl(),
                        activeConnection.transport.nextAddress(),
                        activeConnection.listener,
                        wait2Closed,
                        activeConnection.transport.getResolveTime());
            } catch (WebSocketException e) {
                reportError("WebSocket connection error: " + e.getMessage());
            }
        } else {
            connectAll("reattempt", wait2Closed);
        }
    }

    private void connectAll(String connectionFrom, boolean wait2Closed) {
        Logger.info(TAG, "Start connecting WebSocket for [" + connectionFrom + "]");
        int errorCount = 0;
        StringBuilder errorInfo = new StringBuilder();
        for (Connection conn : connections) {
            conn.connecting = true;
            try {
                conn.socket.connect(conn.transport.getUrl(), conn.transport.nextAddress(), conn.listener, wait2Closed, conn.transport.getResolveTime());
            } catch (WebSocketException e) {
                conn.connecting = false;
                Logger.error(TAG, "WebSocket connection error: " + e.getMessage());
                errorInfo.append(" { connect " + conn.transport + " error: " + e.getMessage() + "}");
                errorCount++;
            }
        }
        // An error is raised only when every connect call throws at once; if 2 of 3 throw, the
        // result waits on the third socket's callbacks. An empty list also counts as all failed.
        if (errorCount == connections.size()) {
            reportError(errorInfo.toString());
        }
    }

    /**
     * Server has accept connected, send pending messages immediately.
     */
    public void onAuthorized() {
        // Unlike the public control methods, this does not check the calling thread.
        state = State.AUTHORIZED;

        // Queued messages go out in the order send received them.
        for (String msg : pendingMessages) {
            sendDirect(msg);
        }
        // The queue is cleared only after every queued message has been handed to sendDirect.
        pendingMessages.clear();
    }

    public void disconnect(String bye, boolean waitForComplete) {
        checkThread();
        Logger.debug(TAG, "Disconnect WebSocket. State: " + state);
        if (state == State.AUTHORIZED) {
            // Sent while still AUTHORIZED, because after the state drops to CONNECTED send would
            // only queue it.
            send(bye);
            state = State.CONNECTED;
        }

        // Close WebSocket in CONNECTED or ERROR states only.
        if (state == State.CONNECTED || state == State.ERROR) {
            if (activeConnection != null) {
                activeConnection.socket.disconnect();
            }
            // State is CLOSED before the close event arrives, so later sends are dropped instead
            // of queued.
            state = State.CLOSED;

            // Wait once for the websocket close event, retrying only when interrupted.
            if (waitForComplete) {
                synchronized (lock) {
                    while (!disconnected) {
                        try {
                            // onClosed sets disconnected and notifies the lock, which ends this
                            // wait early; otherwise it returns after 500 ms and the loop ends.
                            lock.wait(500); // 500 millis
                        } catch (InterruptedException ex) {
                            Logger.error(TAG, "Wait error: " + ex.toString());
                            continue;
                        }
                        break;
                    }
                }
            }
        }
        Logger.debug(TAG, "Disconnecting WebSocket done.");
    }

    /**
     * Like disconnect, but sends no farewell and does not wait; in AUTHORIZED or NEW state nothing
     * is closed.
     */
    public void close() {
        checkThread();

        Logger.debug(TAG, "Disconnect WebSocket. State: " + state);

        // Close WebSocket in CONNECTED or ERROR states only.
        if (state == State.CONNECTED || state == State.ERROR) {
            if (activeConnection != null) {
                activeConnection.socket.disconnect();
            }
            state = State.CLOSED;
        }
        Logger.debug(TAG, "Disconnect WebSocket done.");
    }

    /**
     * Send sth to signal WebSocket.
     */
    public void send(String message) {
        checkThread();
        switch (state) {
            case NEW:
            case CONNECTED:
                // Store outgoing messages and send them after websocket client
                // is authorized.
                pendingMessages.add(message);
                break;
            case AUTHORIZED:
                // Transmit outgoing messages.
                sendDirect(message);
                break;
            case ERROR:
            case CLOSED:
                // Messages in these states are discarded, not queued.
                Logger.error(TAG, "WebSocket send() in error or closed. state : " + message);
                break;
        }
    }

    /**
     * Skips the state checks and needs an active connection.
     */
    public void sendDirect(String message) {
        activeConnection.socket.sendMessage(message);
    }

    // This call can be used any state.
    private void reportError(final String errorMessage) {
        Logger.error(TAG, errorMessage);
        // The state check runs on the handler thread, so of several errors reported before the
        // state leaves ERROR, only the first reaches the callback.
        handler.post(() -> {
            if (state != State.ERROR) {
                state = State.ERROR;
                callback.onError(errorMessage);
            }
        });
    }

    // Asserts that this call is running on handler thread.
    private void checkThread() {
        // Any other thread gets an IllegalStateException.
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("WebSocket method is not called on valid thread");
        }
    }

    public void onConnected(InetAddress address) {
        // The message may be processed in other threads.
        handler.post(() -> {
            state = State.CONNECTED;
            // A non-null InetAddress is appended through its toString form, usually "host/ip";
            // null appends nothing.
            callback.onConnected(activeConnection.transport.getUrl() + (address != null ? address : ""));
        });
    }

    public void onClosed(final int code, final String reason) {
        synchronized (lock) {
            // Only the first close after connect or reconnect is reported; repeats are ignored
            // until those calls reset the flag.
            if (disconnected) {
                Logger.info(TAG, "WebSocket connection has closed, so discarded it");
                return;
            }
            disconnected = true;
            // Notify that websocket is disconnected.
            lock.notify();
        }
        // Unlike the other state changes from socket callbacks, this one is made on the calling
        // thread, not posted.
        state = State.CLOSED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onClosed(code, reason);
            }
        });
    }

    public void onMessage(final String message) {
        handler.post(() -> {
            // Checked when the post runs, so messages arriving in NEW, CLOSED or ERROR state are
            // dropped.
            if (state == State.CONNECTED || state == State.AUTHORIZED) {
                callback.onMessage(message);
            }
        });
    }
}
