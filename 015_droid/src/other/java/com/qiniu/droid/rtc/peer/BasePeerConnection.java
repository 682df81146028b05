/*
 * Wraps a WebRTC peer connection so that its recovery, polling and error callbacks run on a
 * private handler thread, and turns ICE state changes into automatic recovery. The constructor
 * starts that thread, registers with the signal client for the message types the subclass returns,
 * and posts a poll task that calls onTick every second until close. ICE changes feed
 * updateConnectionState: DISCONNECTED posts handleRestartIce, and FAILED clears the reconnect
 * token and posts handleAutoReconnect. Both check closure and signal connectivity before handing
 * off to the subclass. sendSignal and the SDP helpers block their caller on a latch until the
 * asynchronous callback fires, getStats turns WebRTC stats into per-track reports, and
 * applyBitrateLimits rewrites fmtp lines of an SDP.
 */
package com.qiniu.droid.rtc.peer;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.processing.RtcError;
import com.qiniu.droid.rtc.report.StatsReporter;
import com.qiniu.droid.rtc.report.StatsTracer;
import com.qiniu.droid.rtc.room.LocalTrack;
import com.qiniu.droid.rtc.room.RemoteTrack;
import com.qiniu.droid.rtc.room.RtcTrackInfo;
import com.qiniu.droid.rtc.signal.MessageCallback;
import com.qiniu.droid.rtc.signal.MessageType;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.util.AndroidUtils;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class BasePeerConnection implements MessageCallback, PeerConnection.Observer {
    /**
     * Generated once in the constructor; it names the handler thread and tags every traced call
     * and event.
     */
    private final String localId;
    /**
     * Set only by close; the poll task, notifyError and both recovery handlers read it to stop
     * work after shutdown.
     */
    private volatile boolean closed;
    /**
     * Bound to the looper of a HandlerThread created per instance, so everything posted here runs
     * in order on one thread.
     */
    final Handler handler;
    final SignalClient signalClient;
    final PeerConnectionFactory factory;
    /**
     * Gates only the per-report onStatisticsReport callback; the batched onStatisticsReports in
     * getStats does not check it.
     */
    private volatile boolean statsEnabled;
    private StatsTimer statsTimer;
    private PollTask pollTask;
    /**
     * Filled only in the constructor, from its reconnectToken argument; applyBitrateLimits
     * searches it for codec names and leaves the SDP unchanged while it is null.
     */
    private String remoteSdp;

    /**
     * CHECKING maps to CONNECTING and COMPLETED to CONNECTED; NEW is set only by the constructor
     * and createPeerConnection.
     */
    enum ConnectionState {
        NEW, CONNECTING, CONNECTED, FAILED, DISCONNECTED, CLOSED
    }

    final TransportListener observer;
    /**
     * createPeerConnection writes NEW directly, bypassing updateConnectionState, so a reset never
     * schedules recovery.
     */
    private volatile ConnectionState connectionState;
    /**
     * While true, updateConnectionState still records the new state but posts no recovery task.
     */
    private volatile boolean recoverySuppressed;
    PeerConnection peerConnection;
    private String tag;
    /**
     * FORCE_UDP, the default, makes createPeerConnection disable TCP candidates; it is read only
     * when a connection is created.
     */
    QNRTCSetting.TransportPolicy transportPolicy = QNRTCSetting.TransportPolicy.FORCE_UDP;
    StatsTracer statsReporter;
    TrackListener trackListener;

    public interface TrackListener {
        void onRemoteTracks(List<RemoteTrack> tracks);

        void onLocalTracks(List<LocalTrack> tracks);
    }

    /**
     * The reconnectToken argument goes to remoteSdp, while the reconnectToken field starts null,
     * so hasRemoteSdp is false until setReconnectToken gives it a non-empty value. getTracks is
     * called here, before any subclass constructor body runs, so it must not depend on subclass
     * fields.
     */
    BasePeerConnection(String tag, SignalClient signalClient, TransportListener listener, String reconnectToken,
                       PeerConnectionFactory factory, boolean enableSdkTracer) {
        this.localId = String.valueOf(AndroidUtils.generateId());
        this.tag = tag;
        this.signalClient = signalClient;
        this.observer = listener;
        this.remoteSdp = reconnectToken;
        this.factory = factory;
        this.reconnectToken = null;
        this.closed = false;
        this.statsEnabled = false;
        this.statsTimer = new StatsTimer();
        this.pollTask = new PollTask();

        // The thread must be started before getLooper, which is why the handler is created after
        // start.
        HandlerThread handlerThread = new HandlerThread(tag + "-" + localId);
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());

        this.connectionState = ConnectionState.NEW;
        this.recoverySuppressed = false;

        statsReporter = new StatsTracer(enableSdkTracer);
        statsReporter.traceEvent("create", getLocalId(), System.currentTimeMillis(), "");
        // Registration uses the subclass's message types; destroy removes this callback again.
        signalClient.addMessageCallback(getTracks(), this);
        // The first tick runs as soon as the looper reaches it; PollTask then re-posts itself
        // every 1000 ms.
        handler.post(pollTask);
        Logging.d(tag, "construct() localId : " + getLocalId());
    }

    /**
     * Applies the same state dispatch as updateConnectionState, but ignores recoverySuppressed and
     * always posts resubscribe too. Because tasks on one handler run in order, the restart or
     * reconnect attempt runs before resubscribe. In NEW, CONNECTING, CONNECTED or CLOSED only
     * resubscribe is posted.
     */
    public void tryAutoReconnectAfterSignalRecover() {
        Logging.d(tag, "tryAutoReconnectAfterSignalRecover()");
        if (connectionState == ConnectionState.DISCONNECTED) {
            Logging.d(tag, "tryAutoReconnectAfterSignalRecover, schedule restart ice");
            handler.post(this::handleRestartIce);
        } else if (connectionState == ConnectionState.FAILED) {
            Logging.d(tag, "tryAutoReconnectAfterSignalRecover, schedule reconnect");
            // Clearing the token makes handleAutoReconnect go on to republish, as in
            // updateConnectionState.
            setReconnectToken(null);
            handler.post(this::handleAutoReconnect);
        } else {
            Logging.d(tag, "skip transport recover in state: " + connectionState.name());
        }
        handler.post(this::resubscribe);
    }

    /**
     * Asks to receive both audio and video even when no local track of that kind is sent;
     * DTLS-SRTP is listed as optional.
     */
    static MediaConstraints createMediaConstraints() {
        MediaConstraints defaultConstraints = new MediaConstraints();
        defaultConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        defaultConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        defaultConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return defaultConstraints;
    }

    private void setRecoverySuppressed(boolean value) {
        this.recoverySuppressed = value;
    }

    /**
     * A null policy is ignored and the previous one kept; the change takes effect at the next
     * createPeerConnection.
     */
    public void setTransportPolicy(QNRTCSetting.TransportPolicy transportPolicy) {
        if (null == transportPolicy) {
            return;
        }
        this.transportPolicy = transportPolicy;
    }

    /**
     * Under TCC, the default, or GCC, applyBitrateLimits returns the SDP untouched, so only other
     * policies get bitrate lines written.
     */
    private QNRTCSetting.BWEPolicy bwePolicy = QNRTCSetting.BWEPolicy.TCC;

    public void setBwePolicy(QNRTCSetting.BWEPolicy bwePolicy) {
        if (null == bwePolicy) {
            return;
        }
        this.bwePolicy = bwePolicy;
    }

    /**
     * -1 means unset; applyBitrateLimits skips all rewriting unless all three are positive.
     */
    private long audioBitrate = -1;
    private long videoBitrate = -1;
    private long bitrate = -1;

    /**
     * audioBitrate and bitrate are multiplied by 1000 as per-track fallbacks in
     * applyBitrateLimits, while videoBitrate is used directly as the video cap in kbps. No check
     * is made here, so zero or negative values just switch the rewrite off.
     */
    public void setBitrates(long audioBitrate, long videoBitrate, long bitrate) {
        this.audioBitrate = audioBitrate;
        this.videoBitrate = videoBitrate;
        this.bitrate = bitrate;
    }

    protected abstract Set<MessageType> getTracks();

    protected abstract RtcError getCaptureConfig();

    protected abstract RtcError getRenderConfig();

    protected abstract void resubscribe();

    protected abstract void republish();

    protected abstract void releaseResources();

    /**
     * Rewrites the "ip" field of the single "iceCandidate" object and of each "iceCandidates"
     * entry in place; nothing is added to peerConnection. The single object is handled only when
     * the "iceCandidates" key is also present. Each lookup may block on DNS.
     */
    void applyIceCandidates(JSONObject jsonObject) {
        if (null == jsonObject || !jsonObject.has("iceCandidates")) {
            return;
        }
        resolveIpHost(jsonObject.optJSONObject("iceCandidate"));
        JSONArray jsonArray = jsonObject.optJSONArray("iceCandidates");
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            resolveIpHost(jsonArray.optJSONObject(i));
        }
    }

    /**
     * InetAddress.getByName returns a literal address unchanged and resolves a host name, so "ip"
     * ends up numeric; on a failed lookup the original value stays and the stack trace is printed.
     */
    private void resolveIpHost(JSONObject candidate) {
        if (candidate == null || !candidate.has("ip")) {
            return;
        }
        final String ipAddr = candidate.optString("ip");
        try {
            final String host = InetAddress.getByName(ipAddr).getHostAddress();
            Logging.d(tag, "lookup host: " + ipAddr + ", hostAddress: " + host);
            JsonUtils.put(candidate, "ip", host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the handler thread. It proceeds only with a non-empty reconnect token and a
     * connected signal client; otherwise it returns and relies on
     * tryAutoReconnectAfterSignalRecover to post it again. getRenderConfig runs with recovery
     * suppressed, so state changes arriving during the call are recorded without queueing another
     * recovery. Its returned error is ignored.
     */
    @WorkerThread
    void handleRestartIce() {
        Logging.d(tag, "handleRestartIce()");
        if (isClosed()) {
            return;
        }
        if (!hasRemoteSdp()) {
            Logging.w(tag, "skip auto restart ice. pc has disconnected.");
            return;
        }
        if (!signalClient.isConnected()) {
            Logging.w(tag, "skip auto restart ice. waiting for signal reconnected.");
            return;
        }
        setRecoverySuppressed(true);
        getRenderConfig();
        setRecoverySuppressed(false);
    }

    /**
     * The inverse check of handleRestartIce: it republishes only when the reconnect token is
     * empty, which the FAILED path ensures by clearing it before posting.
     */
    @WorkerThread
    void handleAutoReconnect() {
        Logging.d(tag, "handleAutoReconnect()");
        if (isClosed()) {
            return;
        }
        if (hasRemoteSdp()) {
            Logging.d(tag, "sub-pc, hash already connected. skip republish");
            return;
        }

        if (!signalClient.isConnected()) {
            Logging.w(tag, "skip auto reconnect. waiting for signal reconnected.");
            return;
        }
        republish();
    }

    /**
     * The closed flag makes repeated calls return early; stats are switched off before destroy
     * tears down the thread.
     */
    public void close() {
        Logging.d(tag, "close()");
        if (closed) {
            return;
        }
        closed = true;
        if (statsEnabled) {
            disableStats();
        }
        destroy();
    }

    /**
     * 3000 ms matches the StatsTimer default.
     */
    public void enableStatsDefault() {
        enableStats(3000);
    }

    /**
     * An interval outside 1000 to 10000 ms is logged and the previous interval kept, yet stats are
     * still enabled. Values inside the range are rounded down to whole seconds by setIntervalMs,
     * e.g. 2500 becomes 2000.
     */
    public void enableStats(int interval) {
        Logging.d(tag, "enableStats(), interval: " + interval);
        if (interval < 1000 || interval > 10000) {
            Logging.w(tag, "Statistics period must be more than 1 second and less than 10 seconds.!");
        } else {
            statsTimer.setIntervalMs(interval);
        }
        statsEnabled = true;
    }

    public void disableStats() {
        Logging.d(tag, "disableStats()");
        statsEnabled = false;
    }

    /**
     * Order matters: polling stops and the signal callback is removed first so no new work
     * arrives, then queued tasks get up to 1 s to finish before the looper quits. releaseResources
     * and dispose then run on the caller's thread, after the handler can no longer touch the
     * connection.
     */
    protected void destroy() {
        Logging.d(tag, "destroy()");
        handler.removeCallbacks(pollTask);
        signalClient.removeMessageCallback(this);
        waitHandlerIdle(1000);
        handler.getLooper().quit();
        releaseResources();
        if (peerConnection != null) {
            peerConnection.dispose();
        }
    }

    /**
     * Holding the lock while posting means the notifier cannot call notifyAll before wait has
     * released the lock, so no wake-up is lost. It returns true both when queued tasks drained and
     * when the timeout elapsed, and false only on interrupt. If called on the handler thread
     * itself, the notifier cannot run, so it waits the full timeout.
     */
    protected boolean waitHandlerIdle(long timeoutMs) {
        final Object lock = new Object();
        final Runnable notifier = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
        };
        synchronized (lock) {
            handler.post(notifier);
            try {
                lock.wait(timeoutMs);
                handler.removeCallbacks(notifier);
                return true;
            } catch (InterruptedException ex) {
                Logging.i(tag, "waitDone interrupted");
                return false;
            }
        }
    }

    public String getLocalId() {
        return localId;
    }

    protected boolean isClosed() {
        return closed;
    }

    /**
     * True only when reconnectToken is non-null and non-empty; remoteSdp is not consulted.
     */
    boolean hasRemoteSdp() {
        return !TextUtils.isEmpty(reconnectToken);
    }

    private String reconnectToken;

    String getReconnectToken() {
        return reconnectToken;
    }

    void setReconnectToken(String reconnectToken) {
        this.reconnectToken = reconnectToken;
    }

    /**
     * Closure is checked both before posting and when the task runs, since close can happen
     * between the two.
     */
    void notifyError(RtcError error) {
        if (isClosed()) {
            return;
        }
        handler.post(() -> {
            if (isClosed()) {
                return;
            }
            if (observer != null) {
                observer.onError(error);
            }
        });
    }

    /**
     * A repeated state returns early, so a run of DISCONNECTED events posts a single restart. The
     * state is stored before the suppression check, so suppressed changes are still remembered.
     */
    private void updateConnectionState(ConnectionState nextState) {
        if (nextState == connectionState) {
            return;
        }
        connectionState = nextState;
        if (recoverySuppressed) {
            return;
        }
        if (connectionState == ConnectionState.DISCONNECTED) {
            Logging.d(tag, "updateConnectionState, schedule restart ice");
            handler.post(this::handleRestartIce);
        } else if (connectionState == ConnectionState.FAILED) {
            Logging.d(tag, "updateConnectionState, schedule reconnect");
            // With the token cleared, a pending handleRestartIce will skip and handleAutoReconnect
            // will republish.
            setReconnectToken(null);
            handler.post(this::handleAutoReconnect);
        }
    }

    // Implementation details impl the interfaces.
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Logging.d(tag, "SignalingState: " + signalingState);
        if (statsReporter != null) {
            statsReporter.traceEvent("signalingstatechange", getLocalId(), System.currentTimeMillis(), signalingState.name());
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        Logging.d(tag, "onIceConnectionChange: " + newState.name());
        if (statsReporter != null) {
            statsReporter.traceEvent("icecandidate", getLocalId(), System.currentTimeMillis(), newState.name());
        }
        // Only CHECKING and later states are mapped; NEW and any other value fall through to
        // default and leave the state untouched.
        switch (newState) {
            case CHECKING:
                updateConnectionState(ConnectionState.CONNECTING);
                break;
            case CONNECTED:
            case COMPLETED:
                updateConnectionState(ConnectionState.CONNECTED);
                break;
            case FAILED:
                updateConnectionState(ConnectionState.FAILED);
                break;
            case DISCONNECTED:
                updateConnectionState(ConnectionState.DISCONNECTED);
                break;
            case CLOSED:
                updateConnectionState(ConnectionState.CLOSED);
                break;
            default:
                break;
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Logging.d(tag, "IceConnectionReceiving changed to " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        Logging.d(tag, "IceGatheringState: " + newState);
        if (statsReporter != null) {
            statsReporter.traceEvent("icegatheringstatechange", getLocalId(), System.currentTimeMillis(), newState.name());
        }
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Logging.d(tag, "IceCandidate: " + candidate.toString());
        if (statsReporter != null) {
            statsReporter.traceEvent("icecandidate", getLocalId(), System.currentTimeMillis(), candidate.toString());
        }

    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(final MediaStream stream) {
    }

    @Override
    public void onRemoveStream(final MediaStream stream) {
    }

    @Override
    public void onDataChannel(final DataChannel dc) {
    }

    @Override
    public void onRenegotiationNeeded() {
        if (statsReporter != null) {
            statsReporter.traceEvent("negotiationneeded", getLocalId(), System.currentTimeMillis(), "");
        }
    }

    /**
     * Runs on the handler thread and replaces any existing connection, disposing it first. The ICE
     * server list is empty. MAXBUNDLE with required RTCP mux puts all media on one transport.
     * Returns false when the factory yields no connection, leaving peerConnection null.
     */
    @WorkerThread
    boolean createPeerConnection() {
        Logging.d(tag, "createPeerConnection()");

        if (peerConnection != null) {
            Logging.d(tag, "dispose the pre one");
            peerConnection.dispose();
        }

        connectionState = ConnectionState.NEW;
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);

        if (QNRTCSetting.TransportPolicy.FORCE_UDP.equals(transportPolicy)) {
            rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        }
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;

        peerConnection = factory.createPeerConnection(rtcConfig, this);
        return peerConnection != null;
    }

    /**
     * hasError is false both when error is null and when it carries code 0, so a success path that
     * stores a code-0 error still counts as success.
     */
    static class Result<T> {
        T value;
        RtcError error;

        boolean hasError() {
            return error != null && error.getCode() != 0;
        }
    }

    /**
     * The callback stores the payload only on code 0 but always stores the error. The caller waits
     * at most 6000 ms; if neither field was set by then, the result gets error 20102 naming the
     * message type. Callers should check hasError rather than a null value.
     */
    Result<JSONObject> sendSignal(MessageType messageType, JSONObject data) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        Result<JSONObject> result = new Result<>();
        signalClient.sendMessage(messageType, data,
                (type, error, payload) -> {
                    if (error.getCode() == 0) {
                        result.value = payload;
                    }
                    result.error = error;
                    latch.countDown();
                }
        );

        final long timeoutMs = 6000;
        latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        if (result.value == null && result.error == null) {
            result.error = new RtcError(20102, "signal: " + messageType.getName() + " timeout");
        }
        return result;
    }

    /**
     * Blocks until WebRTC calls onCreateSuccess or onCreateFailure, with no timeout, unlike
     * sendSignal; a failure becomes error 20300 with WebRTC's message.
     */
    Result<SessionDescription> createOffer(MediaConstraints constraints) throws InterruptedException {
        if (statsReporter != null) {
            statsReporter.traceCall("createOffer", getLocalId(), System.currentTimeMillis(), constraints.toJsonString());
        }
        CountDownLatch latch = new CountDownLatch(1);
        Result<SessionDescription> result = new Result<>();
        peerConnection.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                if (statsReporter != null) {
                    statsReporter.traceCall("createOfferOnSuccess", getLocalId(), System.currentTimeMillis(), StatsTracer.sdpToString(sdp));
                }
                result.value = sdp;
                latch.countDown();
            }

            @Override
            public void onCreateFailure(String s) {
                result.error = new RtcError(20300, s);
                latch.countDown();
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onSetFailure(String s) {
            }
        }, constraints);
        latch.await();
        return result;
    }

    /**
     * Same blocking pattern as createOffer: no timeout, failure mapped to error 20300.
     */
    @WorkerThread
    Result<SessionDescription> createAnswer(MediaConstraints constraints) throws InterruptedException {
        if (statsReporter != null) {
            statsReporter.traceCall("createAnswer", getLocalId(), System.currentTimeMillis(), constraints.toJsonString());
        }
        CountDownLatch latch = new CountDownLatch(1);
        Result<SessionDescription> result = new Result<>();
        peerConnection.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                if (statsReporter != null) {
                    statsReporter.traceCall("createAnswerOnSuccess", getLocalId(), System.currentTimeMillis(), StatsTracer.sdpToString(sdp));
                }
                result.value = sdp;
                latch.countDown();
            }

            @Override
            public void onCreateFailure(String s) {
                result.error = new RtcError(20300, s);
                latch.countDown();
            }

            @Override
            public void onSetSuccess() {
            }

            @Override
            public void onSetFailure(String s) {
            }
        }, constraints);
        latch.await();
        return result;
    }

    /**
     * Only the set callbacks are used: success sets value to true, failure stores error 20300; the
     * caller blocks without a timeout.
     */
    @WorkerThread
    Result<Boolean> setLocalDescription(SessionDescription desc) throws InterruptedException {
        if (statsReporter != null) {
            statsReporter.traceCall("setLocalDescription", getLocalId(), System.currentTimeMillis(), StatsTracer.sdpToString(desc));
        }
        CountDownLatch latch = new CountDownLatch(1);
        Result<Boolean> result = new Result<>();

        peerConnection.setLocalDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
            }

            @Override
            public void onCreateFailure(String s) {
            }

            @Override
            public void onSetSuccess() {
                if (statsReporter != null) {
                    statsReporter.traceEvent("setLocalDescriptionOnSuccess", getLocalId(), System.currentTimeMillis(), "");
                }
                result.value = true;
                latch.countDown();
            }

            @Override
            public void onSetFailure(String s) {
                result.error = new RtcError(20300, s);
                latch.countDown();
            }
        }, desc);

        latch.await();
        return result;
    }

    /**
     * Mirrors setLocalDescription for the remote side, with the same result codes and unbounded
     * wait.
     */
    @WorkerThread
    Result<Boolean> setRemoteDescription(SessionDescription desc) throws InterruptedException {
        if (statsReporter != null) {
            statsReporter.traceCall("setRemoteDescription", getLocalId(), System.currentTimeMillis(), StatsTracer.sdpToString(desc));
        }
        CountDownLatch latch = new CountDownLatch(1);
        Result<Boolean> result = new Result<>();

        peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
            }

            @Override
            public void onCreateFailure(String s) {
            }

            @Override
            public void onSetSuccess() {
                if (statsReporter != null) {
                    statsReporter.traceEvent("setRemoteDescriptionOnSuccess", getLocalId(), System.currentTimeMillis(), "");
                }
                result.value = true;
                latch.countDown();
            }

            @Override
            public void onSetFailure(String s) {
                result.error = new RtcError(20300, s);
                latch.countDown();
            }
        }, desc);

        latch.await();
        return result;
    }

    // Called once a second on the handler thread while not closed.
    abstract void onTick();

    /**
     * Re-posts itself every 1000 ms; it stops when closed is set or when destroy removes it from
     * the queue.
     */
    private class PollTask implements Runnable {
        @Override
        public void run() {
            if (isClosed()) {
                return;
            }
            onTick();
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * elapsedMs grows by 1000 per getStats callback rather than by wall time, so a report falls
     * due on every n-th callback, where n is intervalMs / 1000. With 5000 ms, every fifth callback
     * dispatches per-track reports, while batches go every third.
     */
    private class StatsTimer {
        int intervalMs = 3000;
        long elapsedMs;

        /**
         * Rounds down to whole seconds, e.g. 4300 becomes 4000. Since enableStats only passes 1000
         * to 10000, the result is at least 1000 and the modulus in isReportDue never divides by
         * zero.
         */
        void setIntervalMs(int intervalMs) {
            if (intervalMs % 1000 != 0) {
                intervalMs = (int) Math.floor((double) intervalMs / 1000) * 1000;
                Logging.w(tag, "The interval should be multiplied of 1000, so reset to " + intervalMs);
            }
            this.intervalMs = intervalMs;
        }

        void tick() {
            elapsedMs += 1000;
        }

        /**
         * tick runs before this check in getStats, so with 3000 ms the first due callback is the
         * third one, at elapsedMs 3000.
         */
        boolean isReportDue() {
            return (elapsedMs % intervalMs) == 0;
        }

        boolean isPeriodicDue() {
            return (elapsedMs % 3000) == 0;
        }
    }

    /**
     * Returns without querying when the list is null or empty. The callback builds three lookups:
     * track stats by trackIdentifier, outbound-rtp stats grouped in lists by trackId, since one
     * track can own several entries, and inbound-rtp stats by trackId. The trackId on rtp entries
     * holds the id of a track stats object, which is why later lookups use stats.getId() rather
     * than the track's own id.
     */
    void getStats(List<RtcTrackInfo> tracks) {
        if (null == tracks || tracks.isEmpty()) {
            return;
        }
        peerConnection.getStats(report -> {
            statsTimer.tick();
            if (statsReporter != null) {
                statsReporter.traceCall("getStats", getLocalId(), (long) (report.getTimestampUs() / 1000.0), report.toJsonString());
            }
            Map<String, RTCStats> trackMap = new HashMap<>();
            Map<String, List<RTCStats>> streamMap = new HashMap<>();
            Map<String, RTCStats> inboundStreamMap = new HashMap<>();
            RTCStats stats;
            for (RTCStats reportStats : report.getStatsMap().values()) {
                stats = reportStats;
                Map<String, Object> members = stats.getMembers();
                if ("track".equals(stats.getType())) {
                    String trackId = RtcTrackInfo.getStringValue(members, "trackIdentifier");
                    if (trackId != null) {
                        trackMap.put(trackId, stats);
                    }
                }

                if ("outbound-rtp".equals(stats.getType())) {
                    String trackId = RtcTrackInfo.getStringValue(members, "trackId");
                    if (trackId != null) {
                        if (streamMap.containsKey(trackId)) {
                            streamMap.get(trackId).add(stats);
                        } else {
                            List<RTCStats> streams = new ArrayList<>();
                            streams.add(stats);
                            streamMap.put(trackId, streams);
                        }
                    }
                }

                if ("inbound-rtp".equals(stats.getType())) {
                    String trackId = RtcTrackInfo.getStringValue(members, "trackId");
                    if (trackId != null) {
                        inboundStreamMap.put(trackId, stats);
                    }
                }
            }
            List<QNStatisticsReport> list = new ArrayList<>();
            for (RtcTrackInfo track : tracks) {
                if (track instanceof LocalTrack) {
                    LocalTrack localTrack = (LocalTrack) track;
                    stats = trackMap.get(localTrack.getRtcTrackId());
                    if (stats == null) {
                        continue;
                    }
                    List<RTCStats> statsList = streamMap.get(stats.getId());
                    if (statsList == null) {
                        continue;
                    }
                    // Every non-null uplink report is stored and dispatched, but only the report
                    // built from the last outbound entry goes into the batch, and only if that one
                    // is non-null.
                    QNStatisticsReport uplinkReport = null;
                    for (RTCStats uplinkStats : statsList) {
                        uplinkReport = localTrack.createUplinkReport(stats, uplinkStats);
                        if (uplinkReport != null) {
                            StatsReporter.getInstance().addReport(uplinkReport);
                            dispatchStatsReport(uplinkReport);
                        }
                    }
                    if (uplinkReport != null) {
                        list.add(uplinkReport);
                    }
                } else if (track instanceof RemoteTrack) {
                    // Downlink reports are stored and dispatched but never added to the batch
                    // list, so onStatisticsReports carries uplink reports only.
                    RemoteTrack remoteTrack = (RemoteTrack) track;
                    stats = trackMap.get(remoteTrack.getTrackId());
                    if (stats == null) {
                        continue;
                    }
                    RTCStats streamStats = inboundStreamMap.get(stats.getId());
                    if (streamStats == null) {
                        continue;
                    }
                    QNStatisticsReport downlinkReport = remoteTrack.createDownlinkReport(stats, streamStats);
                    if (downlinkReport != null) {
                        StatsReporter.getInstance().addReport(downlinkReport);
                        dispatchStatsReport(downlinkReport);
                    }
                }
            }
            // The batch goes out every third callback whenever it is non-empty, whether or not
            // stats were enabled.
            if (statsTimer.isPeriodicDue()) {
                if (list.size() > 0) {
                    observer.onStatisticsReports(list);
                }
            }
        });
    }

    /**
     * Null reports are dropped; otherwise the callback fires only with stats enabled and on the
     * interval set through enableStats.
     */
    private void dispatchStatsReport(QNStatisticsReport statisticsReport) {
        if (statisticsReport == null) {
            return;
        }
        if (statsEnabled) {
            if (statsTimer.isReportDue()) {
                observer.onStatisticsReport(statisticsReport);
            }
        }
    }

    /**
     * Checked in this order against remoteSdp, and the first codec found is the only one capped,
     * so H264 wins when several appear.
     */
    private static final String[] VIDEO_CODECS = new String[]{"H264", "VP8", "VP9"};

    /**
     * Skips rewriting under TCC or GCC, when remoteSdp is null, any configured bitrate is unset,
     * or localTracks is null. A track with no bitrate of its own falls back to the configured
     * value times 1000. Video is capped at the smaller of videoSum and videoBitrate: two video
     * tracks with bitrate 600 give 600000 each, 600 after the division, so videoSum is 1200, and
     * with videoBitrate 1000 the cap is 1000 kbps. One audio track with audioBitrate 48 gives
     * audioSum 48000, passed on as 48.
     */
    SessionDescription applyBitrateLimits(@NonNull SessionDescription sdp, @Nullable Collection<LocalTrack> localTracks) {
        if (QNRTCSetting.BWEPolicy.TCC.equals(bwePolicy) || QNRTCSetting.BWEPolicy.GCC.equals(bwePolicy)) {
            return sdp;
        }
        if (remoteSdp == null || audioBitrate <= 0 || videoBitrate <= 0 || bitrate <= 0) {
            return sdp;
        }
        if (localTracks == null) {
            return sdp;
        }
        boolean hasAudio = false;
        boolean hasVideo = false;

        long audioSum = 0;
        long videoSum = 0;

        for (LocalTrack track : localTracks) {
            if (track.isAudio()) {
                hasAudio = true;
                long trackBitrate = track.getBitrate();
                if (trackBitrate <= 0) {
                    trackBitrate = audioBitrate * 1000;
                }
                audioSum += trackBitrate;
            } else if (track.isVideo()) {
                hasVideo = true;
                long trackBitrate = track.getBitrate();
                if (trackBitrate <= 0) {
                    trackBitrate = bitrate * 1000;
                }
                videoSum += trackBitrate / 1000;
            }
        }

        // Tracks that are neither audio nor video set no flag, so a collection of only those
        // leaves the SDP as it was.
        if (!hasAudio && !hasVideo) {
            return sdp;
        }

        String sdpDescription = sdp.description;
        if (hasVideo) {
            long maxBitrate = videoBitrate;
            if (videoSum > 0) {
                maxBitrate = Math.min(videoSum, maxBitrate);
            }
            for (String videoCodec : VIDEO_CODECS) {
                if (remoteSdp.contains(videoCodec)) {
                    sdpDescription = applyCodecBitrate(videoCodec, true, sdpDescription, maxBitrate);
                    break;
                }
            }
        }

        // Opus is capped only when remoteSdp contains the name wrapped in double quotes; a bare
        // occurrence does not count.
        if (hasAudio && audioSum > 0 && remoteSdp.contains("\"opus\"")) {
            sdpDescription = applyCodecBitrate("opus", false, sdpDescription, audioSum / 1000);
        }

        // A new description is built with the original type; the input object itself is not
        // modified.
        return new SessionDescription(sdp.type, sdpDescription);
    }

    /**
     * Splits the SDP on CRLF, takes the payload type from the first rtpmap line for the codec and
     * appends bitrate parameters to the first matching fmtp line. Without such a line, a new fmtp
     * line is inserted right after the rtpmap. If no rtpmap matches, the input string is returned
     * unchanged.
     */
    private String applyCodecBitrate(String codec, boolean isVideoCodec, String sdpDescription, long bitrateKbps) {
        String[] lines = sdpDescription.split("\r\n");
        int rtpmapLineIndex = -1;
        boolean sdpFormatUpdated = false;
        String codecRtpMap = null;
        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            // Only the first matching rtpmap is used, so a codec listed under several payload
            // types is capped for one of them only.
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }
        if (codecRtpMap == null) {
            Logging.w(tag, "No rtpmap for " + codec + " codec");
            return sdpDescription;
        }
        Logging.d(tag, "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapLineIndex]);

        // Check if a=fmtp string already exist in remote SDP for this codec and
        // update it with new bitrate parameters.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        Pattern codecFmtpPattern = Pattern.compile(regex);
        // 80 percent of bitrateKbps, in the same unit, used as the start bitrate: 1000 gives 800,
        // 150 gives 120.
        long minBitrateBps = (long) (bitrateKbps * 0.8);
        // The fixed floor of 200 is written only when the cap is above it, so the minimum never
        // exceeds the maximum; 1000 yields min 200, start 800, max 1000.
        boolean showMinBitrate = bitrateKbps>200;
        for (int i = 0; i < lines.length; i++) {
            Matcher codecFmtpMatcher = codecFmtpPattern.matcher(lines[i]);
            if (codecFmtpMatcher.matches()) {
                Logging.d(tag, "Found " + codec + " " + lines[i]);
                if (isVideoCodec) {
                    if(showMinBitrate) {
                        lines[i] += ";" + "x-google-min-bitrate" + "=" + 200;
                    }
                    lines[i] += ";" + "x-google-start-bitrate" + "=" + minBitrateBps;
                    lines[i] += ";" + "x-google-max-bitrate" + "=" + bitrateKbps;
                } else {
                    // Audio takes bits per second, so 48 kbps becomes maxaveragebitrate=48000.
                    lines[i] += ";" + "maxaveragebitrate" + "=" + bitrateKbps * 1000;
                }
                Logging.d(tag, "Update remote SDP line: " + lines[i]);
                sdpFormatUpdated = true;
                break;
            }
        }

        // Every line, the last included, is written back followed by CRLF, so the output always
        // ends with a line break.
        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; ++i) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exist for a codec.
            if (!sdpFormatUpdated && i == rtpmapLineIndex) {
                String bitrateSet;
                if (isVideoCodec) {
                    if(showMinBitrate) {
                        bitrateSet=
                                "a=fmtp:" + codecRtpMap + " " + "x-google-min-bitrate"+ "=" + 200 + ";"
                                        + "x-google-start-bitrate" + "=" + minBitrateBps +
                                        ";" + "x-google-max-bitrate" + "=" + bitrateKbps;
                    }else {
                        bitrateSet=
                                "a=fmtp:" + codecRtpMap + " "
                                        + "x-google-start-bitrate" + "=" + minBitrateBps +
                                        ";" + "x-google-max-bitrate" + "=" + bitrateKbps;
                    }

                } else {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " " + "maxaveragebitrate" + "=" + bitrateKbps * 1000;
                }
                Logging.d(tag, "Add remote SDP line: " + bitrateSet);
                newSdpDescription.append(bitrateSet).append("\r\n");
            }
        }
        return newSdpDescription.toString();
    }
}
