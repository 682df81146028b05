/*
 * Turns each engine method into one static native call that gets the handle as its first argument.
 * Every public method that reaches native code is synchronized on the engine and first passes
 * checkNativeHandle, so no native call can overlap destroy or use a handle that destroy has
 * cleared. The varargs and callback-less overloads only adapt their arguments and then take the
 * synchronized path. Getters turn a missing native result into a default: DISCONNECTED for the
 * connection state, a new empty list for track and user lists, and null for single objects.
 */
package com.qiniu.droid.rtc.engine;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNClientRoleResultCallback;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNDirectLiveStreamingConfig;
import com.qiniu.droid.rtc.QNLiveStreamingListener;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNMediaRelayConfiguration;
import com.qiniu.droid.rtc.QNMediaRelayResultCallback;
import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingConfig;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingTrack;
import com.qiniu.droid.rtc.internal.RtcEngineEventListener;
import com.qiniu.droid.rtc.renderer.audio.RTCAllAudioDataMixManager;
import com.qiniu.droid.rtc.stats.StatsCollector;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The client's bridge to its native client: it holds the handle that QNRTCNative.createClient
 * returned and turns each call of QNRTCClient into one native call. Native code answers through
 * the RtcEngineEventListener given to setEventListener, the callbacks passed with a call, and the
 * QNLiveStreamingListener. After destroy the handle is 0: calls only log, getters answer empty.
 */
public class RtcEngine {
    private static final String TAG = "RtcEngine";

    /**
     * Set by the constructor and cleared only by destroy; 0 is the marker that checkNativeHandle
     * tests.
     */
    private long nativeClient;
    /**
     * Final and never cleared, so it stays reachable through getStatsManager even after destroy.
     */
    private final StatsCollector statsManager;

    /**
     * The handle is taken as given: a 0 handle makes every guarded call log an error and do
     * nothing.
     */
    public RtcEngine(long nativeClient, StatsCollector statsManager) {
        this.nativeClient = nativeClient;
        this.statsManager = statsManager;
        Logger.i(TAG, "RtcEngine " + nativeClient);
    }

    /**
     * The listener native code was created with (QNRTCNative.createClient); null if none.
     */
    public synchronized QNClientEventListener getClientEventListener() {
        // After destroy this returns null, the same answer as when no listener was given, so
        // callers cannot tell the two apart.
        return checkNativeHandle() ? nativeGetClientEventListener(nativeClient) : null;
    }

    public synchronized void setEventListener(RtcEngineEventListener listener) {
        if (checkNativeHandle()) {
            // Passing null detaches the listener; destroy does this itself before freeing the
            // native client.
            nativeSetEventListener(nativeClient, listener);
        }
    }

    public synchronized void setAutoSubscribe(boolean enable) {
        if (checkNativeHandle()) {
            nativeSetAutoSubscribe(nativeClient, enable);
        }
    }

    /**
     * @param options role options; the client passes none (null), and they are not sent
     */
    public synchronized void setClientRole(QNClientRole role, Object options, QNClientRoleResultCallback callback) {
        if (checkNativeHandle()) {
            // options is dropped here and only role and callback reach native code; on a dead
            // handle the callback is never invoked.
            nativeSetClientRole(nativeClient, role, callback);
        }
    }

    public synchronized void join(String roomToken, String userData) {
        if (checkNativeHandle()) {
            // On a destroyed engine the join is dropped with only the error log, and no event
            // reaches any listener because native code is never called.
            nativeJoin(nativeClient, roomToken, userData);
        }
    }

    public synchronized void leave() {
        if (checkNativeHandle()) {
            nativeLeave(nativeClient);
        }
    }

    public void publish(List<QNLocalTrack> tracks) {
        // A null callback is passed, so this overload reports no per-call publish result.
        publish(null, tracks);
    }

    public synchronized void publish(QNPublishResultCallback callback, List<QNLocalTrack> tracks) {
        if (checkNativeHandle()) {
            nativePublish(nativeClient, tracks, callback);
        }
    }

    public void unpublish(QNLocalTrack... tracks) {
        // Arrays.asList wraps the varargs array without copying before the synchronized overload
        // runs; calling with no tracks sends an empty list, while an explicit null array throws
        // NullPointerException before the lock is taken.
        unpublish(Arrays.asList(tracks));
    }

    public synchronized void unpublish(List<QNLocalTrack> tracks) {
        if (checkNativeHandle()) {
            nativeUnpublish(nativeClient, tracks);
        }
    }

    public void subscribe(QNRemoteTrack... tracks) {
        // Same argument adaptation as the varargs unpublish overload.
        subscribe(Arrays.asList(tracks));
    }

    public synchronized void subscribe(List<QNRemoteTrack> tracks) {
        if (checkNativeHandle()) {
            nativeSubscribe(nativeClient, tracks);
        }
    }

