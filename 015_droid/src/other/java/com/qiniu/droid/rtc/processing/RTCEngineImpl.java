/*
 * Runs a real-time audio and video session on Android. The constructor wires one shared EGL
 * context, the audio device manager, a WebRTC peer connection factory, a signaling client, the
 * room object and a track source factory, and most public calls hand their work to one of these.
 * Joining, publishing and subscribing go through the room object, which supplies a publish
 * transport and a subscribe transport; each is created on first use and dropped when the room
 * closes. Room, signaling, audio-route and track-source events come back through four inner
 * listener classes. These update the cached room state and post the app's callbacks to the main
 * thread. Merge, forward and kick-out requests go straight over signaling with acknowledgement
 * callbacks, and destroy tears everything down in a fixed order.
 */
package com.qiniu.droid.rtc.processing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioMixingManager;
import com.qiniu.droid.rtc.QNAudioSourceCallback;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCaptureVideoCallback;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCEngineEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRTCUser;
import com.qiniu.droid.rtc.QNRemoteAudioCallback;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackInfoBuilder;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.util.PeerConnectionFactoryUtils;
import com.qiniu.droid.rtc.util.RtcConfigHelper;
import com.qiniu.droid.rtc.util.AndroidUtils;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.model.QNForwardJob;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;
import com.qiniu.droid.rtc.capture.BufferVideoSource;
import com.qiniu.droid.rtc.capture.CameraCapturer;
import com.qiniu.droid.rtc.capture.TrackSource;
import com.qiniu.droid.rtc.report.StatsReporter;
import com.qiniu.droid.rtc.room.LocalTrack;
import com.qiniu.droid.rtc.room.RemoteTrack;
import com.qiniu.droid.rtc.room.RemoteUser;
import com.qiniu.droid.rtc.room.RoomEventListener;
import com.qiniu.droid.rtc.room.RtcRoom;
import com.qiniu.droid.rtc.room.RtcTrackInfo;
import com.qiniu.droid.rtc.room.TrackInfoBuilderImpl;
import com.qiniu.droid.rtc.signal.AckCallback;
import com.qiniu.droid.rtc.signal.MessageType;
import com.qiniu.droid.rtc.signal.SignalClient2;
import com.qiniu.droid.rtc.signal.SignalEventListener;
import com.qiniu.droid.rtc.peer.PubTransport;
import com.qiniu.droid.rtc.peer.SubTransport;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceListener;
import com.qiniu.droid.rtc.renderer.audio.AudioProcessor;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioManager;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMixingManager;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;

public class RTCEngineImpl extends QNRTCEngine {
    /**
     * One EGL context is shared by the peer connection factory, the track source factory, the
     * camera capturer and every preview or render view this class initializes. destroy releases it
     * only after all of those views have been released.
     */
    private final EglBase eglBase;
    /**
     * The beauty processor is installed on the camera capturer in the constructor. It also carries
     * the capture-video callback, so setBeauty and setCaptureVideoCallBack both act on camera
     * frames as they pass through it.
     */
    private final BeautyVideoProcessor videoPipeline;

    private Context appContext;
    private QNRTCEngineEventListener eventListener;
    /**
     * The single local preview view. Setting a different one releases the old view first, and
     * destroy releases whichever one is current.
     */
    private QNSurfaceView capturePreviewWindow;
    /**
     * These sets hold views initialized by setRenderWindow and setRenderTextureWindow only so that
     * destroy can release them. Because they are sets, a view passed several times is stored and
     * released once.
     */
    private Set<QNSurfaceView> renderWindows = new HashSet<>();
    private Set<QNTextureView> renderTextureWindows = new HashSet<>();
    /**
     * Holds the master tracks that createLocalTrack builds, keyed by local id. removeTrackInfos
     * and room close destroy the tracks found here; tracks the caller builds with its own builder
     * are never stored.
     */
    private Map<String, LocalTrack> publishedTracks = new HashMap<>();
    /**
     * The cached room state, changed only through updateRoomState. Public calls check it, mostly
     * through isRoomConnected, before they touch the room or signaling.
     */
    private QNRoomState roomState = QNRoomState.IDLE;
    private String roomToken;
    private String userData;
    private QNRTCSetting setting;
    /**
     * volatile because setAutoSubscribe writes it on the caller's thread while
     * onRemoteTracksPublished reads it inside a runnable on the main thread.
     */
    private volatile boolean autoSubscribe;
    /**
     * leaveRoom sets this flag and onClosed clears it. As a result, onRoomLeft is posted only when
     * the local side asked to leave, not when the connection closes for another reason.
     */
    private boolean leaving;
    private AudioProcessor audioProcessor;
    private PeerConnectionFactory peerConnectionFactory;
    private SignalClient2 signalingClient;
    /**
     * Both transports stay null until the first publishTracks or subscribeTracks creates them
     * through the getters, and they are reset to null when the room closes. Other calls read the
     * fields directly and log and return when a transport is null.
     */
    private PubTransport publishConnection;
    private SubTransport subscribeConnection;
    private RTCAudioManager audioDeviceManager;
    private RTCAudioMixingManager audioMixingManager;
    private RtcRoom trackManager;
    private TrackSourceFactory trackSourceFactory;
    private CameraCapturer cameraCapturer;

    /**
     * A handler on the main looper. Every listener callback is posted through it, so the app
     * receives events on the UI thread whichever thread the room or signaling raised them on.
     */
    private final Handler mainHandler;

    public RTCEngineImpl(Context context, QNRTCSetting setting, QNRTCEngineEventListener listener) {
        this.eglBase = EglBase.create();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.appContext = context.getApplicationContext();
        this.videoPipeline = new BeautyVideoProcessor(appContext);
        // The pipeline starts with no beauty setting until setBeauty supplies one.
        this.videoPipeline.setBeautySetting(null);
        // A null setting is replaced by defaults, so the field is non-null in every other method.
        this.setting = (setting != null) ? setting : new QNRTCSetting();
        setEventListener(listener);
        this.autoSubscribe = true;
        RtcConfigHelper.getInstance().init(appContext);
        // Devices that RtcConfigHelper flags for software echo cancellation get AEC3 enabled here.
        // This happens before the setting is reported and before the peer connection factory reads
        // it.
        if (RtcConfigHelper.getInstance().isSoftAecDevice()) {
            this.setting.setAEC3Enabled(true);
        }

        StatsReporter.getInstance().init(appContext);
        StatsReporter.getInstance().reportSetting(this.setting.toJsonObjectForSetting());
        // The remote config fetch runs in the background, and construction does not wait for it.
        RtcConfigHelper.getInstance().fetchConfigAsync();
        // Audio has to be started before the factory is built, because the next statement takes
        // the audio device module from audioDeviceManager.
        initAudio(appContext);

        this.peerConnectionFactory = PeerConnectionFactoryUtils.createPeerConnectionFactory(appContext, audioDeviceManager.getAudioDeviceModule(),
                getEglContext(), this.setting);

        SignalEventListener signalingListener = new SignalingListenerImpl();

        DnsManager dnsManager;
        // This checks the parameter, not the defaulted field. When the caller passed null, or a
        // setting without a DNS manager, a new DNS manager is created from the application
        // context.
        if (setting != null) {
            dnsManager = setting.getDnsManager() == null ? AndroidUtils.createDnsManager(appContext) : setting.getDnsManager();
        } else {
            dnsManager = AndroidUtils.createDnsManager(appContext);
        }
        this.signalingClient = new SignalClient2(signalingListener, dnsManager);

        RoomEventListener roomEventListener = new TrackEventListenerImpl();
        // The room receives the same factory and signaling client, so the transports and tracks it
        // creates use the audio module and EGL context chosen above.
        this.trackManager = new RtcRoom(appContext, this.setting, roomEventListener, peerConnectionFactory, signalingClient);
        RtcErrorListener errorListener = new RtcErrorListenerImpl();
        this.trackSourceFactory = new TrackSourceFactory(appContext, getEglContext(), peerConnectionFactory, this.setting, errorListener);
        // The camera source is fetched once and kept. Every camera method below acts on this
        // instance, and its frames run through videoPipeline.
        this.cameraCapturer = (CameraCapturer) trackSourceFactory.getSource(QNSourceType.VIDEO_CAMERA);
        this.cameraCapturer.setVideoProcessor(videoPipeline);
        this.audioProcessor = new AudioProcessor();
    }

