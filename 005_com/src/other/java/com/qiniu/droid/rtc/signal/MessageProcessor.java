/*
 * Matches outgoing signalling requests to their replies by rpcid and routes other incoming
 * messages to listeners registered per Endpoint. sendRequest stores a TimeoutTask under its rpcid
 * and schedules it on a private HandlerThread, and dispatchMessage cancels it and calls onResponse
 * when a reply with that id arrives. If the timer fires first, the task moves to timedOutRequests
 * and reports a timeout, and a later reply is delivered through onError instead. The pending and
 * timed-out maps are read and changed under this object's monitor, and quit stops the handler
 * thread.
 */
package com.qiniu.droid.rtc.signal;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.utils.BitmapUtils;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A request / response adapter built on the message protocol
 */
class MessageProcessor {
    private static final String TAG = "RTCSignalClient-MP";

    /**
     * Requests awaiting a reply, keyed by rpcid; each value is also posted on the handler as its
     * timeout.
     */
    private Map<String, TimeoutTask> pendingRequests = new HashMap<>();
    /**
     * Requests whose timer fired; an entry is removed when its late reply arrives.
     */
    private Map<String, TimeoutTask> timedOutRequests = new HashMap<>();
    private Map<Endpoint, ListenerSet> listeners = new HashMap<>();

    private final com.qiniu.droid.rtc.signal.SignalClientListener client;
    private Handler handler;

    MessageProcessor(com.qiniu.droid.rtc.signal.SignalClientListener client) {
        // Each instance starts its own HandlerThread, which runs the timeout tasks until quit is
        // called.
        HandlerThread mThread = new HandlerThread(TAG);
        mThread.start();
        this.handler = new Handler(mThread.getLooper());
        this.client = client;
    }

    @WorkerThread
    synchronized void sendRequest(Endpoint endpoint, JSONObject msg, ResponseCallback callback, long timeoutMillis) {
        // Building the task may write a generated rpcid into msg, so msg carries the same id used
        // as the map key.
        TimeoutTask task = new TimeoutTask(endpoint, msg, callback);
        handler.postDelayed(task, timeoutMillis);
        // Posting before the put is harmless: run() takes this same monitor before reading
        // pendingRequests, so it waits until the task is stored.
        this.pendingRequests.put(task.getRpcId(), task);
    }

    @WorkerThread
    synchronized void dispatchMessage(@NonNull Endpoint endpoint, @NonNull JSONObject msg) {
        // A message counts as a reply only if its rpcid matches a pending or timed-out request;
        // anything else, including an empty rpcid, goes to the endpoint's listeners.
        String rpcId = msg.optString("rpcid");
        if (!TextUtils.isEmpty(rpcId) && pendingRequests.containsKey(rpcId)) {
            TimeoutTask task = pendingRequests.get(rpcId);
            handler.removeCallbacks(task);
            pendingRequests.remove(rpcId);
            // parse msg response
            int code = msg.optInt("code");
            String err = msg.optString("error");
            com.qiniu.droid.rtc.common.RTCError error = new com.qiniu.droid.rtc.common.RTCError(code, err);
            // The callback runs on the caller's thread while this object's monitor is held.
            task.callback.onResponse(task.getEndpoint(), error, msg);
        } else if (!TextUtils.isEmpty(rpcId) && timedOutRequests.containsKey(rpcId)) {
            // response arrived after the request had already timed out
            TimeoutTask task = timedOutRequests.get(rpcId);
            timedOutRequests.remove(rpcId);
            // parse msg response
            int code = msg.optInt("code");
            String err = msg.optString("error");
            com.qiniu.droid.rtc.common.RTCError error = new com.qiniu.droid.rtc.common.RTCError(code, err);
            // A late reply goes to onError, while the earlier timeout was already reported through
            // onResponse with code 20102.
            task.callback.onError(task.getEndpoint(), error, msg);
        } else if (listeners.containsKey(endpoint)) {
            // Every listener registered for the endpoint is notified, in the unspecified order of
            // a HashSet.
            Iterator<NotifyListener> iterator = listeners.get(endpoint).iterator();
            while (iterator.hasNext()) {
                iterator.next().onNotify(endpoint, msg);
            }
        } else {
            Logger.d(TAG, "no message handler.");
        }
    }

