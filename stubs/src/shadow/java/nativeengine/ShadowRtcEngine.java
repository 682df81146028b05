/*
 * Stands in for the native client behind engine.RtcEngine (part of the SDK's JNI library, which
 * can't be had here). It answers as the engine does for one client alone, calling back on the
 * caller's thread through the RtcEngineEventListener the client handed it: join gives CONNECTING
 * then CONNECTED, leave DISCONNECTED (error 0, so the client reports LEAVE), publish the published
 * tracks (then the callback's onPublished), unpublish takes them off, and the all-audio mix
 * listener gets the played audio (EngineAudioMix). Every other call is only kept
 * (EngineClients.Client.lastCall): no media, no remote users, no other answers.
 */
package nativeengine;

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
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingConfig;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingTrack;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.internal.RtcEngineEventListener;
import com.qiniu.droid.rtc.renderer.audio.RTCAllAudioDataMixManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RtcEngine.class, isInAndroidSdk = false)
public class ShadowRtcEngine {
    @Implementation
    protected static QNClientEventListener nativeGetClientEventListener(long nativeClient) {
        EngineClients.Client c = EngineClients.get(nativeClient);
        return c == null ? null : c.clientEventListener;
    }

    @Implementation
    protected static void nativeSetEventListener(long nativeClient, RtcEngineEventListener listener) {
        EngineClients.Client c = EngineClients.get(nativeClient);
        if (c != null) {
            c.eventListener = listener;
        }
    }

    @Implementation
    protected static void nativeJoin(long nativeClient, String roomToken, String userData) {
        EngineClients.Client c = EngineClients.get(nativeClient);
        if (c == null || c.state != QNConnectionState.DISCONNECTED) {
            return;
        }
        c.record("join", roomToken, userData);
        setState(c, QNConnectionState.CONNECTING);
        setState(c, QNConnectionState.CONNECTED);
    }

    @Implementation
    protected static void nativeLeave(long nativeClient) {
        EngineClients.Client c = EngineClients.get(nativeClient);
        if (c == null || c.state == QNConnectionState.DISCONNECTED) {
            return;
        }
        c.publishedTracks.clear();
        setState(c, QNConnectionState.DISCONNECTED);
    }

    private static void setState(EngineClients.Client c, QNConnectionState state) {
        c.state = state;
        RtcEngineEventListener l = c.eventListener;
        if (l != null) {
            l.onConnectionStateChanged(state, 0, null);
        }
    }

    @Implementation
    protected static QNConnectionState nativeGetConnectionState(long nativeClient) {
        EngineClients.Client c = EngineClients.get(nativeClient);
        return c == null ? null : c.state;
    }

    @Implementation
    protected static void nativePublish(long nativeClient, List<QNLocalTrack> tracks, QNPublishResultCallback callback) {
        EngineClients.Client c = EngineClients.get(nativeClient);
        if (c == null) {
            return;
        }
        List<QNTrack> published = new ArrayList<>();
        for (QNLocalTrack track : tracks) {
            if (!c.publishedTracks.contains(track)) {
                c.publishedTracks.add(track);
                published.add(track);
            }
        }
        RtcEngineEventListener l = c.eventListener;
        if (l != null) {
            l.onLocalPublished(published);
        }
        if (callback != null) {
            callback.onPublished();
        }
    }

    @Implementation
    protected static void nativeUnpublish(long nativeClient, List<QNLocalTrack> tracks) {
        EngineClients.Client c = EngineClients.get(nativeClient);
        if (c != null) {
            c.publishedTracks.removeAll(tracks);
        }
    }

    @Implementation
    protected static List<QNTrack> nativeGetPublishedTracks(long nativeClient) {
        EngineClients.Client c = EngineClients.get(nativeClient);
        return c == null ? null : new ArrayList<>(c.publishedTracks);
    }

    @Implementation
    protected static void nativeDestroy(long nativeClient) {
        EngineClients.remove(nativeClient);
    }