    private EglBase.Context getEglContext() {
        return eglBase.getEglBaseContext();
    }

    /**
     * Asks the room for a publish transport on first use and caches it. The result can still be
     * null, which publishTracks checks for.
     */
    private PubTransport getPublishConnection() {
        if (this.publishConnection == null) {
            this.publishConnection = trackManager.createPublishTransport();
        }
        return this.publishConnection;
    }

    /**
     * Asks the room for a subscribe transport on first use and caches it until room close clears
     * the field. subscribeTracks checks for a null result.
     */
    private SubTransport getSubscribeConnection() {
        if (this.subscribeConnection == null) {
            this.subscribeConnection = trackManager.createSubscribeTransport();
        }
        return this.subscribeConnection;
    }

    @Override
    public QNTrackInfoBuilder createTrackInfoBuilder() {
        // Each builder shares this engine's setting, source factory and room, so the tracks it
        // creates belong to the room the transports work with.
        return new TrackInfoBuilderImpl(this, setting, trackSourceFactory, trackManager);
    }

    @Override
    public void destroyTrack(QNTrackInfo trackInfo) {
        // Only local tracks can be destroyed. Any other track info is just logged and ignored.
        if (trackInfo instanceof LocalTrack) {
            trackManager.destroyTrack((LocalTrack) trackInfo);
        } else {
            Logging.w("QNRTCEngine", "destroyTrack(), dummy param");
        }
    }

    @Override
    public void setAutoSubscribe(boolean autoSubscribe) {
        // Read when remote tracks are announced. When true, the engine subscribes to them itself
        // right after the listener has been told about them.
        this.autoSubscribe = autoSubscribe;
    }

    @Override
    public void startCapture() {
        Logging.d("QNRTCEngine", "startCapture()");
        if (null != cameraCapturer) {
            // Capture starts with the preview format taken from the setting.
            cameraCapturer.startCapture(setting.getVideoPreviewFormat());
        }
    }

    @Override
    public void setCapturePreviewWindow(QNSurfaceView view) {
        // A null view, or the view already set, is skipped. Otherwise the old view is released,
        // and the new view is initialized on the shared EGL context with aspect-fill scaling
        // before being handed to the capturer.
        if (view == null) {
            Logging.w("QNRTCEngine", "skip setLocalWindow, dummy param");
            return;
        }

        if (view == capturePreviewWindow) {
            Logging.w("QNRTCEngine", "skip setLocalWindow, duplicated");
            return;
        }

        if (this.capturePreviewWindow != null) {
            // The previous view is released before it is replaced, so its EGL resources do not
            // outlive it.
            capturePreviewWindow.release();
        }

        capturePreviewWindow = view;
        capturePreviewWindow.init(getEglContext(), null);
        capturePreviewWindow.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        cameraCapturer.setPreviewView(capturePreviewWindow);
    }

    @Override
    public void setCaptureVideoCallBack(QNCaptureVideoCallback callback) {
        videoPipeline.setCameraVideoCallback(callback);
    }

    @Override
    public void stopCapture() {
        Logging.d("QNRTCEngine", "stopCapture()");
        cameraCapturer.stopCapture();
    }

    @Override
    public void setRenderWindow(QNTrackInfo trackInfo, QNSurfaceView view) {
        Logging.d("QNRTCEngine", "setRenderWindow()");

        if (trackInfo == null) {
            Logging.w("QNRTCEngine", "skip setRenderWindow, dummy param");
            return;
        }

        // Audio tracks are refused because they have nothing to render.
        if (!QNTrackKind.VIDEO.equals(trackInfo.getTrackKind())) {
            Logging.w("QNRTCEngine", "skip setRenderWindow for audio track");
            return;
        }

        if (trackInfo instanceof RtcTrackInfo) {
            // A null view is still passed down so the track can detach its current window. Only
            // non-null views are initialized and remembered so destroy can release them.
            if (view != null) {
                view.init(getEglContext(), null);
                view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                renderWindows.add(view);
            }

            ((RtcTrackInfo) trackInfo).setRenderWindow(view);
        } else {
            Logging.w("QNRTCEngine", "skip setRenderWindow, invalidate trackInfo, it seems impossible, just add log in case.");
        }
    }

    @Override
    public void setRenderTextureWindow(QNTrackInfo trackInfo, QNTextureView view) {
        Logging.d("QNRTCEngine", "setRenderTextureWindow()");

        if (trackInfo == null) {
            Logging.w("QNRTCEngine", "skip setRenderWindow, dummy param");
            return;
        }

        if (!QNTrackKind.VIDEO.equals(trackInfo.getTrackKind())) {
            Logging.w("QNRTCEngine", "skip setRenderWindow for audio track");
            return;
        }

        if (trackInfo instanceof RtcTrackInfo) {
            // This follows the same rules as setRenderWindow. A null view detaches the track's
            // window, and a non-null view is initialized on the shared EGL context and kept for
            // release in destroy.
            if (view != null) {
                view.init(getEglContext(), null);
                view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                renderTextureWindows.add(view);
            }

            ((RtcTrackInfo) trackInfo).setRenderTextureWindow(view);
        } else {
            Logging.w("QNRTCEngine", "skip setRenderWindow, invalidate trackInfo, it seems impossible, just add log in case.");
        }
    }

    @Override
    public void setRemoteAudioCallback(QNTrackInfo trackInfo, QNRemoteAudioCallback remoteAudioCallback) {
        // A callback is attached only when the track id is non-empty and a callback is given. The
        // id is then looked up among the room's player tracks, and only a track of audio kind
        // receives the callback.
        if (trackInfo == null || TextUtils.isEmpty(trackInfo.getTrackId()) ||
                remoteAudioCallback == null) {
            return;
        }
        RemoteTrack remoteTrack = trackManager.findPlayerTrack(trackInfo.getTrackId());
        if (remoteTrack != null && QNTrackKind.AUDIO.equals(remoteTrack.getTrackKind())) {
            remoteTrack.setRemoteAudioCallback(remoteAudioCallback);
        }
    }

    @Override
    public void setAudioVolumeCallback(QNTrackInfo trackInfo, QNAudioVolumeCallback audioVolumeCallback) {
        if (trackInfo == null || !trackInfo.isAudio()) {
            Logging.e("QNRTCEngine", "trackInfo null or is not audio track when invoke setAudioVolumeCallback");
            return;
        }

        // A local track is looked up again through the room by its local id, and a remote track by
        // its track id. Any other QNTrackInfo type falls through and nothing is set.
        if (trackInfo instanceof LocalTrack) {
            trackManager.getTrackById(((LocalTrack) trackInfo).getLocalId()).setAudioVolumeCallback(audioVolumeCallback);
        } else if (trackInfo instanceof RemoteTrack) {
            RemoteTrack remoteTrack = trackManager.findPlayerTrack(trackInfo.getTrackId());
            if (remoteTrack != null) {
                remoteTrack.setAudioVolumeCallback(audioVolumeCallback);
            }
        }
    }

