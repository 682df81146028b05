/*
 * Races connection attempts across the given endpoints and, for group-mode endpoints, their backup
 * addresses. The first attempt whose socket opens becomes activeAttempt, and sockets that open
 * later are closed. Public methods must run on the handler's looper thread. Socket callbacks enter
 * through SocketListener and are re-posted to that handler before they reach
 * WebSocketChannelEvents. State goes from NEW to CONNECTED on open and to AUTHORIZED in
 * onAuthorized, which flushes messages that send queued earlier. CLOSED permits connect or
 * reconnect again. A lock-guarded closeHandled flag lets onClosed fire once per cycle and lets
 * disconnect wait for it.
 */
package com.qiniu.droid.rtc.websocket;

import websocket.client.core.connection.WebSocketCallback;

import android.os.Handler;

import com.qiniu.droid.rtc.signal.ServerAddressList;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class WebSocketChannel {

    /**
     * One connection try: an endpoint, optionally one explicit backup address from it, and its own
     * socket and listener; id is a random value that, together with endpoint, identifies the
     * attempt in isCurrentAttempt.
     */
    static class Attempt {
        com.qiniu.droid.rtc.signal.ServerAddressList endpoint;
        ServerAddressList.ServerAddress address;
        /**
         * Backup attempts always carry an address, are skipped by the first connect, and are only
         * started on a reattempt.
         */
        boolean isBackup;
        /**
         * Set when a connect is started and cleared when the socket opens or closes;
         * onSocketClosed reads it to tell whether any attempt is still in flight.
         */
        boolean attempted;
        websocket.client.core.connection.WebSocket.Client socket;
        WebSocketCallback listener;
        int id;

        public Attempt() {
            // nextInt(1000) yields 0 to 999.
            id = new Random().nextInt(1000);
        }
    }

    public enum State {
        NEW, CONNECTED, AUTHORIZED, CLOSED, ERROR
    }

    private final String REASON_CONNECT = "connect";
    private final String REASON_REATTEMPT = "reattempt";

    private final Handler handler;
    private final List<Attempt> attempts;

    /**
     * Index into attempts of the last backup chosen by selectGroupIndexes; -1 makes the next scan
     * begin at index 0.
     */
    private int lastIndex;
    private final Object lock = new Object();
    /**
     * Guarded by lock; set by the first onClosed of a cycle and reset by connect and reconnect; a
     * synchronous disconnect waits on it.
     */
    private boolean closeHandled;

    private WebSocketChannelEvents events;
    private State state;
    /**
     * Filled by send while NEW or CONNECTED and drained in order by onAuthorized.
     */
    private final LinkedList<String> pendingMessages;
    /**
     * The attempt whose socket opened first; it is removed from attempts at that point, so the
     * list holds only the others.
     */
    private Attempt activeAttempt;

    public WebSocketChannel(Handler handler, WebSocketChannelEvents events) {
        this.handler = handler;
        this.events = events;
        this.attempts = new ArrayList<>();
        pendingMessages = new LinkedList<>();
        state = State.NEW;
    }

    public State getState() {
        return state;
    }

    /**
     * Rebuilds the attempt list: one primary attempt per endpoint with no address, and for a group
     * endpoint one backup per RAW_IP address and then per DOMAIN address. For example, a group
     * endpoint with two IPs and one domain gives [primary, ip1, ip2, domain] at indexes 0 to 3.
     */
    public void connect(List<com.qiniu.droid.rtc.signal.ServerAddressList> endpoints) {
        checkThread();
        // Only NEW or CLOSED may connect; CONNECTED, AUTHORIZED and ERROR just log and return.
        if (state != State.NEW && state != State.CLOSED) {
            com.qiniu.droid.rtc.logging.Logger.error("WebSocketChannel", "WebSocket is already connected, state " + state);
            return;
        }

        attempts.clear();
        activeAttempt = null;
        lastIndex = -1;

        // Clearing the flag lets the next close of this cycle reach onClosed's listeners.
        synchronized (lock) {
            closeHandled = false;
        }

        for (int i = 0; i < endpoints.size(); i++) {
            Attempt attempt = new Attempt();
            attempt.endpoint = endpoints.get(i);
            // resolve domain here, first
            attempt.endpoint.resolveDomain();
            attempt.listener = new SocketListener(attempt);
            attempt.socket = new websocket.client.core.connection.WebSocketClient();
            attempts.add(attempt);
            // for group signal url, put all of the addresses into the attempt list
            if (endpoints.get(i).isGroupMode()) {
                List<ServerAddressList.ServerAddress> addresses = endpoints.get(i).getAddresses(ServerAddressList.AddressType.RAW_IP);
                addresses.addAll(endpoints.get(i).getAddresses(ServerAddressList.AddressType.DOMAIN));
                for (ServerAddressList.ServerAddress address : addresses) {
                    Attempt newAttempt = new Attempt();
                    newAttempt.endpoint = endpoints.get(i);
                    newAttempt.address = address;
                    newAttempt.isBackup = true;
                    newAttempt.listener = new SocketListener(newAttempt);
                    newAttempt.socket = new websocket.client.core.connection.WebSocketClient();
                    attempts.add(newAttempt);
                }
            }
        }

        // With REASON_CONNECT only the primary attempts are started.
        startConnecting(REASON_CONNECT, false);
    }

    /**
     * If a socket has opened before, that same attempt's socket is connected again with
     * resolveAddress(true). Otherwise a reattempt over the unstarted attempts begins, with rotate
     * passed through to each socket.
     */
    public void reconnect(boolean rotate) {
        checkThread();

        if (state != State.NEW && state != State.CLOSED) {
            com.qiniu.droid.rtc.logging.Logger.error("WebSocketChannel", "WebSocket is already connected, state " + state);
            return;
        }

        synchronized (lock) {
            closeHandled = false;
        }

        if (activeAttempt != null) {
            com.qiniu.droid.rtc.logging.Logger.info("WebSocketChannel", "Start reconnect WebSocket " + activeAttempt.endpoint.toString());

            try {
                activeAttempt.socket.connect(activeAttempt.endpoint.getUrl(),
                        activeAttempt.endpoint.resolveAddress(true),
                        activeAttempt.listener,
                        rotate,
                        activeAttempt.endpoint.getLatency());
            } catch (websocket.client.core.connection.exception.WebSocketException e) {
                // A synchronous connect failure surfaces through reportError, which moves state to
                // ERROR on the handler.
                reportError("WebSocket connection error: " + e.getMessage());
            }
        } else {
            startConnecting(REASON_REATTEMPT, rotate);
        }
    }

    /**
     * Starts every eligible attempt that is not already in flight. A plain connect skips backups,
     * while a reattempt on a group endpoint starts only the indexes chosen by selectGroupIndexes.
     * The result is reported asynchronously through SocketListener.
     */
    private void startConnecting(String reason, boolean rotate) {
        com.qiniu.droid.rtc.logging.Logger.info("WebSocketChannel", "Start connecting WebSocket for [" + reason + "]");

        int failCount = 0;
        int realAttempts = 0;
        StringBuilder failInfo = new StringBuilder();
        List<Integer> indexes = selectGroupIndexes(reason);

        for (int i = 0; i < attempts.size(); i++) {
            Attempt attempt = attempts.get(i);
            if (attempt.attempted) continue;

            if (attempt.isBackup && reason.equals(REASON_CONNECT)) {
                com.qiniu.droid.rtc.logging.Logger.debug("WebSocketChannel", "Skip backup " + attempt.address.toString() + " when connect");
                continue;
            }

            // selectGroupIndexes returns only backup indexes, so on a reattempt the group's
            // primary attempt is never restarted.
            if (reason.equals(REASON_REATTEMPT) && attempt.endpoint.isGroupMode() && !indexes.contains(i))
                continue;

            attempt.attempted = true;
            realAttempts++;
            try {
                attempt.socket.connect(attempt.endpoint.getUrl(),
                        attempt.address != null ?
                                attempt.address.getSocketAddress().getAddress() :
                                attempt.endpoint.resolveAddress(false),
                        attempt.listener,
                        rotate,
                        attempt.endpoint.getLatency());
                // Only backup attempts have an address to log; primary attempts resolve theirs
                // through the endpoint.
                if (attempt.address != null)
                    com.qiniu.droid.rtc.logging.Logger.debug("WebSocketChannel", "Address use " + attempt.address + " index " + i);
            } catch (websocket.client.core.connection.exception.WebSocketException e) {
                com.qiniu.droid.rtc.logging.Logger.error("WebSocketChannel", "WebSocket connection error: " + e.getMessage());
                failInfo.append(" { connect ").append(attempt.endpoint).append(" error: ").append(e.getMessage()).append("}");
                failCount++;
            }

            // limit group signal connection attempts
            if (attempt.endpoint.isGroupMode() && realAttempts >= 3) {
                com.qiniu.droid.rtc.logging.Logger.debug("WebSocketChannel", "Skip left context for group after try 3 times");
                break;
            }
        }

        // The last chosen index is remembered, so the next reattempt continues with the backups
        // after it.
        if (!indexes.isEmpty())
            lastIndex = indexes.get(indexes.size() - 1);

        // Raised only when every attempt started in this pass threw synchronously; failures after
        // a successful start arrive later through onSocketClosed.
        if (failCount == realAttempts) {
            reportError(failInfo.toString());
        }
    }

    /**
     * Scans attempts circularly from lastIndex + 1, visiting each position at most once, and
     * collects up to three backup indexes. For [primary, b1, b2, b3, b4] with lastIndex -1, it
     * returns [1, 2, 3]. With lastIndex 3, it visits 4, 0, 1 and 2 and returns [4, 1, 2].
     */
    List<Integer> selectGroupIndexes(String reason) {
        List<Integer> indexes = new ArrayList<>();
        // backup addresses are only selected when reattempting a group endpoint
        if (reason.equals(REASON_CONNECT) || attempts.isEmpty() || !attempts.get(0).endpoint.isGroupMode()) {
            return indexes;
        }

        // select at most 3 backup addresses, continuing after the last used index
        int backupCount = 0;
        int index = lastIndex;
        do {
            index++;
            index = index % attempts.size();
            if (attempts.get(index).isBackup)
                indexes.add(index);
            backupCount++;
        } while (backupCount < attempts.size() && indexes.size() != 3);

        return indexes;
    }

    /**
     * Sends the queued messages before clearing the queue; sendDirect needs activeAttempt to be
     * set, so this is only valid after a socket has opened.
     */
    public void onAuthorized() {
        state = State.AUTHORIZED;
        for (String message : pendingMessages) {
            sendDirect(message);
        }
        pendingMessages.clear();
    }

    public void disconnect(String auth, boolean sync) {
        checkThread();
        com.qiniu.droid.rtc.logging.Logger.debug("WebSocketChannel", "Disconnect WebSocket. State: " + state);
        if (state == State.AUTHORIZED) {
            // Called while still AUTHORIZED, so send writes auth straight to the socket instead of
            // queueing it.
            send(auth);
            state = State.CONNECTED;
        }

        if (state == State.CONNECTED || state == State.ERROR) {
            if (activeAttempt != null) {
                activeAttempt.socket.close();
            }
            state = State.CLOSED;

            // Waits for onClosed's notify for at most one 500 ms wait, then breaks. Only an
            // interrupt logs and waits again.
            if (sync) {
                synchronized (lock) {
                    while (!closeHandled) {
                        try {
                            lock.wait(500);
                            break;
                        } catch (InterruptedException e) {
                            com.qiniu.droid.rtc.logging.Logger.error("WebSocketChannel", "Wait error: " + e.toString());
                        }
                    }
                }
            }
        }

        // Closes the attempts that did not win; the active one is no longer in this list.
        for (Attempt attempt : attempts) {
            attempt.socket.close();
        }
        com.qiniu.droid.rtc.logging.Logger.debug("WebSocketChannel", "Disconnecting WebSocket done.");
    }

    /**
     * Same teardown as disconnect, except that nothing is sent and nothing waits for the close.
     */
    public void close() {
        checkThread();
        com.qiniu.droid.rtc.logging.Logger.debug("WebSocketChannel", "Disconnect WebSocket. State: " + state);

        if (state == State.CONNECTED || state == State.ERROR) {
            if (activeAttempt != null) {
                activeAttempt.socket.close();
            }
            state = State.CLOSED;
        }

        for (Attempt attempt : attempts) {
            attempt.socket.close();
        }
        com.qiniu.droid.rtc.logging.Logger.debug("WebSocketChannel", "Disconnect WebSocket done.");
    }

    public void send(String message) {
        checkThread();
        // Before authorization, messages are queued, and in ERROR or CLOSED they are dropped with
        // a log entry.
        switch (state) {
            case NEW:
            case CONNECTED:
                pendingMessages.add(message);
                return;
            case ERROR:
            case CLOSED:
                com.qiniu.droid.rtc.logging.Logger.error("WebSocketChannel", "WebSocket send() in error or closed. state : " + message);
                return;
            case AUTHORIZED:
                break;
        }
        sendDirect(message);
    }

    /**
     * Performs no state check; activeAttempt must be non-null, or this throws
     * NullPointerException.
     */
    public void sendDirect(String message) {
        activeAttempt.socket.send(message);
    }

    private void reportError(final String errorMessage) {
        com.qiniu.droid.rtc.logging.Logger.error("WebSocketChannel", errorMessage);
        // The error is delivered once: while state is already ERROR, later posts change nothing
        // and reach no listener.
        handler.post(() -> {
            if (state != State.ERROR) {
                state = State.ERROR;
                events.onError(errorMessage);
            }
        });
    }

    // Asserts that this method is called on the handler thread.
    private void checkThread() {
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("WebSocket method is not called on valid thread");
        }
    }

    /**
     * Called with the address returned by reportResult(true); the endpoint string passed on is the
     * URL followed by that address, or the bare URL when it is null.
     */
    public void onConnected(InetAddress address) {
        handler.post(() -> {
            state = State.CONNECTED;
            events.onConnected(activeAttempt.endpoint.getUrl() + (address != null ? address : ""));
        });
    }

    /**
     * The first call per cycle sets closeHandled and wakes a waiting disconnect; later calls are
     * logged and dropped. State becomes CLOSED on the calling thread, while listeners are told on
     * the handler.
     */
    public void onClosed(final int code, final String reason) {
        synchronized (lock) {
            if (closeHandled) {
                com.qiniu.droid.rtc.logging.Logger.info("WebSocketChannel", "WebSocket connection has closed, so discarded it");
                return;
            }
            closeHandled = true;
            lock.notify();
        }

        state = State.CLOSED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                events.onClosed(code, reason);
            }
        });
    }

    public void onMessage(String message) {
        // State is checked when the post runs, so messages that arrive after a close or an error
        // are dropped.
        handler.post(() -> {
            if (state == State.CONNECTED || state == State.AUTHORIZED) {
                events.onMessage(message);
            }
        });
    }

    /**
     * One listener per attempt. It decides whether the attempt's socket events belong to the
     * active connection, should be discarded, or end the whole try.
     */
    private class SocketListener extends WebSocketCallback {
        Attempt attempt;

        SocketListener(Attempt attempt) {
            this.attempt = attempt;
        }

        @Override
        public void onOpen() {
            // The first socket to open wins; removing it from attempts keeps it out of the
            // close-all loops and backup indexing.
            attempt.attempted = false;
            if (activeAttempt != null && !isCurrentAttempt()) {
                com.qiniu.droid.rtc.logging.Logger.info("WebSocketChannel", "Other WebSocket connection opened " + attempt.endpoint.toString() + " id " + attempt.id + ", just close it");
                discardAttempt();
            } else {
                com.qiniu.droid.rtc.logging.Logger.info("WebSocketChannel", "First WebSocket connection opened " + attempt.endpoint.toString() + " id " + attempt.id);
                activeAttempt = attempt;
                attempts.remove(attempt);
                onConnected(activeAttempt.endpoint.reportResult(true));
            }
        }

        @Override
        public void onSocketClosed(int code, String reason) {
            attempt.attempted = false;
            com.qiniu.droid.rtc.logging.Logger.info("WebSocketChannel", attempt.endpoint.getUrl() + " id " + attempt.id + " connection closed. Code: " + code + ". Reason: " + reason);
            // For an attempt that is not active: before any socket has opened, onClosed is raised
            // only once no attempt is still in flight. For three racing attempts, the first two
            // closures stay silent and the third reports. After a winner exists, a closing loser
            // is simply discarded.
            if (activeAttempt == null || !isCurrentAttempt()) {
                if (activeAttempt == null) {
                    boolean notify = true;
                    for (Attempt pending : attempts) {
                        if (pending.attempted) {
                            notify = false;
                            break;
                        }
                    }
                    if (notify) {
                        com.qiniu.droid.rtc.logging.Logger.info("WebSocketChannel", "Attempt all fail, notify to reconnect.");
                        onClosed(code, reason);
                    }
                } else {
                    discardAttempt();
                }
                return;
            }
            com.qiniu.droid.rtc.logging.Logger.info("WebSocketChannel", "Used connection closed . State: " + state);
            // The active connection closed, so the endpoint is told the result failed before
            // listeners hear of the close.
            activeAttempt.endpoint.reportResult(false);
            onClosed(code, reason);
        }

        @Override
        public void onSocketMessage(String message) {
            // Messages from any socket other than the active one are not forwarded, and that
            // socket is closed.
            if (activeAttempt == null || !isCurrentAttempt()) {
                com.qiniu.droid.rtc.logging.Logger.warn("WebSocketChannel", "Should not happen, receive message from " + attempt.endpoint.toString() + " id " + attempt.id + ", say: " + message);
                discardAttempt();
                return;
            }
            onMessage(message);
        }

        /**
         * Callers check that activeAttempt is non-null first; matching needs an equal endpoint and
         * the same id.
         */
        private boolean isCurrentAttempt() {
            return activeAttempt.endpoint.equals(attempt.endpoint) && activeAttempt.id == attempt.id;
        }

        /**
         * Closes the socket and drops the attempt, so it is neither retried nor closed again by
         * disconnect.
         */
        private void discardAttempt() {
            attempt.socket.close();
            attempts.remove(attempt);
        }
    }
}