    @Implementation
    protected static void nativeSetAllAudioMixedFrameListener(long nativeClient, RTCAllAudioDataMixManager mixManager,
                                                              QNAudioFrameListener listener) {
        EngineAudioMix.setListener(nativeClient, mixManager, listener);
    }

    // The calls below are kept, not answered.

    private static void record(long nativeClient, String call, Object... args) {
        EngineClients.Client c = EngineClients.get(nativeClient);
        if (c != null) {
            c.record(call, args);
        }
    }

    @Implementation
    protected static void nativeSetAutoSubscribe(long nativeClient, boolean enable) {
        record(nativeClient, "setAutoSubscribe", enable);
    }

    @Implementation
    protected static void nativeSetClientRole(long nativeClient, QNClientRole role, QNClientRoleResultCallback callback) {
        record(nativeClient, "setClientRole", role, callback);
    }

    @Implementation
    protected static void nativeSubscribe(long nativeClient, List<QNRemoteTrack> tracks) {
        record(nativeClient, "subscribe", tracks);
    }

    @Implementation
    protected static void nativeUnsubscribe(long nativeClient, List<QNRemoteTrack> tracks) {
        record(nativeClient, "unsubscribe", tracks);
    }

    @Implementation
    protected static void nativeSendMessage(long nativeClient, List<String> userIds, String messageId, String message) {
        record(nativeClient, "sendMessage", userIds, messageId, message);
    }

    @Implementation
    protected static void nativeSetLiveStreamingListener(long nativeClient, QNLiveStreamingListener listener) {
        record(nativeClient, "setLiveStreamingListener", listener);
    }

    @Implementation
    protected static void nativeStartDirectLiveStreaming(long nativeClient, QNDirectLiveStreamingConfig config) {
        record(nativeClient, "startDirectLiveStreaming", config);
    }

    @Implementation
    protected static void nativeStopDirectLiveStreaming(long nativeClient, QNDirectLiveStreamingConfig config) {
        record(nativeClient, "stopDirectLiveStreaming", config);
    }

    @Implementation
    protected static void nativeStartTranscodingLiveStreaming(long nativeClient, QNTranscodingLiveStreamingConfig config) {
        record(nativeClient, "startTranscodingLiveStreaming", config);
    }

    @Implementation
    protected static void nativeStopTranscodingLiveStreaming(long nativeClient, QNTranscodingLiveStreamingConfig config) {
        record(nativeClient, "stopTranscodingLiveStreaming", config);
    }

    @Implementation
    protected static void nativeSetTranscodingLiveStreamingTracks(long nativeClient, String streamID,
                                                                  List<QNTranscodingLiveStreamingTrack> tracks) {
        record(nativeClient, "setTranscodingLiveStreamingTracks", streamID, tracks);
    }

    @Implementation
    protected static void nativeRemoveTranscodingLiveStreamingTracks(long nativeClient, String streamID,
                                                                     List<QNTranscodingLiveStreamingTrack> tracks) {
        record(nativeClient, "removeTranscodingLiveStreamingTracks", streamID, tracks);
    }

    @Implementation
    protected static void nativeSetRemoteTracksMixedAudioListener(long nativeClient, QNAudioFrameListener listener) {
        record(nativeClient, "setRemoteTracksMixedAudioListener", listener);
    }

    @Implementation
    protected static void nativeStartMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration,
                                                QNMediaRelayResultCallback callback) {
        record(nativeClient, "startMediaRelay", configuration, callback);
    }

    @Implementation
    protected static void nativeUpdateMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration,
                                                 QNMediaRelayResultCallback callback) {
        record(nativeClient, "updateMediaRelay", configuration, callback);
    }

    @Implementation
    protected static void nativeStopMediaRelay(long nativeClient, QNMediaRelayResultCallback callback) {
        record(nativeClient, "stopMediaRelay", callback);
    }
}