    @Override
    public void setEventListener(QNRTCEngineEventListener listener) {
        eventListener = listener;
    }

    @Override
    public QNRoomState getRoomState() {
        return this.roomState;
    }

    /**
     * RECONNECTED also counts as connected, so publish, subscribe and signaling requests keep
     * working after a reconnect.
     */
    private boolean isRoomConnected() {
        return this.roomState == QNRoomState.CONNECTED ||
                this.roomState == QNRoomState.RECONNECTED;
    }

    @Override
    public void joinRoom(String roomToken, String userData) {
        Logging.d("QNRTCEngine", "joinRoom()");
        // Joining is allowed only from IDLE. A second join while connecting, connected or
        // reconnecting is logged and ignored, and later state changes arrive through the room
        // event listener.
        if (roomState != QNRoomState.IDLE) {
            Logging.e("QNRTCEngine", "join room when room state is " + roomState.name());
            return;
        }
        this.roomToken = roomToken;
        this.userData = userData;

        trackManager.joinRoom(this.roomToken, this.userData);
    }

    @Override
    public void publish() {
        Logging.d("QNRTCEngine", "publish()");
        // Unlike publishTracks, which only logs, this path reports error 20500 to the app's
        // listener on the main thread.
        if (!isRoomConnected()) {
            notifyError(new RtcError(20500, "Please invoke joinRoom() first ! Can't publish when roomState is not connected"));
            return;
        }

        // Example: if the master audio track is already published and no master video track
        // exists, the list holds one new camera track. If both exist, the list stays empty and
        // nothing is sent.
        List<QNTrackInfo> trackInfoList = new ArrayList<>();
        // audio
        LocalTrack localTrack = trackManager.findLocalTrack(QNTrackKind.AUDIO, true);
        if (localTrack != null) {
            Logging.e("QNRTCEngine", "already publish master audio track");
        } else {
            trackInfoList.add(createLocalTrack(QNSourceType.AUDIO));
        }
        // video
        localTrack = trackManager.findLocalTrack(QNTrackKind.VIDEO, true);
        if (localTrack != null) {
            Logging.e("QNRTCEngine", "already publish master video track");
        } else {
            trackInfoList.add(createLocalTrack(QNSourceType.VIDEO_CAMERA));
        }

        if (!trackInfoList.isEmpty()) {
            publishTracks(trackInfoList);
        }
    }

    /**
     * Builds a master track of the given source through the builder. Local results are registered
     * in publishedTracks so that unpublish events and room close can destroy them later.
     */
    private QNTrackInfo createLocalTrack(QNSourceType sourceType) {
        QNTrackInfo trackInfo = createTrackInfoBuilder().setSourceType(sourceType)
                .setMaster(true)
                .create();
        if (trackInfo instanceof LocalTrack) {
            LocalTrack lt = (LocalTrack) trackInfo;
            publishedTracks.put(lt.getLocalId(), lt);
        }
        return trackInfo;
    }

    @Override
    public void unPublish() {
        Logging.d("QNRTCEngine", "unPublish()");
        // Either track may be null. unPublishTracks skips null entries, so this works when only
        // one of the two is published.
        LocalTrack audioTrack = trackManager.findLocalTrack(QNTrackKind.AUDIO, true);
        LocalTrack videoTrack = trackManager.findLocalTrack(QNTrackKind.VIDEO, true);
        unPublishTracks(Arrays.asList(new QNTrackInfo[]{audioTrack, videoTrack}));
    }

    @Override
    public void publishAudio() {
        Logging.d("QNRTCEngine", "publishAudio()");
        if (!isRoomConnected()) {
            notifyError(new RtcError(20500, "Please invoke joinRoom() first ! Can't publish audio when roomState is not connected"));
            return;
        }
        LocalTrack localTrack = trackManager.findLocalTrack(QNTrackKind.AUDIO, true);
        if (localTrack != null) {
            Logging.e("QNRTCEngine", "already publish master audio track");
            return;
        }

        QNTrackInfo trackInfo = createLocalTrack(QNSourceType.AUDIO);
        publishTracks(Collections.singletonList(trackInfo));
    }

    @Override
    public void muteLocalAudio(boolean mute) {
        Logging.d("QNRTCEngine", "muteLocalAudio() " + mute);
        LocalTrack localTrack = trackManager.findLocalTrack(QNTrackKind.AUDIO, true);
        if (localTrack == null) {
            Logging.w("QNRTCEngine", "mute local audio error, can't find master audio track!!");
            return;
        }

        // The muted flag is set on the track before muteTracks runs. It therefore stays set even
        // when muteTracks returns early because no publish transport exists yet.
        localTrack.setMuted(mute);
        muteTracks(Collections.singletonList((QNTrackInfo) localTrack));
    }

    @Override
    public void unPublishAudio() {
        Logging.d("QNRTCEngine", "unPublishAudio()");
        // The list may contain a single null when no master audio track exists. unPublishTracks
        // skips that entry.
        unPublishTracks(Collections.singletonList((QNTrackInfo) trackManager.findLocalTrack(QNTrackKind.AUDIO, true)));
    }

    @Override
    public void publishVideo() {
        Logging.d("QNRTCEngine", "publishVideo()");
        if (!isRoomConnected()) {
            notifyError(new RtcError(20500, "Please invoke joinRoom() first ! Can't publish video when roomState is not connected"));
            return;
        }

        LocalTrack localTrack = trackManager.findLocalTrack(QNTrackKind.VIDEO, true);
        if (localTrack != null) {
            Logging.e("QNRTCEngine", "already publish master video track");
            return;
        }

        QNTrackInfo trackInfo = createLocalTrack(QNSourceType.VIDEO_CAMERA);
        publishTracks(Collections.singletonList(trackInfo));
    }

    @Override
    public void muteLocalVideo(boolean mute) {
        Logging.d("QNRTCEngine", "muteLocalVideo() " + mute);
        LocalTrack localTrack = trackManager.findLocalTrack(QNTrackKind.VIDEO, true);
        if (localTrack == null) {
            Logging.w("QNRTCEngine", "mute local video error, can't find master video track!!");
            return;
        }

        localTrack.setMuted(mute);
        muteTracks(Collections.singletonList((QNTrackInfo) localTrack));
    }

    @Override
    public void unPublishVideo() {
        Logging.d("QNRTCEngine", "unPublishVideo()");
        unPublishTracks(Collections.singletonList((QNTrackInfo) trackManager.findLocalTrack(QNTrackKind.VIDEO, true)));
    }

    @Override
    public void publishTracks(List<QNTrackInfo> trackInfoList) {
        Logging.d("QNRTCEngine", "publishTracks()");

        if (!isRoomConnected()) {
            Logging.e("QNRTCEngine", "Please invoke joinRoom() first ! Can't publish tracks when roomState is not connected");
            return;
        }

        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logging.w("QNRTCEngine", "publishTracks(), trackInfoList null or empty!");
            return;
        }