    public void unsubscribe(QNRemoteTrack... tracks) {
        // Same argument adaptation as the varargs unpublish overload.
        unsubscribe(Arrays.asList(tracks));
    }

    public synchronized void unsubscribe(List<QNRemoteTrack> tracks) {
        if (checkNativeHandle()) {
            nativeUnsubscribe(nativeClient, tracks);
        }
    }

    /**
     * @param userIds receivers; null sends to every member of the room
     */
    public synchronized void sendMessage(List<String> userIds, String messageId, String message) {
        if (checkNativeHandle()) {
            // userIds is forwarded unchanged, including null, so the receiver rule is decided in
            // native code.
            nativeSendMessage(nativeClient, userIds, messageId, message);
        }
    }

    public synchronized QNConnectionState getConnectionState() {
        // A native null and a dead handle both read as DISCONNECTED, so callers never get null.
        QNConnectionState state = checkNativeHandle() ? nativeGetConnectionState(nativeClient) : null;
        return state == null ? QNConnectionState.DISCONNECTED : state;
    }

    public synchronized void setLiveStreamingListener(QNLiveStreamingListener listener) {
        if (checkNativeHandle()) {
            nativeSetLiveStreamingListener(nativeClient, listener);
        }
    }

    public synchronized void startLiveStreaming(QNDirectLiveStreamingConfig config) {
        if (checkNativeHandle()) {
            // Direct and transcoding configs go to separate native entry points, and the config's
            // static type picks the overload at compile time.
            nativeStartDirectLiveStreaming(nativeClient, config);
        }
    }

    public synchronized void startLiveStreaming(QNTranscodingLiveStreamingConfig config) {
        if (checkNativeHandle()) {
            nativeStartTranscodingLiveStreaming(nativeClient, config);
        }
    }

    public synchronized void stopLiveStreaming(QNDirectLiveStreamingConfig config) {
        // Each stop overload uses the native entry point matching its start overload, so a stream
        // must be stopped with the same config type it was started with.
        if (checkNativeHandle()) {
            nativeStopDirectLiveStreaming(nativeClient, config);
        }
    }

    public synchronized void stopLiveStreaming(QNTranscodingLiveStreamingConfig config) {
        if (checkNativeHandle()) {
            nativeStopTranscodingLiveStreaming(nativeClient, config);
        }
    }

    public synchronized void setTranscodingLiveStreamingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> tracks) {
        // streamID and tracks are forwarded unchanged; any matching of tracks to the stream
        // happens in native code.
        if (checkNativeHandle()) {
            nativeSetTranscodingLiveStreamingTracks(nativeClient, streamID, tracks);
        }
    }

    public synchronized void removeTranscodingLiveStreamingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> tracks) {
        if (checkNativeHandle()) {
            nativeRemoveTranscodingLiveStreamingTracks(nativeClient, streamID, tracks);
        }
    }

    /**
     * @param listener gets the remote tracks' audio mixed together; null removes it
     */
    public synchronized void setRemoteTracksMixedAudioListener(QNAudioFrameListener listener) {
        if (checkNativeHandle()) {
            nativeSetRemoteTracksMixedAudioListener(nativeClient, listener);
        }
    }

    /**
     * Native code attaches its observer to mixManager (setNativeAudioFrameObserver), mixes the
     * played frames it gets from there with the local audio and hands the result to listener.
     * Both null detach it.
     */
    public synchronized void setAllAudioMixedFrameListener(RTCAllAudioDataMixManager mixManager, QNAudioFrameListener listener) {
        if (checkNativeHandle()) {
            // mixManager and listener travel in one native call, so attaching and detaching both
            // happen under the engine's lock.
            nativeSetAllAudioMixedFrameListener(nativeClient, mixManager, listener);
        }
    }

    public synchronized List<QNTrack> getPublishedTracks() {
        List<QNTrack> tracks = checkNativeHandle() ? nativeGetPublishedTracks(nativeClient) : null;
        // A fresh ArrayList replaces null, so callers can iterate without a null check; after
        // destroy the list is always empty.
        return tracks == null ? new ArrayList<>() : tracks;
    }

    public synchronized QNRemoteUser getRemoteUser(String userId) {
        // Unlike the list getters, this returns null both when native code returns null and after
        // destroy.
        return checkNativeHandle() ? nativeGetRemoteUser(nativeClient, userId) : null;
    }

    public synchronized List<QNRemoteUser> getRemoteUsers() {
        List<QNRemoteUser> users = checkNativeHandle() ? nativeGetRemoteUsers(nativeClient) : null;
        // Same null-to-empty-list rule as getPublishedTracks.
        return users == null ? new ArrayList<>() : users;
    }

    /**
     * The client's collector; the client feeds it from the engine's statistics events.
     */
    public StatsCollector getStatsManager() {
        // Neither synchronized nor guarded, because it never touches the native handle.
        return statsManager;
    }

    public synchronized void startMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        if (checkNativeHandle()) {
            // On a dead handle the callback is never invoked, so a caller waiting on it gets no
            // answer; the same holds for updateMediaRelay and stopMediaRelay.
            nativeStartMediaRelay(nativeClient, configuration, callback);
        }
    }

    public synchronized void updateMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        if (checkNativeHandle()) {
            nativeUpdateMediaRelay(nativeClient, configuration, callback);
        }
    }

    public synchronized void stopMediaRelay(QNMediaRelayResultCallback callback) {
        if (checkNativeHandle()) {
            nativeStopMediaRelay(nativeClient, callback);
        }
    }

    /**
     * Stops the stats timer, detaches the event listener and frees the native client. A second
     * call only logs.
     */
    public synchronized void destroy() {
        // The timer is cancelled before the handle check, so it is stopped even on a second
        // destroy or when the handle was 0 from the start.
        statsManager.cancelTimer();
        if (checkNativeHandle()) {
            // The listener is detached before nativeDestroy, so native code drops its reference to
            // it before the client is freed.
            nativeSetEventListener(nativeClient, null);
            nativeDestroy(nativeClient);
            // Zeroing the handle under the lock makes every later call fail checkNativeHandle
            // instead of passing a freed handle to native code.
            nativeClient = 0;
        }
        Logger.i(TAG, "destroy");
    }

    private boolean checkNativeHandle() {
        // The log line carries this engine's identity string, so errors from several engines can
        // be told apart; it fires once for every call made after destroy.
        boolean isValidHandle = nativeClient != 0;
        if (!isValidHandle) {
            Logger.e(TAG, "Invalid native client " + this + "; check !!!");
        }
        return isValidHandle;
    }

    /**
     * All natives are static and take the handle explicitly, so these calls give native code no
     * reference to the engine object itself.
     */
    private static native QNClientEventListener nativeGetClientEventListener(long nativeClient);

    private static native void nativeSetEventListener(long nativeClient, RtcEngineEventListener listener);

    private static native void nativeSetAutoSubscribe(long nativeClient, boolean enable);

    private static native void nativeSetClientRole(long nativeClient, QNClientRole role,
                                                   QNClientRoleResultCallback callback);

    private static native void nativeJoin(long nativeClient, String roomToken, String userData);

    private static native void nativeLeave(long nativeClient);

    private static native void nativePublish(long nativeClient, List<QNLocalTrack> tracks,
                                             QNPublishResultCallback callback);

    private static native void nativeUnpublish(long nativeClient, List<QNLocalTrack> tracks);

    private static native void nativeSubscribe(long nativeClient, List<QNRemoteTrack> tracks);

    private static native void nativeUnsubscribe(long nativeClient, List<QNRemoteTrack> tracks);

    private static native void nativeSendMessage(long nativeClient, List<String> userIds, String messageId,
                                                 String message);

    private static native QNConnectionState nativeGetConnectionState(long nativeClient);

    private static native void nativeSetLiveStreamingListener(long nativeClient, QNLiveStreamingListener listener);

    private static native void nativeStartDirectLiveStreaming(long nativeClient, QNDirectLiveStreamingConfig config);

    private static native void nativeStopDirectLiveStreaming(long nativeClient, QNDirectLiveStreamingConfig config);

    private static native void nativeStartTranscodingLiveStreaming(long nativeClient,
                                                                   QNTranscodingLiveStreamingConfig config);

    private static native void nativeStopTranscodingLiveStreaming(long nativeClient,
                                                                  QNTranscodingLiveStreamingConfig config);

    private static native void nativeSetTranscodingLiveStreamingTracks(long nativeClient, String streamID,
                                                                       List<QNTranscodingLiveStreamingTrack> tracks);

    private static native void nativeRemoveTranscodingLiveStreamingTracks(long nativeClient, String streamID,
                                                                          List<QNTranscodingLiveStreamingTrack> tracks);

    private static native void nativeSetRemoteTracksMixedAudioListener(long nativeClient, QNAudioFrameListener listener);

    private static native void nativeSetAllAudioMixedFrameListener(long nativeClient,
                                                                   RTCAllAudioDataMixManager mixManager,
                                                                   QNAudioFrameListener listener);

    /**
     * Native code may return null here; getPublishedTracks replaces it with an empty list.
     */
    private static native List<QNTrack> nativeGetPublishedTracks(long nativeClient);

    private static native QNRemoteUser nativeGetRemoteUser(long nativeClient, String userId);

    private static native List<QNRemoteUser> nativeGetRemoteUsers(long nativeClient);

    private static native void nativeStartMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration,
                                                     QNMediaRelayResultCallback callback);

    private static native void nativeUpdateMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration,
                                                      QNMediaRelayResultCallback callback);

    private static native void nativeStopMediaRelay(long nativeClient, QNMediaRelayResultCallback callback);

    /**
     * Called only from destroy, and at most once per handle, because destroy zeroes the field
     * right after this call.
     */
    private static native void nativeDestroy(long nativeClient);
}