    /**
     * Registers the listener under every endpoint in the set, creating a ListenerSet on first use;
     * adding it twice to one endpoint has no effect.
     */
    @WorkerThread
    void addListener(Set<Endpoint> endpoint, NotifyListener listener) {
        Iterator iter = endpoint.iterator();
        while (iter.hasNext()) {
            Endpoint next = (Endpoint) iter.next();
            ListenerSet listenerSet = listeners.get(next);
            if (listenerSet == null) {
                listenerSet = new ListenerSet();
                listeners.put(next, listenerSet);
            }
            listenerSet.add(listener);
        }
    }

    /**
     * Removes the listener from every endpoint's set; sets left empty stay in the map.
     */
    @WorkerThread
    void removeListener(NotifyListener listener) {
        Iterator iter = listeners.values().iterator();
        while (iter.hasNext()) {
            ListenerSet listenerSet = (ListenerSet) iter.next();
            listenerSet.remove(listener);
        }
    }

    /**
     * Cancels and forgets every pending request without calling any callback; timed-out entries
     * are left in place.
     */
    @WorkerThread
    synchronized void clearTimeouts() {
        Logger.w(TAG, "clearTimeoutChecker()");
        Iterator iter = pendingRequests.values().iterator();
        while (iter.hasNext()) {
            TimeoutTask task = (TimeoutTask) iter.next();
            handler.removeCallbacks(task);
        }
        pendingRequests.clear();
    }

    /**
     * Stops the handler's looper, so timeout tasks still queued will not run.
     */
    void quit() {
        handler.getLooper().quit();
    }

    /**
     * Holds the record of one request and also serves as its timeout action.
     */
    private class TimeoutTask implements Runnable {
        private String rpcId;
        private Endpoint endpoint;
        private JSONObject message;
        private ResponseCallback callback;

        TimeoutTask(Endpoint endpoint, JSONObject msg, ResponseCallback callback) {
            this.rpcId = msg.optString("rpcid");
            this.endpoint = endpoint;
            this.message = msg;
            this.callback = callback;
            // An rpcid already in the message is reused; only an empty one is replaced by a
            // generated id, which is written back into the message.
            if (TextUtils.isEmpty(rpcId)) {
                // the message has no rpcid yet, so generate one
                rpcId = "android-" + BitmapUtils.generateId();
                JsonUtils.put(message, "rpcid", rpcId);
            }
        }

        @Override
        public void run() {
            TimeoutTask request;
            synchronized (MessageProcessor.this) {
                // Removing under the monitor settles the race with dispatchMessage: whichever
                // removes the rpcid first handles it, so a reply and a timeout never both reach
                // onResponse.
                request = pendingRequests.remove(rpcId);
                if (request != null) {
                    timedOutRequests.put(rpcId, request);
                }
            }
            // Null means a reply arrived, or clearTimeouts ran, before this task executed.
            if (request == null) {
                Logger.d(TAG, "Response map does not contain " + rpcId);
                return;
            }
            String err = "signal " + endpoint.getName() + " timeout";
            Logger.w(TAG, err);
            com.qiniu.droid.rtc.common.RTCError error = new com.qiniu.droid.rtc.common.RTCError(20102, err);
            // Timeouts are reported as code 20102 with a null response body, and nothing is called
            // when callback is null.
            if (callback != null) {
                callback.onResponse(endpoint, error, null);
            }
        }

        Endpoint getEndpoint() {
            return endpoint;
        }

        String getRpcId() {
            return rpcId;
        }
    }

    private static class ListenerSet extends HashSet<NotifyListener> {
    }
}