        // Only LocalTrack instances are kept, and any other entries are dropped silently. A list
        // made only of remote track infos therefore publishes an empty list.
        List<LocalTrack> localTrackList = new ArrayList<>();
        for (QNTrackInfo ti : trackInfoList) {
            if (ti instanceof LocalTrack) {
                localTrackList.add((LocalTrack) ti);
            }
        }

        // The first publish creates the transport, and later publishes reuse it until the room
        // closes.
        PubTransport publishConnection = getPublishConnection();

        if (null == publishConnection) {
            Logging.e("QNRTCEngine", "publishTracks(), fail to create pub-pc!");
            return;
        }

        publishConnection.publish(localTrackList);

    }

    @Override
    public void unPublishTracks(List<QNTrackInfo> trackInfoList) {
        Logging.d("QNRTCEngine", "unPublishTracks()");

        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logging.w("QNRTCEngine", "unPublishTracks(), trackInfoList null or empty!");
            return;
        }

        List<LocalTrack> ltList = new ArrayList<>();
        for (QNTrackInfo ti : trackInfoList) {
            if (null == ti) {
                continue;
            }
            if (TextUtils.isEmpty(ti.getTrackId())) {
                Logging.w("QNRTCEngine", "unPublishTracks(), skip item, it's trackId null or empty!");
                continue;
            }
            // Each entry is looked up again by track id in the room, so the caller's object does
            // not need to be the same instance. Entries with no id, or with an id the room does
            // not know, are skipped.
            LocalTrack lt = trackManager.findLocalTrackById(ti.getTrackId());
            if (null == lt) {
                Logging.w("QNRTCEngine", "unPublishTracks(), can't find related track, id : " + ti.getTrackId());
                continue;
            }
            ltList.add(lt);
        }

        // This reads the field, not the getter. Without an earlier publish no transport exists, so
        // nothing is unpublished and only an error is logged.
        if (null == publishConnection) {
            Logging.e("QNRTCEngine", "unPublishTracks(), fail to get pub-pc!");
            return;
        }

        publishConnection.unpublish(ltList);
    }

    @Override
    public void muteTracks(List<QNTrackInfo> trackInfoList) {
        Logging.d("QNRTCEngine", "muteTracks()");

        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logging.w("QNRTCEngine", "unPublishTracks, trackInfoList null or empty!");
            return;
        }

        List<LocalTrack> ltList = new ArrayList<>();
        for (QNTrackInfo ti : trackInfoList) {
            LocalTrack lt;
            // Local tracks are used as given. Other infos are looked up by track id among the
            // room's local tracks.
            if (ti instanceof LocalTrack) {
                lt = (LocalTrack) ti;
            } else {
                lt = trackManager.findLocalTrackById(ti.getTrackId());
            }

            if (null != lt) {
                ltList.add(lt);
            } else {
                Logging.w("QNRTCEngine", "muteTracks, can't find track, id : " + ti.getTrackId());
            }
        }

        // As with unpublish, this needs a transport created by an earlier publish. It is not
        // created here.
        if (null == publishConnection) {
            Logging.e("QNRTCEngine", "muteTracks(), fail to get pub-pc!");
            return;
        }
        publishConnection.mute(ltList);
    }

    @Override
    public void subscribeTracks(List<QNTrackInfo> trackInfoList) {
        Logging.d("QNRTCEngine", "subscribeTracks()");
        if (!isRoomConnected()) {
            Logging.e("QNRTCEngine", "Please invoke joinRoom() first ! Can't subscribe when roomState is not connected");
            return;
        }

        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logging.w("QNRTCEngine", "subscribeTracks, trackInfoList null or empty!");
            return;
        }

        List<RemoteTrack> rtList = new ArrayList<>();
        for (QNTrackInfo ti : trackInfoList) {
            RemoteTrack rt = null;
            // Remote tracks are used as given. Other infos are looked up by user id and then by
            // track id within that user's tracks, so an unknown user or track is logged and
            // skipped.
            if (ti instanceof RemoteTrack) {
                rt = (RemoteTrack) ti;
            } else {
                String remoteUserId = ti.getUserId();
                String remoteTrackId = ti.getTrackId();
                RemoteUser ru = trackManager.findRemoteUser(remoteUserId);
                if (null != ru) {
                    rt = ru.getTrack(remoteTrackId);
                }
            }

            if (null != rt) {
                rtList.add(rt);
            } else {
                Logging.w("QNRTCEngine", "subscribeTracks, can't find track, id : " + ti.getTrackId());
            }
        }

        // The first subscribe creates the subscribe transport. Later calls reuse it until the room
        // closes.
        SubTransport subscribeConnection = getSubscribeConnection();
        if (null == subscribeConnection) {
            Logging.e("QNRTCEngine", "subscribeTracks(), fail to create sub-pc!");
            return;
        }

        subscribeConnection.subscribe(rtList);
    }

    @Override
    public void updateSubscribeTracks(List<QNTrackInfo> trackInfoList) {
        Logging.d("QNRTCEngine", "updateSubscribeTracks()");
        if (!isRoomConnected()) {
            Logging.e("QNRTCEngine", "updateSubscribeTracks, Please invoke joinRoom() first !");
            return;
        }

        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logging.w("QNRTCEngine", "updateSubscribeTracks, trackInfoList null or empty!");
            return;
        }

        List<RemoteTrack> rtList = new ArrayList<>();
        for (QNTrackInfo ti : trackInfoList) {
            if (null == ti) {
                continue;
            }

            RemoteTrack rt = null;
            if (ti instanceof RemoteTrack) {
                rt = (RemoteTrack) ti;
            } else {
                String remoteUserId = ti.getUserId();
                String remoteTrackId = ti.getTrackId();
                RemoteUser ru = trackManager.findRemoteUser(remoteUserId);
                if (null != ru) {
                    rt = ru.getTrack(remoteTrackId);
                }
            }

            if (null != rt) {
                rtList.add(rt);
            } else {
                Logging.w("QNRTCEngine", "updateSubscribeTracks, can't find track, id : " + ti.getTrackId());
            }
        }

        // An update needs the transport created by an earlier subscribe, and this method does not
        // create it.
        if (null == subscribeConnection) {
            Logging.e("QNRTCEngine", "updateSubscribeTracks(), fail to get sub-pc!");
            return;
        }

        subscribeConnection.updateSubscribe(rtList);
    }

    @Override
    public void unSubscribeTracks(List<QNTrackInfo> trackInfoList) {
        Logging.d("QNRTCEngine", "unSubscribeTracks()");
        if (!isRoomConnected()) {
            Logging.e("QNRTCEngine", "Please invoke joinRoom() first ! Can't unSubscribe when roomState is not connected");
            return;
        }

        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logging.w("QNRTCEngine", "unSubscribeTracks, trackInfoList null or empty!");
            return;
        }

        List<RemoteTrack> rtList = new ArrayList<>();
        for (QNTrackInfo ti : trackInfoList) {
            RemoteTrack rt = null;
            if (ti instanceof RemoteTrack) {
                rt = (RemoteTrack) ti;
            } else {
                String remoteUserId = ti.getUserId();
                String remoteTrackId = ti.getTrackId();
                RemoteUser ru = trackManager.findRemoteUser(remoteUserId);
                if (null != ru) {
                    rt = ru.getTrack(remoteTrackId);
                }
            }

            if (null != rt) {
                rtList.add(rt);
            } else {
                Logging.w("QNRTCEngine", "unSubscribeTracks, can't find track, id : " + ti.getTrackId());
            }
        }

        // Unsubscribing also reads the field directly. With no earlier subscribe it logs and
        // returns.
        if (null == subscribeConnection) {
            Logging.e("QNRTCEngine", "unSubscribeTracks(), fail to get sub-pc!");
            return;
        }

        subscribeConnection.unsubscribe(rtList);
    }

    @Override
    public void leaveRoom() {
        // The flag is set before the room starts closing, so onClosed can tell that this close was
        // requested locally.
        leaving = true;
        trackManager.leaveRoom(CloseReason.LOCAL);
    }

    @Override
    public List<QNRTCUser> getUserList() {
        return trackManager.getUserList();
    }

    @Override
    public boolean isFirstUser() {
        return trackManager.isFirstUser();
    }

    @Override
    public void switchCamera(QNCameraSwitchResultCallback callback) {
        // Camera controls go straight to the capturer built in the constructor, and return values
        // such as the flash results or the zoom list come back from it unchanged.
        cameraCapturer.switchCamera(callback);
    }

    @Override
    public boolean turnLightOn() {
        return cameraCapturer.turnLightOn();
    }

    @Override
    public boolean turnLightOff() {
        return cameraCapturer.turnLightOff();
    }

    @Override
    public void manualFocus(float x, float y, int viewWidth, int viewHeight) {
        cameraCapturer.manualFocus(x, y, viewWidth, viewHeight);
    }

    @Override
    public void setExposureCompensation(int value) {
        cameraCapturer.setExposureCompensation(value);
    }

    @Override
    public int getMaxExposureCompensation() {
        return cameraCapturer.getMaxExposureCompensation();
    }

    @Override
    public int getMinExposureCompensation() {
        return cameraCapturer.getMinExposureCompensation();
    }

    @Override
    public void setZoom(float zoom) {
        cameraCapturer.setZoom(zoom);
    }

    @Override
    public List<Float> getZooms() {
        return cameraCapturer.getZooms();
    }

    @Override
    public void setMirror(boolean mirror) {
        // This mirrors the captured frames through the capturer, while setPreviewMirror below
        // changes only the local preview view.
        cameraCapturer.setMirror(mirror);
    }

    @Override
    public void setPreviewMirror(boolean mirror) {
        // Nothing happens when no preview view has been set.
        if (capturePreviewWindow != null) {
            capturePreviewWindow.setMirror(mirror);
        }
    }

    @Override
    public void muteRemoteAudio(boolean mute) {
        audioDeviceManager.muteRemoteAudio(mute);
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
        cameraCapturer.setPreviewEnabled(enabled);
    }

    @Override
    public void setBeauty(QNBeautySetting qnBeautySetting) {
        videoPipeline.setBeautySetting(qnBeautySetting);
    }

    @Override
    public void setDefaultAudioRouteToSpeakerphone(boolean enabled) {
        // The choice is stored in the setting as well as applied to the audio manager.
        setting.setDefaultAudioRouteToSpeakerphone(enabled);
        audioDeviceManager.setDefaultAudioRouteToSpeakerphone(enabled);
    }

    @Override
    public void setSpeakerphoneOn(boolean on) {
        audioDeviceManager.setSpeakerphoneOn(on);
    }

    @Override
    public void setAudioSourceCallback(QNAudioSourceCallback callback) {
        audioDeviceManager.setAudioSourceCallback(callback);
    }

    @Override
    public void enableStatistics() {
        // Statistics are switched on only for transports that already exist. A transport created
        // later is not enabled by this call.
        if (null != subscribeConnection) {
            subscribeConnection.enableStatistics();
        }
        if (null != publishConnection) {
            publishConnection.enableStatistics();
        }
    }

    @Override
    public void enableStatistics(int interval) {
        if (null != subscribeConnection) {
            subscribeConnection.enableStatistics(interval);
        }
        if (null != publishConnection) {
            publishConnection.enableStatistics(interval);
        }
        // The same interval also becomes the stats reporter's report interval.
        StatsReporter.getInstance().setReportInterval(interval);
    }

    @Override
    public void disableStatistics() {
        if (null != subscribeConnection) {
            subscribeConnection.disableStatistics();
        }
        if (null != publishConnection) {
            publishConnection.disableStatistics();
        }
    }

    @Override
    public void pushVideoBuffer(String trackId, QNVideoFrame videoFrame) {
        // Frames reach only local tracks whose source is a BufferVideoSource. An unknown id or a
        // camera-backed track drops the frame silently.
        if (trackManager == null || videoFrame == null) {
            return;
        }
        LocalTrack localTrack = trackManager.findLocalTrackById(trackId);
        if (localTrack == null) {
            return;
        }
        TrackSource trackSource = localTrack.getTrackSource();
        if (trackSource instanceof BufferVideoSource) {
            ((BufferVideoSource) trackSource).pushVideoBuffer(videoFrame.buffer, videoFrame.width, videoFrame.height, videoFrame.rotation, videoFrame.timestampNs);
        }
    }

    @Override
    @Deprecated
    public void pushAudioBuffer(byte[] audioData) {
        audioDeviceManager.pushAudioBuffer(audioData);
    }

    @Override
    public void pushAudioBuffer(byte[] audioData, QNAudioFormat audioFormat) {
        // Example: if the given format equals the device format, the bytes are pushed unchanged.
        // Otherwise they are resampled from the given format to the device format, and a null
        // result is dropped. After destroy, audioProcessor is null, so frames in a mismatched
        // format are dropped.
        if (audioDeviceManager.getAudioFormat().equals(audioFormat)) {
            audioDeviceManager.pushAudioBuffer(audioData);
        } else if (audioProcessor != null) {
            byte[] data = audioProcessor.resample(audioData, audioFormat, audioDeviceManager.getAudioFormat());
            if (data != null) {
                audioDeviceManager.pushAudioBuffer(data);
            }
        }
    }

    @Override
    public void createMergeJob(QNMergeJob option) {
        if (option == null) {
            Logging.w("QNRTCEngine", "skip createMergeJob, dummy parameters");
            return;
        }

        // The request carries an acknowledgement callback. CreateMergeJobResponse reports the
        // timing and passes the new stream id to the listener.
        if (isRoomConnected()) {
            signalingClient.sendRequest(MessageType.CREATE_MERGE_JOB, option.toJsonObject(),
                    new CreateMergeJobResponse());
        } else {
            Logging.w("QNRTCEngine", "skip createMergeJob, connection hasn't established");
        }
    }

    @Override
    public void setMergeStreamLayouts(List<QNMergeTrackOption> optionList, String streamId) {
        if (optionList == null || optionList.isEmpty()) {
            Logging.w("QNRTCEngine", "skip setMergeStreamLayouts, dummy parameters");
            return;
        }

        if (isRoomConnected()) {
            JSONObject json = new JSONObject();
            // A null or empty stream id leaves "id" out of the request entirely.
            if (!TextUtils.isEmpty(streamId)) {
                JsonUtils.put(json, "id", streamId);
            }
            JSONArray jArray = new JSONArray();
            JSONArray jArray2 = new JSONArray();
            // toJsonObject is called twice so the request entry and the report entry are separate
            // objects. Only the report copy gains "track_id" and loses "trackid", while the
            // request entry keeps the option's JSON unchanged.
            for (QNMergeTrackOption option : optionList) {
                jArray.put(option.toJsonObject());
                JSONObject rtcOption = option.toJsonObject();
                JsonUtils.put(rtcOption, "track_id", option.getTrackId());
                rtcOption.remove("trackid");
                jArray2.put(rtcOption);
            }
            JsonUtils.put(json, "add", jArray);
            signalingClient.sendRequest(MessageType.UPDATE_MERGE_TRACKS, json,
                    new SetMergeLayoutsResponse());
            // The report is sent right away without waiting for the acknowledgement.
            // SetMergeLayoutsResponse surfaces the server result only when it fails.
            StatsReporter.getInstance().reportMergeTracksUpdated(streamId, jArray2, null);
        } else {
            Logging.w("QNRTCEngine", "skip setMergeStreamLayouts, connection hasn't established");
        }
    }

    @Override
    public void removeMergeStreamLayouts(List<QNMergeTrackOption> optionList, String streamId) {
        if (optionList == null || optionList.isEmpty()) {
            Logging.w("QNRTCEngine", "skip removeMergeStreamLayouts, dummy parameters");
            return;
        }

        if (isRoomConnected()) {
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(streamId)) {
                JsonUtils.put(json, "id", streamId);
            }
            JSONArray jArray = new JSONArray();
            JSONArray jArray2 = new JSONArray();
            // This builds the same two arrays as setMergeStreamLayouts. Here the list goes under
            // "remove" and is reported as the removed list rather than the added one.
            for (QNMergeTrackOption option : optionList) {
                jArray.put(option.toJsonObject());
                JSONObject rtcOption = option.toJsonObject();
                JsonUtils.put(rtcOption, "track_id", option.getTrackId());
                rtcOption.remove("trackid");
                jArray2.put(rtcOption);
            }
            JsonUtils.put(json, "remove", jArray);
            signalingClient.sendRequest(MessageType.UPDATE_MERGE_TRACKS, json,
                    new SetMergeLayoutsResponse());
            StatsReporter.getInstance().reportMergeTracksUpdated(streamId, null, jArray2);
        } else {
            Logging.w("QNRTCEngine", "skip removeMergeStreamLayouts, connection hasn't established");
        }
    }

    @Override
    public void stopMergeStream(String streamId) {
        Logging.d("QNRTCEngine", "stopMergeStream");

        if (isRoomConnected()) {
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(streamId)) {
                JsonUtils.put(json, "id", streamId);
            }
            // This is sent without an acknowledgement callback, so a server-side failure is not
            // reported to the listener. The stop is reported to statistics immediately.
            signalingClient.send(MessageType.STOP_MERGE_STREAM, json);
            StatsReporter.getInstance().reportMergeStreamStopped(streamId);
        } else {
            Logging.w("QNRTCEngine", "skip stopMergeStream, connection hasn't established");
        }
    }

    @Override
    public void createForwardJob(QNForwardJob option) {
        if (option == null) {
            Logging.w("QNRTCEngine", "skip createForwardJob, dummy parameters");
            return;
        }

        QNTrackInfo audioTrack = option.getAudioTrack();
        QNTrackInfo videoTrack = option.getVideoTrack();
        // A forward job needs at least one of the audio and video tracks.
        if (audioTrack == null && videoTrack == null) {
            Logging.w("QNRTCEngine", "skip createForwardJob, QNForwardJob must contain one track at least");
            return;
        }

        if (isRoomConnected()) {
            signalingClient.sendRequest(MessageType.CREATE_FORWARD_JOB, option.toJsonObject(),
                    new CreateForwardJobResponse());
        } else {
            Logging.w("QNRTCEngine", "skip createForwardJob, connection hasn't established");
        }
    }

    @Override
    public void stopForwardJob(String streamId) {
        Logging.d("QNRTCEngine", "stopForwardJob");
        if (isRoomConnected()) {
            JSONObject json = new JSONObject();
            if (!TextUtils.isEmpty(streamId)) {
                JsonUtils.put(json, "id", streamId);
            }
            signalingClient.send(MessageType.STOP_FORWARD_JOB, json);
            StatsReporter.getInstance().reportForwardJobStopped(streamId);
        } else {
            Logging.w("QNRTCEngine", "skip stopForwardJob, connection hasn't established");
        }
    }

    /**
     * 踢除房间成员
     *
     * @param userId 要请出房间的用户id
     */
    @Override
    public void kickOutUser(String userId) {
        if (isRoomConnected()) {
            JSONObject json = new JSONObject();
            // A kick-out is a CONTROL request carrying the command value and the target user id
            // under "playerid".
            JsonUtils.put(json, "command", MessageType.CONTROL_KICK_OUT_USER.getValue());
            JsonUtils.put(json, "playerid", userId);
            this.signalingClient.sendRequest(MessageType.CONTROL, json, new KickOutUserResponse(userId));
        } else {
            Logging.w("QNRTCEngine", "skip kickOutUser, connection hasn't established");
        }
    }

    @Override
    public void destroy() {
        Logging.i("QNRTCEngine", "destroy()");

        // Audio is released first, before the room is left and the other components are torn down.
        releaseAudio();
        if (roomState != QNRoomState.IDLE) {
            // leaveRoom sets the leaving flag, but the listener is cleared further down, so
            // onRoomLeft may not reach the app after destroy.
            leaveRoom();
        }

        if (trackManager != null) {
            trackManager.destroy();
        }

        if (trackSourceFactory != null) {
            trackSourceFactory.release();
        }

        if (signalingClient != null) {
            signalingClient.release();
        }

        // All views are released before eglBase.release below, because each one was initialized
        // with that context.
        if (capturePreviewWindow != null) {
            capturePreviewWindow.release();
            capturePreviewWindow = null;
        }
        for (QNSurfaceView renderWindow : renderWindows) {
            renderWindow.release();
        }
        renderWindows.clear();
        for (QNTextureView textureWindow : renderTextureWindows) {
            textureWindow.release();
        }
        renderTextureWindows.clear();
        publishedTracks.clear();
        if (videoPipeline != null) {
            videoPipeline.dispose();
        }
        eglBase.release();
        // Every posted runnable checks eventListener when it runs. Clearing it therefore turns
        // callbacks already queued, or posted later, into no-ops.
        eventListener = null;

        if (audioMixingManager != null) {
            audioMixingManager.stopAudioMixing();
        }

        if (audioProcessor != null) {
            audioProcessor.release();
            audioProcessor = null;
        }

        PeerConnectionFactoryUtils.shutdownTracing();

        StatsReporter.getInstance().release();
    }

    @Override
    public QNAudioMixingManager getAudioMusicMixingManager() {
        // The mixing manager is created on the first call with the audio manager's current format
        // and then reused. destroy and room close stop its mixing.
        if (audioMixingManager == null) {
            audioMixingManager = new RTCAudioMixingManager(audioDeviceManager.getAudioFormat(), audioDeviceManager);
        }
        return audioMixingManager;
    }

    @Override
    public void startAudioProcessingDump(String audioDumpPath) {
        try {
            // The file is created if missing and truncated. detachFd hands the descriptor to the
            // factory, so this code no longer closes it, and -1 sets no size limit on the dump. An
            // IOException is only logged.
            ParcelFileDescriptor aecDumpFileDescriptor = ParcelFileDescriptor.open(
                    new File(audioDumpPath), ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);
            peerConnectionFactory.startAecDump(aecDumpFileDescriptor.detachFd(), -1);

        } catch (IOException e) {
            Logging.e("QNRTCEngine", "Can not open aecdump file", e);
        }
    }

    @Override
    public void stopAudioProcessingDump() {
        peerConnectionFactory.stopAecDump();
    }

    @Override
    public void sendMessage(List<String> userIds, String customMessageId, String customMessageContent) {
        if (!isRoomConnected()) {
            Logging.e("QNRTCEngine", "Can't sendMessage when roomState is not connected.");
            return;
        }

        if (TextUtils.isEmpty(customMessageContent)) {
            Logging.e("QNRTCEngine", "Can't send dummy message");
            return;
        }

        // Messages are sent with type "normal", and the user id list is passed through as given.
        trackManager.sendMessage(userIds, "normal", customMessageId, customMessageContent);
    }

    private void updateRoomState(final QNRoomState newState) {
        // An update to the current state is ignored, so the listener sees each change once. The
        // field is set before the post, so isRoomConnected reflects the new state at once while
        // the callback runs later on the main thread.
        if (roomState == newState) {
            return;
        }
        Logging.d("QNRTCEngine", "updateRoomState() " + newState.name());
        roomState = newState;
        mainHandler.post(() -> {
            if (eventListener != null) {
                eventListener.onRoomStateChanged(newState);
            }
        });
        // The state's enum ordinal is what gets reported.
        StatsReporter.getInstance().reportRoomState(newState.ordinal());
    }

    private void initAudio(Context appContext) {
        AudioDeviceListener audioDeviceListener = new AudioRouteListenerImpl();
        // Creates the audio manager from the setting, attaches the route listener and starts it.
        // The constructor calls this before building the peer connection factory.
        audioDeviceManager = RTCAudioManager.create(appContext.getApplicationContext(), setting);
        audioDeviceManager.setAudioDeviceListener(audioDeviceListener);
        audioDeviceManager.start();
    }

    private void releaseAudio() {
        if (audioDeviceManager != null) {
            // The listener is detached before release, so route changes raised during release no
            // longer reach this engine.
            audioDeviceManager.setAudioDeviceListener((AudioDeviceListener) null);
            audioDeviceManager.release();
        }
    }

    private void notifyError(final RtcError rtcError) {
        // The error is logged and reported to statistics even when no listener is set. The
        // listener is checked again inside the runnable because destroy can clear it in the
        // meantime.
        if (rtcError == null) {
            return;
        }
        Logging.e("QNRTCEngine", "notifyError() " + rtcError.toString());
        StatsReporter.getInstance().reportError(rtcError.getCode(), rtcError.getDescription());
        if (null == eventListener) {
            return;
        }

        mainHandler.post(() -> {
            if (eventListener != null) {
                eventListener.onError(rtcError.getCode(), rtcError.getDescription());
            }
        });
    }

    /**
     * Handles the acknowledgement for CREATE_MERGE_JOB. The start time is taken when the callback
     * is built, just before the request is sent, so the reported span covers the round trip.
     */
    private class CreateMergeJobResponse implements AckCallback {
        private long startTime;

        CreateMergeJobResponse() {
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void onResponse(@NonNull MessageType method, @NonNull RtcError rtcError, @NonNull JSONObject payload) {
            StatsReporter.getInstance().reportCreateMergeJob(startTime, System.currentTimeMillis(), "", rtcError);
            // A non-zero code is treated as failure and forwarded as an error. On success,
            // optString gives an empty string if the payload has no "id".
            if (rtcError.getCode() != 0) {
                Logging.w("QNRTCEngine", "CreateMergeJob fail: " + rtcError.toString());
                notifyError(rtcError);
                return;
            }
            final String streamID = payload.optString("id");
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onCreateMergeJobSuccess(streamID);
                }
            });
        }
    }

    /**
     * Only a failed layout update reaches the app, as an error. Success is silent.
     */
    private class SetMergeLayoutsResponse implements AckCallback {
        @Override
        public void onResponse(@NonNull MessageType method, @NonNull RtcError rtcError, @NonNull JSONObject payload) {
            if (rtcError.getCode() != 0) {
                Logging.w("QNRTCEngine", "SetMergeStreamLayouts fail: " + rtcError.toString());
                notifyError(rtcError);
            }
        }
    }

    /**
     * Handles the forward-job acknowledgement the same way as the merge-job one: it reports the
     * timing, forwards a failure as an error and passes the payload's "id" to the listener on
     * success.
     */
    private class CreateForwardJobResponse implements AckCallback {
        private long startTime;

        CreateForwardJobResponse() {
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public void onResponse(@NonNull MessageType method, @NonNull RtcError rtcError, JSONObject payload) {
            StatsReporter.getInstance().reportCreateForwardJob(startTime, System.currentTimeMillis(), "", rtcError);
            if (rtcError.getCode() != 0) {
                Logging.w("QNRTCEngine", "CreateForwardJob fail: " + rtcError.toString());
                notifyError(rtcError);
                return;
            }
            final String jobId = payload.optString("id");
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onCreateForwardJobSuccess(jobId);
                }
            });
        }
    }

    private class KickOutUserResponse implements AckCallback {
        private long startTime;
        /**
         * The target user id is kept so that the statistics report names who was kicked.
         */
        private String userId;

        KickOutUserResponse(String userIdParam) {
            this.startTime = System.currentTimeMillis();
            this.userId = userIdParam;
        }

        @Override
        public void onResponse(@NonNull MessageType method, @NonNull RtcError rtcError, @NonNull JSONObject payload) {
            StatsReporter.getInstance().reportKickOutUser(userId, startTime, rtcError);
            if (rtcError.getCode() != 0) {
                Logging.w("QNRTCEngine", "KickOutUser fail: " + rtcError.toString());
                notifyError(rtcError);
                return;
            }
            String command = payload.optString("command");
            // A successful acknowledgement with no command is logged with its payload, and one for
            // a different command is ignored.
            if (command.isEmpty()) {
                Logging.e("QNRTCEngine", "Error message: " + payload);
                return;
            }
            if (!command.equals(MessageType.CONTROL_KICK_OUT_USER.getValue())) {
                return;
            }
            String playerId = payload.optString("playerid");
            Logging.i("QNRTCEngine", "kick out user: " + playerId + ", done");
        }
    }

    private class AudioRouteListenerImpl implements AudioDeviceListener {
        @Override
        public void onAudioRouteChanged(QNAudioDevice route) {
            // The new route is posted to the app on the main thread and reported to statistics on
            // the calling thread.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onAudioRouteChanged(route);
                }
            });
            StatsReporter.getInstance().reportAudioRouteChanged(true, route.value());
        }
    }

    /**
     * Receives room events. It updates the room state, tells existing transports about connection
     * changes, destroys engine-created tracks when they go away and posts the app's callbacks to
     * the main thread.
     */
    private class TrackEventListenerImpl implements RoomEventListener {
        @Override
        public void onError(@NonNull RtcError rtcError) {
            // For codes 20103 and 20111 the state is reset to IDLE before the error is forwarded.
            // joinRoom is then accepted again, and isRoomConnected is already false when the
            // listener runs.
            if (rtcError.getCode() == 20103) {
                updateRoomState(QNRoomState.IDLE);
            } else if (rtcError.getCode() == 20111) {
                updateRoomState(QNRoomState.IDLE);
            }
            notifyError(rtcError);
        }

        @Override
        public void onRoomConnecting() {
            updateRoomState(QNRoomState.CONNECTING);
        }

        @Override
        public void onRoomConnected() {
            // A connection that follows RECONNECTING becomes RECONNECTED. Every other connection
            // becomes CONNECTED.
            if (roomState == QNRoomState.RECONNECTING) {
                updateRoomState(QNRoomState.RECONNECTED);
            } else {
                updateRoomState(QNRoomState.CONNECTED);
            }
            // Only transports that already exist are told the room is connected. Ones created
            // later are not notified here.
            if (publishConnection != null) {
                publishConnection.onConnected();
            }
            if (subscribeConnection != null) {
                subscribeConnection.onConnected();
            }
        }

        @Override
        public void setStateListener(CloseReason reason) {
            Logging.d("QNRTCEngine", "onRoomClosed : " + reason.name());

            // The transports are dropped so the next publish or subscribe builds fresh ones
            // through the getters. The tracks created by createLocalTrack are destroyed, and any
            // music mixing is stopped.
            publishConnection = null;
            subscribeConnection = null;
            for (LocalTrack localTrack : publishedTracks.values()) {
                trackManager.destroyTrack(localTrack);
            }
            if (audioMixingManager != null) {
                audioMixingManager.stopAudioMixing();
            }
        }

        @Override
        public void addLocalTrack(@NonNull RemoteUser remoteUser) {
            // Posts onRemoteUserJoined with the remote user's id and user data.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserJoined(remoteUser.getUserId(), remoteUser.getUserData());
                }
            });
        }

        @Override
        public void removeLocalTrack(@NonNull RemoteUser remoteUser) {
            // Posts onRemoteUserLeft with the remote user's id.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserLeft(remoteUser.getUserId());
                }
            });
        }

        @Override
        public void onTracksPublished(@NonNull List<QNTrackInfo> trackInfoList) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onLocalPublished(trackInfoList);
                }
            });
        }

        @Override
        public void onTracksUnpublished(@NonNull List<QNTrackInfo> trackInfoList) {
            Logging.d("QNRTCEngine", "onLocalPublishedFailed()");

            // Both this callback and onTracksSubscribed below pass their list to removeTrackInfos,
            // which destroys the engine-created tracks in it.
            removeTrackInfos(trackInfoList);
        }

        @Override
        public void onTracksSubscribed(@NonNull List<QNTrackInfo> trackInfoList) {
            Logging.d("QNRTCEngine", "onLocalUnPublished()");

            removeTrackInfos(trackInfoList);
        }

        /**
         * Entries that are not local tracks, or not in publishedTracks (for example tracks the
         * caller built), are left alone. A destroyed track is removed from the map so room close
         * does not destroy it a second time.
         */
        private void removeTrackInfos(@NonNull List<QNTrackInfo> trackInfoList) {
            for (QNTrackInfo ti : trackInfoList) {
                if (!(ti instanceof LocalTrack)) {
                    continue;
                }
                LocalTrack lt = (LocalTrack) ti;
                String localId = lt.getLocalId();
                if (!publishedTracks.containsKey(localId)) {
                    continue;
                }
                trackManager.destroyTrack(lt);
                publishedTracks.remove(localId);
            }
        }

        @Override
        public void onTracksUnsubscribed(@NonNull List<QNTrackInfo> trackInfoList) {
            // This callback only logs and posts nothing.
            Logging.d("QNRTCEngine", "onMuteLocalTracks()");
        }

        @Override
        public void onRemoteTracksPublished(@NonNull String userId, @NonNull List<QNTrackInfo> trackInfoList) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemotePublished(userId, trackInfoList);
                }
                // Auto-subscribe runs on the main thread after the listener has seen the tracks.
                // subscribeTracks then resolves them and creates the subscribe transport if
                // needed.
                if (autoSubscribe) {
                    subscribeTracks(trackInfoList);
                }
            });
        }

        @Override
        public void onRemoteTracksUnpublished(@NonNull String userId, @NonNull List<QNTrackInfo> trackInfoList) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUnpublished(userId, trackInfoList);
                }
            });
        }

        @Override
        public void onRemoteTracksAdded(@NonNull String userId, @NonNull List<QNTrackInfo> trackInfoList) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    // The tracks reported here reach the app as onRemoteUserMuted.
                    eventListener.onRemoteUserMuted(userId, trackInfoList);
                }
            });
        }

        @Override
        public void onRemoteTracksRemoved(@NonNull String userId, @NonNull List<QNTrackInfo> trackInfoList) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    // The tracks reported here reach the app as onSubscribed.
                    eventListener.onSubscribed(userId, trackInfoList);
                }
            });
        }

        @Override
        public void onRemoteTracksUpdated(String userId, List<QNTrackInfo> trackInfoList) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onSubscribedProfileChanged(userId, trackInfoList);
                }
            });
        }

        @Override
        public void onTrackReceived(String userId, MediaStreamTrack mediaStreamTrack) {
            // Only logs the media track id.
            Logging.d("QNRTCEngine", "remote media track added " + mediaStreamTrack.id());
        }

        @Override
        public void onStatisticsReport(QNStatisticsReport statisticsReport) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onStatisticsUpdated(statisticsReport);
                }
            });
        }

        @Override
        public void onStatisticsReports(List<QNStatisticsReport> statisticsReports) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteStatisticsUpdated(statisticsReports);
                }
            });
        }

        @Override
        public void onRemoteUserKicked(String userId) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onKickedOut(userId);
                }
            });
        }

        @Override
        public void onMessageReceived(List<QNCustomMessage> messages) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    // Each message is delivered in its own call, in list order.
                    for (QNCustomMessage message : messages) {
                        eventListener.onMessageReceived(message);
                    }
                }
            });
        }

        @Override
        public void onUserLeft(String userId) {
            // Only logs; nothing is posted to the listener.
            Logging.d("QNRTCEngine", "transport ready, id " + userId);
        }
    }

    private class SignalingListenerImpl implements SignalEventListener {
        @Override
        public void onReconnected() {
            // The reconnect is handed to the room. The RECONNECTED state arrives later through
            // onRoomConnected.
            trackManager.onSignalReconnected();
        }

        @Override
        public void onReconnecting() {
            // RECONNECTING is what lets onRoomConnected later choose RECONNECTED instead of
            // CONNECTED.
            updateRoomState(QNRoomState.RECONNECTING);
        }

        @Override
        public void onError(@NonNull RtcError rtcError) {
            // Codes 20110 and 20100 both reset the state to IDLE and are forwarded as 20111 with
            // the original description. Every other code is forwarded unchanged.
            if (rtcError.getCode() == 20110) {
                updateRoomState(QNRoomState.IDLE);
                Logging.e("QNRTCEngine", "sdk inner error, " + rtcError.toString());
                notifyError(new RtcError(20111, rtcError.getDescription()));
            } else if (rtcError.getCode() == 20100) {
                updateRoomState(QNRoomState.IDLE);
                Logging.e("QNRTCEngine", "sdk inner error, " + rtcError.toString());
                notifyError(new RtcError(20111, rtcError.getDescription()));
            } else {
                notifyError(rtcError);
            }
        }

        @Override
        public void onClosed(int code, String reason) {
            // Any close resets the state to IDLE. onRoomLeft is posted only when leaving was set,
            // and the flag is cleared so a later close does not repeat it.
            updateRoomState(QNRoomState.IDLE);
            if (leaving) {
                leaving = false;
                mainHandler.post(() -> {
                    if (eventListener != null) {
                        eventListener.onRoomLeft();
                    }
                });
            }
        }
    }

    private class RtcErrorListenerImpl implements RtcErrorListener {
        @Override
        public void onError(@NonNull RtcError rtcError) {
            // Errors raised by track sources go through the same path as room errors: they are
            // logged, reported to statistics and posted to the app.
            notifyError(rtcError);
        }
    }
}
