/*
 * Puts a single RTC engine in front of audio devices, camera capture, a WebRTC
 * PeerConnectionFactory, a signaling client and a room manager, which the constructor builds in
 * dependency order and wires to inner listener objects. Public methods check their arguments and
 * the current roomState, then hand work to those parts; publishing and subscribing go through a
 * Publisher and a Subscriber that are created only on first use and dropped when the room closes.
 * Signaling, room, audio-route and component events return through the inner listeners, which
 * update roomState, track the master tracks this engine created, and repost events to the app
 * listener on the main thread. destroy() releases everything, including process-wide singletons.
 */
package com.qiniu.droid.rtc.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioMixingManager;
import com.qiniu.droid.rtc.QNAudioSourceCallback;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCaptureVideoCallback;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNLocalAudioPacketCallback;
import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCEngineEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRTCUser;
import com.qiniu.droid.rtc.QNRemoteAudioCallback;
import com.qiniu.droid.rtc.QNRemoteAudioPacketCallback;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackInfo;
import com.qiniu.droid.rtc.QNTrackInfoBuilder;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.capture.CameraCapturer;
import com.qiniu.droid.rtc.capture.VideoFramePusher;
import com.qiniu.droid.rtc.capture.VideoProducer;
import com.qiniu.droid.rtc.common.JsonFieldWriter;
import com.qiniu.droid.rtc.common.Logger;
import com.qiniu.droid.rtc.common.RtcEnvironment;
import com.qiniu.droid.rtc.common.WebRtcFactory;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.model.QNForwardJob;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.peer.Publisher;
import com.qiniu.droid.rtc.peer.Subscriber;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceListener;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceManager;
import com.qiniu.droid.rtc.renderer.audio.AudioMixingManager;
import com.qiniu.droid.rtc.renderer.audio.AudioProcessor;
import com.qiniu.droid.rtc.report.EventReporter;
import com.qiniu.droid.rtc.room.RemotePeer;
import com.qiniu.droid.rtc.room.RemoteTrack;
import com.qiniu.droid.rtc.room.RoomEventListener;
import com.qiniu.droid.rtc.room.RoomManager;
import com.qiniu.droid.rtc.room.TrackConsumer;
import com.qiniu.droid.rtc.room.TrackInfoBuilder;
import com.qiniu.droid.rtc.room.TrackProducer;
import com.qiniu.droid.rtc.signaling.SignalingClient;
import com.qiniu.droid.rtc.signaling.SignalingCommand;
import com.qiniu.droid.rtc.signaling.SignalingEventListener;
import com.qiniu.droid.rtc.signaling.SignalingResponseCallback;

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
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;

/**
 * One instance owns one EGL context, which is shared by the local preview, every remote render
 * view and the track manager, so views initialized here must be released before the context in
 * destroy().
 */
public class RTCEngineImpl extends QNRTCEngine {
    private static final String TAG = "QNRTCEngine";

    /**
     * Bound to the main looper; every call into the app listener is posted through it, so the
     * listener always runs on the UI thread whatever thread the signaling or room event arrived
     * on.
     */
    private final Handler mainHandler;
    /**
     * Created first in the constructor because its context is passed to the factory, the track
     * manager and each view's init(); released only at the end of destroy(), after all views.
     */
    private final EglBase eglBase;
    /**
     * Holds beauty and watermark state and is handed to the camera capturer, so changes here apply
     * to captured camera frames.
     */
    private final EffectManager effectManager;

    private Context appContext;
    private QNRTCSetting rtcSetting;
    /**
     * Starts IDLE and changes only through updateRoomStateWithCode; isConnected() and joinRoom()
     * gate on it.
     */
    private QNRoomState roomState = QNRoomState.IDLE;
    /**
     * May be null at any time, including after destroy(), so each posted lambda checks it again
     * when it runs rather than when it was posted.
     */
    private QNRTCEngineEventListener eventListener;

    private PeerConnectionFactory peerConnectionFactory;

    private AudioDeviceManager audioDeviceManager;

    private SignalingClient signalingClient;
    private RoomManager roomManager;

    private TrackManager trackManager;
    /**
     * Taken from the track manager's VIDEO_CAMERA source in the constructor; every camera control
     * method delegates to it.
     */
    private CameraCapturer cameraCapturer;
    /**
     * The single local preview; replacing it releases the previous view first.
     */
    private QNSurfaceView localView;
    /**
     * Remote views initialized by setRenderWindow are kept here only so destroy() can release
     * them; being a set, adding the same view twice keeps one entry.
     */
    private Set<QNSurfaceView> renderViews = new HashSet<>();
    private Set<QNTextureView> textureViews = new HashSet<>();

    /**
     * Master tracks made by createMasterTrack, keyed by local id; these are destroyed when the
     * room closes or when the room reports them removed, while tracks the app builds itself are
     * never entered here.
     */
    private Map<String, TrackProducer> publishedTracks = new HashMap<>();
    /**
     * Both peer objects stay null until first needed, and are reset to null when the room closes;
     * unpublish, mute, update-subscribe and unsubscribe never create one, so with none present
     * they only log.
     */
    private Publisher publisher;
    private Subscriber subscriber;
    private QNAudioMixingManager audioMixingManager;

    /**
     * Set to true in the constructor and read inside a main-thread task when remote tracks appear,
     * so a change takes effect for tasks that have not yet run.
     */
    private volatile boolean autoSubscribe;

    /**
     * Converts pushed PCM into the audio device's format; destroy() sets it to null, after which
     * mismatched-format buffers are dropped.
     */
    private AudioProcessor audioProcessor;

    private String roomToken;
    private String userData;

    /**
     * 由 leaveRoom() 置位，房间关闭时据此回调 onRoomLeft()
     */
    private boolean leavingRoom;

    /**
     * Construction order matters: the environment and reporter are initialized before audio, audio
     * before the factory, and the factory before the room and track managers that take it as a
     * parameter.
     */
    public RTCEngineImpl(Context context, QNRTCSetting rtcSetting, QNRTCEngineEventListener eventListener) {
        this.eglBase = EglBase.create();

        mainHandler = new Handler(Looper.getMainLooper());
        this.appContext = context.getApplicationContext();

        this.effectManager = new EffectManager(appContext);
        effectManager.setBeauty((QNBeautySetting) null);

        // A null setting is replaced by a default QNRTCSetting, and that object is the one shared
        // with every component below.
        if (rtcSetting == null) {
            rtcSetting = new QNRTCSetting();
        }
        this.rtcSetting = rtcSetting;
        this.setEventListener(eventListener);
        this.autoSubscribe = true;

        RtcEnvironment.getInstance().init(appContext);
        // AEC3 is switched on before the setting is reported and before the factory is built, so
        // both the report and the factory see the final value.
        if (RtcEnvironment.getInstance().shouldEnableAec3()) {
            rtcSetting.setAEC3Enabled(true);
        }
        EventReporter.getInstance().init(appContext);
        EventReporter.getInstance().reportSetting(rtcSetting.toJsonObjectForSetting());
        RtcEnvironment.getInstance().prepare();

        // 创建 PeerConnectionFactory 需要音频设备模块，所以先初始化音频
        initAudio(appContext);
        // LogBridge receives WebRTC's own log lines; the audio device module and EGL context come
        // from objects created just above.
        peerConnectionFactory = WebRtcFactory.createPeerConnectionFactory(appContext, new LogBridge(),
                audioDeviceManager.getAudioDeviceModule(), getEglContext(), rtcSetting);

        SignalingEventListener signalingEventListener = new SignalingListener();
        // The signaling client reports connection events to SignalingListener, while requests are
        // sent later through the same client by the merge, forward and kick-out methods.
        signalingClient = new SignalingClient(signalingEventListener);

        RoomListener roomListener = new RoomListener();
        // The room manager shares the factory and signaling client, so it can create peer
        // connections and send room commands itself.
        roomManager = new RoomManager(appContext,
                rtcSetting,
                roomListener,
                peerConnectionFactory,
                signalingClient);

        ComponentErrorListener componentListener = new ErrorListener();
        // Errors raised by track components reach notifyError through ErrorListener, so the app
        // sees them as onError.
        trackManager = new TrackManager(appContext,
                getEglContext(),
                peerConnectionFactory,
                rtcSetting,
                componentListener);

        // The cast relies on the VIDEO_CAMERA source being a CameraCapturer; any other type would
        // throw ClassCastException during construction.
        cameraCapturer = (CameraCapturer) trackManager.getSource(QNSourceType.VIDEO_CAMERA);
        cameraCapturer.setEffectManager(effectManager);

        audioProcessor = new AudioProcessor();
    }

    private EglBase.Context getEglContext() {
        return eglBase.getEglBaseContext();
    }

    /**
     * Creates the publisher on first use; callers still check for null in case the room manager
     * returns none.
     */
    private Publisher getPublisher() {
        if (publisher == null) {
            publisher = roomManager.createPublisher();
        }
        return publisher;
    }

    /**
     * Same lazy creation as getPublisher, used only by subscribeTracks.
     */
    private Subscriber getSubscriber() {
        if (subscriber == null) {
            subscriber = roomManager.createSubscriber();
        }
        return subscriber;
    }

    @Override
    public QNTrackInfoBuilder createTrackInfoBuilder() {
        // Each call returns a fresh builder tied to this engine and its shared managers.
        return new TrackInfoBuilder(this, rtcSetting, trackManager, roomManager);
    }

    @Override
    public void destroyTrack(QNTrackInfo trackInfo) {
        // Only local producers can be destroyed; a remote track or any other object is logged and
        // ignored.
        if (trackInfo instanceof TrackProducer) {
            roomManager.destroyTrack((TrackProducer) trackInfo);
        } else {
            Logger.warn(TAG, "destroyTrack(), dummy param");
        }
    }

    /**
     * Builds a master track for the given source and records it in publishedTracks so that a room
     * close destroys it; for example publish() with nothing published creates and records two
     * entries, one audio and one camera.
     */
    private QNTrackInfo createMasterTrack(QNSourceType sourceType) {
        QNTrackInfo newTrack = createTrackInfoBuilder()
                .setSourceType(sourceType)
                .setMaster(true)
                .create();

        if (newTrack instanceof TrackProducer) {
            TrackProducer newProducer = (TrackProducer) newTrack;
            publishedTracks.put(newProducer.getLocalId(), newProducer);
        }

        return newTrack;
    }

    @Override
    public void setAutoSubscribe(boolean isAutoSubscribe) {
        this.autoSubscribe = isAutoSubscribe;
    }

    @Override
    public void startCapture() {
        Logger.info(TAG, "startCapture()");
        // Any image set by pushCameraTrackWithImage is cleared first, so the camera feed replaces
        // it, then capture starts at the preview format from the setting.
        if (cameraCapturer != null) {
            cameraCapturer.setImage((QNImage) null);
            cameraCapturer.startCapture(this.rtcSetting.getVideoPreviewFormat());
        }
    }

    @Override
    public void setCapturePreviewWindow(QNSurfaceView view) {
        if (view == null) {
            Logger.warn(TAG, "skip setLocalWindow, dummy param");
            return;
        }

        // Skipping the same view avoids releasing it and then re-initializing the view that is
        // already in use.
        if (view == localView) {
            Logger.warn(TAG, "skip setLocalWindow, duplicated");
            return;
        }

        // Only one preview exists, so the old one is released before the new one is initialized
        // with the shared EGL context.
        if (localView != null) {
            localView.release();
        }

        localView = view;
        localView.init(getEglContext(), null);
        localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        // The capturer draws its frames into this view; without this call the view stays
        // initialized but blank.
        cameraCapturer.setPreviewView(localView);
    }

    @Override
    public void setCaptureVideoCallBack(QNCaptureVideoCallback callback) {
        cameraCapturer.setCaptureVideoCallback(callback);
    }

    @Override
    public void stopCapture() {
        Logger.info(TAG, "stopCapture()");
        cameraCapturer.stopCapture();
    }

    @Override
    public void setRenderWindow(QNTrackInfo trackInfo, QNSurfaceView view) {
        Logger.info(TAG, "setRenderWindow()");
        if (trackInfo == null) {
            Logger.warn(TAG, "skip setRenderWindow, dummy param");
            return;
        }

        // Audio tracks have no picture, so anything not VIDEO is skipped before the view is
        // touched.
        if (!QNTrackKind.VIDEO.equals(trackInfo.getTrackKind())) {
            Logger.warn(TAG, "skip setRenderWindow for audio track");
            return;
        }

        // Only remote tracks get a render view here; a null view is not initialized or stored but
        // is still passed on, which detaches the track from its current view.
        if (trackInfo instanceof RemoteTrack) {
            if (view != null) {
                view.init(getEglContext(), null);
                view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                renderViews.add(view);
            }

            ((RemoteTrack) trackInfo).setSurfaceView(view);
        } else {
            Logger.warn(TAG, "skip setRenderWindow, invalidate trackInfo, " +
                    "it seems impossible, just add log in case.");
        }
    }

    @Override
    public void setRenderTextureWindow(QNTrackInfo trackInfo, QNTextureView view) {
        Logger.info(TAG, "setRenderTextureWindow()");
        if (trackInfo == null) {
            Logger.warn(TAG, "skip setRenderWindow, dummy param");
            return;
        }

        if (!QNTrackKind.VIDEO.equals(trackInfo.getTrackKind())) {
            Logger.warn(TAG, "skip setRenderWindow for audio track");
            return;
        }

        // Mirrors setRenderWindow for TextureView targets, storing the view in textureViews for
        // release in destroy().
        if (trackInfo instanceof RemoteTrack) {
            if (view != null) {
                view.init(getEglContext(), null);
                view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                textureViews.add(view);
            }

            ((RemoteTrack) trackInfo).setTextureView(view);
        } else {
            Logger.warn(TAG, "skip setRenderWindow, invalidate trackInfo, " +
                    "it seems impossible, just add log in case.");
        }
    }

    @Override
    public void setLocalAudioPacketCallback(QNTrackInfo qnTrackInfo, QNLocalAudioPacketCallback callback) {
        // Null or non-audio input is rejected before any lookup.
        if (qnTrackInfo == null || !qnTrackInfo.isAudio()) {
            Logger.error(TAG, "trackInfo null or is not audio track when invoke setLocalAudioPacketCallback");
            return;
        }
        if (qnTrackInfo instanceof TrackProducer) {
            TrackProducer trackProducer = (TrackProducer) qnTrackInfo;
            // The callback is set on the producer the room manager holds under this track's local
            // id, not directly on the passed object; non-producer tracks are ignored.
            roomManager.getProducerByLocalId(trackProducer.getLocalId()).setAudioPacketCallback(callback);
        }
    }

    @Override
    public void setRemoteAudioPacketCallback(QNTrackInfo qnTrackInfo, QNRemoteAudioPacketCallback callback) {
        if (qnTrackInfo == null || !qnTrackInfo.isAudio()) {
            Logger.error(TAG, "trackInfo null or is not audio track when invoke QNRemoteAudioPacketCallback");
            return;
        }
        if (qnTrackInfo instanceof TrackConsumer) {
            // The consumer is found again by track id, so a remote track that has no consumer yet
            // is silently skipped.
            TrackConsumer trackConsumer = roomManager.findConsumer(qnTrackInfo.getTrackId());
            if (trackConsumer != null) {
                trackConsumer.setAudioPacketCallback(callback);
            }
        }
    }

    @Override
    public void setRemoteAudioCallback(QNTrackInfo trackInfo, QNRemoteAudioCallback callback) {
        // A null callback is rejected here, so this method cannot be used to clear a callback that
        // was set before.
        if (trackInfo == null || TextUtils.isEmpty(trackInfo.getTrackId()) || (callback == null)) {
            return;
        }

        TrackConsumer trackConsumer = roomManager.findConsumer(trackInfo.getTrackId());
        // Only an audio consumer accepts the callback; a video track id returns silently.
        if (trackConsumer == null || !QNTrackKind.AUDIO.equals(trackConsumer.getTrackKind())) {
            return;
        }
        trackConsumer.setRemoteAudioCallback(callback);
    }

    @Override
    public void setAudioVolumeCallback(QNTrackInfo qnTrackInfo, QNAudioVolumeCallback callback) {
        if (qnTrackInfo == null || !qnTrackInfo.isAudio()) {
            Logger.error(TAG, "trackInfo null or is not audio track when invoke setAudioVolumeCallback");
            return;
        }

        // Local audio volume comes from the device manager, remote volume from the matching
        // consumer; any other track type does nothing.
        if (qnTrackInfo instanceof TrackProducer) {
            audioDeviceManager.setAudioVolumeCallback(qnTrackInfo, callback);
        } else if (qnTrackInfo instanceof TrackConsumer) {
            TrackConsumer trackConsumer = roomManager.findConsumer(qnTrackInfo.getTrackId());
            if (trackConsumer != null) {
                trackConsumer.setAudioVolumeCallback(callback);
            }
        }
    }

    @Override
    public void setEventListener(QNRTCEngineEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public QNRoomState getRoomState() {
        return roomState;
    }

    private boolean isConnected() {
        // RECONNECTED counts as connected as well, so publish and subscribe work after a reconnect
        // without a new join.
        return roomState == QNRoomState.CONNECTED || roomState == QNRoomState.RECONNECTED;
    }

    @Override
    public void joinRoom(String token, String userData) {
        Logger.info(TAG, "joinRoom()");
        // A join is accepted only from IDLE; a second call while connecting or connected is logged
        // and dropped.
        if (roomState != QNRoomState.IDLE) {
            Logger.error(TAG, "join room when room state is " + roomState.name());
            return;
        }

        this.roomToken = token;
        this.userData = userData;
        // Joining is asynchronous: state changes come back later through RoomListener and
        // SignalingListener.
        roomManager.joinRoom(roomToken, this.userData);
    }

    @Override
    public void publish() {
        Logger.info(TAG, "publish()");
        // Unlike publishTracks, which only logs, this path raises error 20500 so the app receives
        // onError.
        if (!isConnected()) {
            notifyError(new EngineError(20500,
                    "Please invoke joinRoom() first ! Can't publish when roomState is not connected"));
            return;
        }

        List<QNTrackInfo> tracks = new ArrayList<>();

        // Each kind that already has a master track is skipped; for example with audio already
        // published, only a camera track is created and the list has one item, and with both
        // present the list stays empty and nothing is sent.
        TrackProducer audioProducer = roomManager.getMasterTrack(QNTrackKind.AUDIO, true);
        if (audioProducer != null) {
            Logger.error(TAG, "already publish master audio track");
        } else {
            tracks.add(createMasterTrack(QNSourceType.AUDIO));
        }

        TrackProducer videoProducer = roomManager.getMasterTrack(QNTrackKind.VIDEO, true);
        if (videoProducer != null) {
            Logger.error(TAG, "already publish master video track");
        } else {
            tracks.add(createMasterTrack(QNSourceType.VIDEO_CAMERA));
        }

        if (!tracks.isEmpty()) {
            publishTracks(tracks);
        }
    }

    @Override
    public void unPublish() {
        Logger.info(TAG, "unPublish()");
        // Either lookup may be null; unPublishTracks skips null entries, so unpublishing when only
        // one kind is published still works.
        TrackProducer audioProducer = roomManager.getMasterTrack(QNTrackKind.AUDIO, true);
        TrackProducer videoProducer = roomManager.getMasterTrack(QNTrackKind.VIDEO, true);
        unPublishTracks(Arrays.asList(audioProducer, videoProducer));
    }

    @Override
    public void publishAudio() {
        Logger.info(TAG, "publishAudio()");
        if (!isConnected()) {
            notifyError(new EngineError(20500,
                    "Please invoke joinRoom() first ! Can't publish audio when roomState is not connected"));
            return;
        }

        TrackProducer track = roomManager.getMasterTrack(QNTrackKind.AUDIO, true);
        if (track != null) {
            Logger.error(TAG, "already publish master audio track");
            return;
        }

        publishTracks(Collections.singletonList(createMasterTrack(QNSourceType.AUDIO)));
    }

    @Override
    public void muteLocalAudio(boolean isMute) {
        Logger.info(TAG, "muteLocalAudio() " + isMute);
        // Only the master audio track can be muted here; if none is found the call is logged and
        // dropped.
        TrackProducer track = roomManager.getMasterTrack(QNTrackKind.AUDIO, true);
        if (track == null) {
            Logger.warn(TAG, "mute local audio error, can't find master audio track!!");
            return;
        }

        // The muted flag is set on the track before muteTracks sends it, so the publisher reads
        // the new value.
        track.setMuted(isMute);
        muteTracks(Collections.singletonList(track));
    }

    @Override
    public void unPublishAudio() {
        Logger.info(TAG, "unPublishAudio()");
        // A null result is passed on and skipped by unPublishTracks, which then sends an empty
        // list if a publisher exists.
        TrackProducer track = roomManager.getMasterTrack(QNTrackKind.AUDIO, true);
        unPublishTracks(Collections.singletonList(track));
    }

    @Override
    public void publishVideo() {
        Logger.info(TAG, "publishVideo()");
        if (!isConnected()) {
            notifyError(new EngineError(20500,
                    "Please invoke joinRoom() first ! Can't publish video when roomState is not connected"));
            return;
        }

        TrackProducer track = roomManager.getMasterTrack(QNTrackKind.VIDEO, true);
        if (track != null) {
            Logger.error(TAG, "already publish master video track");
            return;
        }

        // Same checks as publishAudio, but for the camera master track.
        publishTracks(Collections.singletonList(createMasterTrack(QNSourceType.VIDEO_CAMERA)));
    }

    @Override
    public void muteLocalVideo(boolean isMute) {
        Logger.info(TAG, "muteLocalVideo() " + isMute);
        // Uses the same lookup and flag-then-send order as muteLocalAudio, for the master video
        // track.
        TrackProducer track = roomManager.getMasterTrack(QNTrackKind.VIDEO, true);
        if (track == null) {
            Logger.warn(TAG, "mute local video error, can't find master video track!!");
            return;
        }

        track.setMuted(isMute);
        muteTracks(Collections.singletonList(track));
    }

    @Override
    public void unPublishVideo() {
        Logger.info(TAG, "unPublishVideo()");
        TrackProducer track = roomManager.getMasterTrack(QNTrackKind.VIDEO, true);
        unPublishTracks(Collections.singletonList(track));
    }

    @Override
    public void publishTracks(List<QNTrackInfo> trackInfoList) {
        Logger.info(TAG, "publishTracks()");
        // Not-connected only logs here; no onError reaches the app, unlike publish().
        if (!isConnected()) {
            Logger.error(TAG, "Please invoke joinRoom() first ! Can't publish tracks when roomState is not connected");
            return;
        }

        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logger.warn(TAG, "publishTracks(), trackInfoList null or empty!");
            return;
        }

        List<TrackProducer> tracks = new ArrayList<>();
        // Entries that are not local producers are dropped without a log; if all are dropped, an
        // empty list is still handed to the publisher.
        for (QNTrackInfo trackInfo : trackInfoList) {
            if (!(trackInfo instanceof TrackProducer)) {
                continue;
            }
            tracks.add((TrackProducer) trackInfo);
        }

        Publisher pubPc = getPublisher();
        if (pubPc == null) {
            Logger.error(TAG, "publishTracks(), fail to create pub-pc!");
            return;
        }

        // The "User" label is passed along with the tracks to the publisher.
        pubPc.publish(tracks, "User");
    }

    @Override
    public void unPublishTracks(List<QNTrackInfo> trackInfoList) {
        Logger.info(TAG, "unPublishTracks()");
        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logger.warn(TAG, "unPublishTracks(), trackInfoList null or empty!");
            return;
        }

        List<TrackProducer> tracks = new ArrayList<>();
        for (QNTrackInfo trackInfo : trackInfoList) {
            // Null entries and entries with an empty track id are skipped, so only tracks with an
            // assigned id are looked up in the room manager.
            if (trackInfo == null) {
                continue;
            }

            if (TextUtils.isEmpty(trackInfo.getTrackId())) {
                Logger.warn(TAG, "unPublishTracks(), skip item, it's trackId null or empty!");
                continue;
            }

            TrackProducer track = roomManager.getProducer(trackInfo.getTrackId());
            if (track != null) {
                tracks.add(track);
            } else {
                Logger.warn(TAG, "unPublishTracks(), can't find related track, id : " + trackInfo.getTrackId());
            }
        }

        // Unlike publishTracks this never creates a publisher; with none present the request is
        // logged and dropped.
        if (publisher == null) {
            Logger.error(TAG, "unPublishTracks(), fail to get pub-pc!");
            return;
        }

        publisher.unpublish(tracks, "User");
    }

    @Override
    public void muteTracks(List<QNTrackInfo> trackInfoList) {
        Logger.info(TAG, "muteTracks()");
        // No connection check is made here, unlike publish and subscribe.
        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logger.warn(TAG, "unPublishTracks, trackInfoList null or empty!");
            return;
        }

        List<TrackProducer> tracks = new ArrayList<>();
        for (QNTrackInfo trackInfo : trackInfoList) {
            TrackProducer track;
            // A producer is used as passed; any other info is resolved by track id through the
            // room manager.
            if (trackInfo instanceof TrackProducer) {
                track = (TrackProducer) trackInfo;
            } else {
                track = roomManager.getProducer(trackInfo.getTrackId());
            }

            if (track != null) {
                tracks.add(track);
            } else {
                Logger.warn(TAG, "muteTracks, can't find track, id : " + trackInfo.getTrackId());
            }
        }

        // Requires a publisher that already exists; muteLocalAudio and muteLocalVideo rely on this
        // too.
        if (publisher == null) {
            Logger.error(TAG, "muteTracks(), fail to get pub-pc!");
            return;
        }

        publisher.mute(tracks);
    }

    @Override
    public void subscribeTracks(List<QNTrackInfo> trackInfoList) {
        Logger.info(TAG, "subscribeTracks()");
        if (!isConnected()) {
            Logger.error(TAG, "Please invoke joinRoom() first ! Can't subscribe when roomState is not connected");
            return;
        }

        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logger.warn(TAG, "subscribeTracks, trackInfoList null or empty!");
            return;
        }


        List<TrackConsumer> tracks = new ArrayList<>();
        // A consumer object is used as passed; any other info is resolved by user id to a remote
        // peer and then by track id to that peer's consumer, and entries that resolve to nothing
        // are logged and skipped.
        for (QNTrackInfo trackInfo : trackInfoList) {
            TrackConsumer track = null;
            if (trackInfo instanceof TrackConsumer) {
                track = (TrackConsumer) trackInfo;
            } else {
                String userId = trackInfo.getUserId();
                String trackId = trackInfo.getTrackId();
                RemotePeer remotePeer = roomManager.getRemotePeer(userId);
                if (remotePeer != null) {
                    track = remotePeer.getConsumer(trackId);
                }
            }

            if (track != null) {
                tracks.add(track);
            } else {
                Logger.warn(TAG, "subscribeTracks, can't find track, id : " + trackInfo.getTrackId());
            }
        }

        // The subscriber is created here on first use, which is how auto-subscribe brings it into
        // being when remote tracks first arrive.
        Subscriber subPc = getSubscriber();
        if (subPc == null) {
            Logger.error(TAG, "subscribeTracks(), fail to create sub-pc!");
            return;
        }

        subPc.subscribe(tracks, "User");
    }

    @Override
    public void updateSubscribeTracks(List<QNTrackInfo> trackInfoList) {
        Logger.info(TAG, "updateSubscribeTracks()");
        if (!isConnected()) {
            Logger.error(TAG, "updateSubscribeTracks, Please invoke joinRoom() first !");
            return;
        }

        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logger.warn(TAG, "updateSubscribeTracks, trackInfoList null or empty!");
            return;
        }


        List<TrackConsumer> tracks = new ArrayList<>();
        for (QNTrackInfo trackInfo : trackInfoList) {
            // Unlike subscribeTracks, null entries are skipped rather than dereferenced.
            if (trackInfo == null) {
                continue;
            }

            TrackConsumer track = null;
            if (trackInfo instanceof TrackConsumer) {
                track = (TrackConsumer) trackInfo;
            } else {
                String userId = trackInfo.getUserId();
                String trackId = trackInfo.getTrackId();
                RemotePeer remotePeer = roomManager.getRemotePeer(userId);
                if (remotePeer != null) {
                    track = remotePeer.getConsumer(trackId);
                }
            }

            if (track != null) {
                tracks.add(track);
            } else {
                Logger.warn(TAG, "updateSubscribeTracks, can't find track, id : " + trackInfo.getTrackId());
            }
        }

        // Updating needs a subscriber that already exists; this method never creates one.
        if (subscriber == null) {
            Logger.error(TAG, "updateSubscribeTracks(), fail to get sub-pc!");
            return;
        }

        subscriber.updateSubscribe(tracks);
    }

    @Override
    public void unSubscribeTracks(List<QNTrackInfo> trackInfoList) {
        Logger.info(TAG, "unSubscribeTracks()");
        if (!isConnected()) {
            Logger.error(TAG, "Please invoke joinRoom() first ! Can't unSubscribe when roomState is not connected");
            return;
        }

        if (trackInfoList == null || trackInfoList.isEmpty()) {
            Logger.warn(TAG, "unSubscribeTracks, trackInfoList null or empty!");
            return;
        }

        // Resolution of each entry follows the same rule as in subscribeTracks.
        List<TrackConsumer> tracks = new ArrayList<>();
        for (QNTrackInfo trackInfo : trackInfoList) {
            TrackConsumer track = null;
            if (trackInfo instanceof TrackConsumer) {
                track = (TrackConsumer) trackInfo;
            } else {
                String userId = trackInfo.getUserId();
                String trackId = trackInfo.getTrackId();
                RemotePeer remotePeer = roomManager.getRemotePeer(userId);
                if (remotePeer != null) {
                    track = remotePeer.getConsumer(trackId);
                }
            }

            if (track != null) {
                tracks.add(track);
            } else {
                Logger.warn(TAG, "unSubscribeTracks, can't find track, id : " + trackInfo.getTrackId());
            }
        }

        // With no subscriber there is nothing to unsubscribe, so the call is logged and dropped.
        if (subscriber == null) {
            Logger.error(TAG, "unSubscribeTracks(), fail to get sub-pc!");
            return;
        }

        subscriber.unsubscribe(tracks, "User");
    }

    @Override
    public void leaveRoom() {
        // The flag is set before the room manager is told to leave, so onClosed sees it whenever
        // the close arrives.
        leavingRoom = true;
        roomManager.leaveRoom(0);
        Logger.debug(TAG, "leaveRoom isLeavingRoom " + leavingRoom);
    }

    @Override
    public List<QNRTCUser> getUserList() {
        return roomManager.getUserList();
    }

    @Override
    public boolean isFirstUser() {
        return roomManager.isFirstUser();
    }

    @Override
    public void switchCamera(QNCameraSwitchResultCallback cb) {
        // The outcome arrives through the callback rather than a return value.
        cameraCapturer.switchCamera(cb);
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
    public void manualFocus(float x, float y, int previewViewWidth, int previewViewHeight) {
        // The tap point is given in preview-view coordinates together with that view's size, and
        // the capturer maps it.
        cameraCapturer.manualFocus(x, y, previewViewWidth, previewViewHeight);
    }

    @Override
    public void setExposureCompensation(int exposure) {
        cameraCapturer.setExposureCompensation(exposure);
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
    public void setMirror(boolean isEnabled) {
        // Goes to the capturer, so it affects captured frames; setPreviewMirror below changes only
        // the local view.
        cameraCapturer.setMirror(isEnabled);
    }

    @Override
    public void setPreviewMirror(boolean isEnabled) {
        // Does nothing if no preview window has been set yet.
        if (localView != null) {
            localView.setMirror(isEnabled);
        }
    }

    @Override
    public void muteRemoteAudio(boolean isMuted) {
        // Acts at the audio device level, so it covers all remote tracks at once rather than one
        // consumer.
        audioDeviceManager.muteRemoteAudio(isMuted);
    }

    @Override
    public void setRemoteAudioVolume(String trackId, double volume) {
        if (trackId == null || TextUtils.isEmpty(trackId)) {
            return;
        }

        // The volume is applied only to an audio consumer found by id; unknown or video ids return
        // silently.
        TrackConsumer trackConsumer = roomManager.findConsumer(trackId);
        if (trackConsumer == null || !QNTrackKind.AUDIO.equals(trackConsumer.getTrackKind())) {
            return;
        }

        trackConsumer.setRemoteOutVolume2(volume);
    }

    @Override
    public void setLocalAudioRecordVolume(double volume) {
        // Accepted range is 0 to 10 inclusive; for example 10 is applied while 10.5 or -1 is
        // logged and ignored.
        if (volume < 0 || volume > 10) {
            Logger.warn(TAG, "Not support parameter");
            return;
        }
        if (audioDeviceManager != null) {
            audioDeviceManager.setRecordVolume(volume);
        }
    }

    @Override
    public void setPreviewEnabled(boolean isEnabled) {
        cameraCapturer.setPreviewEnabled(isEnabled);
    }

    // 美颜
    @Override
    public void setBeauty(QNBeautySetting qnBeautySetting) {
        effectManager.setBeauty(qnBeautySetting);
    }

    @Override
    public void setDefaultAudioRouteToSpeakerphone(boolean defaultToSpeaker) {
        // The stored setting is updated as well as the device manager, so both hold the same
        // default route.
        rtcSetting.setDefaultAudioRouteToSpeakerphone(defaultToSpeaker);
        audioDeviceManager.setDefaultToSpeakerphone(defaultToSpeaker);
    }

    @Override
    public void setSpeakerphoneOn(boolean enable) {
        audioDeviceManager.setSpeakerphoneOn(enable);
    }

    @Override
    public void setAudioSourceCallback(QNAudioSourceCallback callback) {
        audioDeviceManager.setAudioSourceCallback(callback);
    }

    @Override
    public void setRemoteTracksMixedAudioCallback(QNRemoteAudioCallback callback) {
        audioDeviceManager.setRemoteMixedAudioCallback(callback);
    }

    @Override
    public void enableStatistics() {
        // Only peers that exist now start statistics; a publisher or subscriber created later is
        // not started by this call.
        if (subscriber != null) {
            subscriber.startStatistics();
        }

        if (publisher != null) {
            publisher.startStatistics();
        }
    }

    @Override
    public void enableStatistics(int interval) {
        if (subscriber != null) {
            subscriber.startStatisticsWithPeriod(interval);
        }

        if (publisher != null) {
            publisher.startStatisticsWithPeriod(interval);
        }

        // The interval is also used as the event reporter's period; disableStatistics does not
        // change that period.
        EventReporter.getInstance().setReportPeriod(interval);
    }

    @Override
    public void disableStatistics() {
        if (subscriber != null) {
            subscriber.stopStatistics();
        }

        if (publisher != null) {
            publisher.stopStatistics();
        }
    }

    @Override
    public void pushVideoBuffer(String trackId, QNVideoFrame videoFrame) {
        if (roomManager == null || videoFrame == null) {
            return;
        }

        // Frames go only to a producer whose source is a VideoFramePusher; a camera track or
        // unknown id drops the frame.
        TrackProducer track = roomManager.getProducer(trackId);
        if (track == null) {
            Logger.warn(TAG, "pushVideoBuffer(), can't find related producer, id : " + trackId);
            return;
        }

        VideoProducer source = track.getSource();
        if (source instanceof VideoFramePusher) {
            VideoFramePusher producer = (VideoFramePusher) source;
            producer.pushVideoFrame(videoFrame);
        }
    }

    @Override
    @Deprecated
    public void pushAudioBuffer(byte[] buff) {
        // The buffer is passed through as is, assumed to be in the device's own format already.
        audioDeviceManager.pushAudioBuffer(buff);
    }

    @Override
    public void pushAudioBuffer(byte[] buff, QNAudioFormat format) {
        // When the formats are equal, no conversion is done; otherwise a null conversion result
        // drops the buffer.
        if (audioDeviceManager.getAudioFormat().equals(format)) {
            audioDeviceManager.pushAudioBuffer(buff);
        } else if (audioProcessor != null) {
            // 转换成音频设备所用的格式后再送入
            byte[] processedBuff = audioProcessor.convert(buff, format, audioDeviceManager.getAudioFormat());
            if (processedBuff != null) {
                audioDeviceManager.pushAudioBuffer(processedBuff);
            }
        }
    }

    @Override
    public void createMergeJob(QNMergeJob mergeJob) {
        if (mergeJob == null) {
            Logger.warn(TAG, "skip createMergeJob, dummy parameters");
            return;
        }

        // A merge job needs a connected room; otherwise it is logged and skipped with no error to
        // the app.
        if (!isConnected()) {
            Logger.warn(TAG, "skip createMergeJob, connection hasn't established");
            return;
        }

        roomManager.createMergeJob(mergeJob);
    }

    @Override
    public void setMergeStreamLayouts(List<QNMergeTrackOption> mergeTracks, String mergeJobId) {
        if (mergeTracks == null || mergeTracks.isEmpty()) {
            Logger.warn(TAG, "skip setMergeStreamLayouts, dummy parameters");
            return;
        }

        if (!isConnected()) {
            Logger.warn(TAG, "skip setMergeStreamLayouts, connection hasn't established");
            return;
        }

        // The request body is built as {"id": job id if given, "add": [each option's own JSON]},
        // and a second copy per option is made only for the event report.
        JSONObject body = new JSONObject();

        // An empty or null job id leaves "id" out of the body.
        if (!TextUtils.isEmpty(mergeJobId)) {
            JsonFieldWriter.put(body, "id", mergeJobId);
        }

        JSONArray addJSON = new JSONArray();
        JSONArray jsonArray = new JSONArray();
        for (QNMergeTrackOption mergeTrackOption : mergeTracks) {
            addJSON.put(mergeTrackOption.toJsonObject());

            // toJsonObject is called a second time so the report copy can be edited without
            // changing the object already placed in the request array.
            JSONObject json = mergeTrackOption.toJsonObject();
            JsonFieldWriter.put(json, "track_id", mergeTrackOption.getTrackId());
            // stretch_mode is written only when a mode is set.
            if (mergeTrackOption.getStretchMode() != null) {
                JsonFieldWriter.put(json, "stretch_mode", mergeTrackOption.getStretchMode().getMode());
            }
            JsonFieldWriter.put(json, "support_sei", mergeTrackOption.isSupportSEI());

            // The old keys are removed after the renamed keys are written, so the report entry
            // ends up with track_id, stretch_mode and support_sei in their place.
            json.remove("trackid");
            json.remove("stretchMode");
            json.remove("supportsei");

            jsonArray.put(json);
        }

        JsonFieldWriter.put(body, "add", addJSON);

        // The response goes to MergeStreamCallback, which turns a non-zero code into onError; a
        // timeout is ignored.
        signalingClient.sendRequest(SignalingCommand.UPDATE_MERGE_TRACKS, body,
                new MergeStreamCallback());

        // The report carries additions only, with null for removals.
        EventReporter.getInstance().reportMergeLayouts(mergeJobId, jsonArray, null);
    }

    @Override
    public void removeMergeStreamLayouts(List<QNMergeTrackOption> mergeTracks, String mergeJobId) {
        // Same checks and body shape as setMergeStreamLayouts, but under the "remove" key.
        if (mergeTracks == null || mergeTracks.isEmpty()) {
            Logger.warn(TAG, "skip removeMergeStreamLayouts, dummy parameters");
            return;
        }

        if (!isConnected()) {
            Logger.warn(TAG, "skip removeMergeStreamLayouts, connection hasn't established");
            return;
        }

        JSONObject body = new JSONObject();

        if (!TextUtils.isEmpty(mergeJobId)) {
            JsonFieldWriter.put(body, "id", mergeJobId);
        }

        JSONArray removeJSON = new JSONArray();
        JSONArray jsonArray = new JSONArray();
        for (QNMergeTrackOption mergeTrackOption : mergeTracks) {
            removeJSON.put(mergeTrackOption.toJsonObject());

            JSONObject json = mergeTrackOption.toJsonObject();
            // Only the track id is renamed in the report copy, as removals carry no stretch or SEI
            // fields.
            JsonFieldWriter.put(json, "track_id", mergeTrackOption.getTrackId());

            json.remove("trackid");

            jsonArray.put(json);
        }
        JsonFieldWriter.put(body, "remove", removeJSON);

        signalingClient.sendRequest(SignalingCommand.UPDATE_MERGE_TRACKS, body,
                new MergeStreamCallback());

        EventReporter.getInstance().reportMergeLayouts(mergeJobId, null, jsonArray);
    }

    @Override
    public void stopMergeStream(String mergeJobId) {
        // Stopping without a delay sends a delay of 0 ms.
        stopMergeStream(mergeJobId, 0L);
    }

    @Override
    public void stopMergeStream(String mergeJobId, long delayTime) {
        Logger.info(TAG, "stopMergeStream");

        if (!isConnected()) {
            Logger.warn(TAG, "skip stopMergeStream, connection hasn't established");
            return;
        }

        JSONObject body = new JSONObject();
        if (!TextUtils.isEmpty(mergeJobId)) {
            JsonFieldWriter.put(body, "id", mergeJobId);
        }
        // The delay goes in milliseconds, and send() is used without a response callback, so
        // failures are not reported to the app.
        JsonFieldWriter.put(body, "delayMillisecond", delayTime);

        signalingClient.send(SignalingCommand.STOP_MERGE_STREAM, body);

        EventReporter.getInstance().reportStopMergeStream(mergeJobId);
    }

    @Override
    public void createForwardJob(QNForwardJob qnForwardJob) {
        if (qnForwardJob == null) {
            Logger.warn(TAG, "skip createForwardJob, dummy parameters");
            return;
        }

        // A forward job must carry at least one of an audio or a video track.
        if (qnForwardJob.getAudioTrack() == null && qnForwardJob.getVideoTrack() == null) {
            Logger.warn(TAG, "skip createForwardJob, QNForwardJob must contain one track at least");
            return;
        }

        if (!isConnected()) {
            Logger.warn(TAG, "skip createForwardJob, connection hasn't established");
            return;
        }

        roomManager.createForwardJob(qnForwardJob);
    }

    @Override
    public void stopForwardJob(String id) {
        // As with merge streams, the single-argument form sends a delay of 0 ms.
        stopForwardJob(id, 0L);
    }

    @Override
    public void stopForwardJob(String id, long delayTime) {
        Logger.info(TAG, "stopForwardJob");
        if (!isConnected()) {
            Logger.warn(TAG, "skip stopForwardJob, connection hasn't established");
            return;
        }

        JSONObject body = new JSONObject();
        if (!TextUtils.isEmpty(id)) {
            JsonFieldWriter.put(body, "id", id);
        }
        JsonFieldWriter.put(body, "delayMillisecond", delayTime);

        // Sent without a response callback, as in stopMergeStream.
        signalingClient.send(SignalingCommand.STOP_FORWARD_JOB, body);

        EventReporter.getInstance().reportStopForwardJob(id);
    }

    @Override
    public void setVideoWaterMark(QNVideoWaterMark videoWaterMark) {
        if (effectManager != null) {
            effectManager.setWaterMark(videoWaterMark);
        }
    }

    @Override
    public void clearVideoWaterMark() {
        if (effectManager != null) {
            effectManager.clearWaterMark();
        }
    }

    @Override
    public void pushCameraTrackWithImage(QNImage qnImage) {
        // A non-null image stops the camera before the image is set; a null image restarts
        // capture, which clears the image, and setImage(null) then clears it again.
        if (qnImage != null) {
            stopCapture();
        } else {
            this.startCapture();
        }

        cameraCapturer.setImage(qnImage);
    }

    @Override
    public void kickOutUser(String userId) {
        // The kick request goes only when connected; the user id is sent as given.
        if (!isConnected()) {
            Logger.warn(TAG, "skip kickOutUser, connection hasn't established");
            return;
        }

        JSONObject body = new JSONObject();
        // The body pairs the sub-command and the target's id under "command" and "playerid", and
        // is sent as a CONTROL request.
        JsonFieldWriter.put(body, "command", SignalingCommand.CONTROL_KICK_OUT_USER.value());
        JsonFieldWriter.put(body, "playerid", userId);

        signalingClient.sendRequest(SignalingCommand.CONTROL, body, new KickOutCallback(userId));
    }

    /**
     * Audio is released first, then the room is left if not IDLE, which sets leavingRoom, and then
     * the managers, views, tracks and effects are released.
     */
    @Override
    public void destroy() {
        Logger.debug(TAG, "destroy()");

        releaseAudio();

        if (roomState != QNRoomState.IDLE) {
            leaveRoom();
        }

        if (roomManager != null) {
            roomManager.release();
        }

        if (trackManager != null) {
            trackManager.release();
        }

        if (signalingClient != null) {
            signalingClient.release();
        }

        if (localView != null) {
            localView.release();
            localView = null;
        }

        for (QNSurfaceView view : renderViews) {
            view.release();
        }
        renderViews.clear();

        for (QNTextureView view : textureViews) {
            view.release();
        }
        textureViews.clear();

        publishedTracks.clear();

        if (effectManager != null) {
            effectManager.release();
        }

        // After this, any callback already posted to the main thread, including a later
        // onRoomLeft, finds the listener null and is dropped.
        this.eventListener = null;

        if (audioMixingManager != null) {
            // Stopped but not set to null, so getAudioMusicMixingManager returns the same stopped
            // instance afterwards.
            audioMixingManager.stopAudioMixing();
        }

        if (audioProcessor != null) {
            audioProcessor.release();
            audioProcessor = null;
        }

        // The EGL context is released only after every view that used it; the factory, reporter
        // and file log helper are singletons released for the whole process.
        eglBase.release();
        WebRtcFactory.release();
        EventReporter.getInstance().release();
        QNFileLogHelper.getInstance().release();
    }

    @Override
    public QNAudioMixingManager getAudioMusicMixingManager() {
        if (audioMixingManager == null) {
            // Created on first request with the device format and reused after that.
            audioMixingManager = new AudioMixingManager(audioDeviceManager.getAudioFormat(), audioDeviceManager);
        }

        return audioMixingManager;
    }

    @Override
    public void startAudioProcessingDump(String filePath) {
        try {
            // The file is opened read-write, created if missing and truncated if present.
            File file = new File(filePath);
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE);

            // detachFd hands the raw descriptor to the factory, so the ParcelFileDescriptor object
            // no longer owns it.
            peerConnectionFactory.startAecDump(fd.detachFd(), -1);
        } catch (IOException e) {
            Logger.exception(TAG, "Can not open aecdump file", e);
        }
    }

    @Override
    public void stopAudioProcessingDump() {
        peerConnectionFactory.stopAecDump();
    }

    @Override
    public void sendMessage(List<String> targetUsers,
                            String messageId,
                            String message) {
        // A message needs a connected room and a non-empty body; the target list is passed on
        // unchecked and sent with the "normal" type.
        if (!isConnected()) {
            Logger.error(TAG, "Can't sendMessage when roomState is not connected.");
            return;
        }

        if (TextUtils.isEmpty(message)) {
            Logger.error(TAG, "Can't send dummy message");
            return;
        }
        roomManager.sendMessage(targetUsers, "normal", messageId, message);
    }

    @Override
    public void setLocalVideoSEI(List<QNTrackInfo> trackInfos,
                                 String message,
                                 int repeatCount) {
        // The form without a uuid passes null for it.
        setLocalVideoSEI(trackInfos, message, null, repeatCount);
    }

    @Override
    public void setLocalVideoSEI(List<QNTrackInfo> trackInfos,
                                 String message,
                                 byte[] uuid,
                                 int repeatCount) {
        if (trackInfos == null) {
            Logger.warn(TAG, "Track infos can not be null");
            return;
        }

        List<TrackProducer> targetTrackProducers = new ArrayList<>();

        for (QNTrackInfo trackInfo : trackInfos) {
            // Audio tracks are logged and skipped, and video tracks that are not local producers
            // are skipped silently.
            if (trackInfo.isAudio()) {
                Logger.warn(TAG, "Can't send sei message with audio track : " + trackInfo.getTrackId());
                continue;
            }

            if (trackInfo instanceof TrackProducer) {
                targetTrackProducers.add((TrackProducer) trackInfo);
            }
        }

        if (targetTrackProducers.isEmpty()) {
            Logger.warn(TAG, "No valid tracks for sei sending");
            return;
        }

        // The publisher is created here if needed, so SEI can be set before any publish call has
        // made one.
        Publisher pubPc = getPublisher();
        if (pubPc == null) {
            Logger.error(TAG, "sendSEIMessage(), fail to create pub-pc!");
            return;
        }
        pubPc.sendSei(targetTrackProducers, message, uuid, repeatCount);
    }

    private void updateRoomState(QNRoomState newState) {
        // Plain transitions are reported with code 0 and an empty message.
        updateRoomStateWithCode(newState, 0, "");
    }

    private void updateRoomStateWithCode(QNRoomState newState, int code, String message) {
        // A repeated state is ignored entirely, so for example two RECONNECTING events give one
        // listener call and one report.
        if (this.roomState == newState) {
            return;
        }

        Logger.info(TAG, "updateRoomState() " + newState.name());
        // The field changes at once while the listener is told later on the main thread, so
        // getRoomState() can show the new state before onRoomStateChanged runs.
        this.roomState = newState;
        mainHandler.post(() -> {
            if (eventListener != null) {
                eventListener.onRoomStateChanged(newState);
            }
        });
        // The report uses the enum ordinal, so reordering QNRoomState would change the reported
        // values.
        EventReporter.getInstance().reportRoomState(newState.ordinal(), code, message);
    }

    private void initAudio(Context appContext) {
        AudioDeviceListener audioDeviceListener = new AudioRouteListener();
        this.audioDeviceManager = AudioDeviceManager.create(appContext.getApplicationContext(), rtcSetting);
        // The route listener is attached before start(), so route changes from the start onward
        // are forwarded.
        this.audioDeviceManager.setAudioDeviceListener(audioDeviceListener);
        this.audioDeviceManager.start();
    }

    private void releaseAudio() {
        if (audioDeviceManager != null) {
            // The listener is detached before release so that route changes during release do not
            // reach the engine.
            this.audioDeviceManager.setAudioDeviceListener((AudioDeviceListener) null);
            this.audioDeviceManager.release();
        }
    }

    private void notifyError(EngineError error) {
        if (error == null) {
            return;
        }

        // Errors are logged and reported even with no app listener; only the onError delivery
        // depends on it.
        Logger.error(TAG, "notifyError() " + error.toString());
        EventReporter.getInstance().reportError(error.getCode(), error.getMessage());

        if (eventListener == null) {
            return;
        }

        // The listener is checked again inside the task because destroy() may clear it before the
        // task runs.
        mainHandler.post(() -> {
            if (eventListener != null) {
                eventListener.onError(error.getCode(), error.getMessage());
            }
        });
    }

    /**
     * Each WebRTC log line goes both to logcat at the matching level and to the file log with a
     * one-letter label and the calling thread's id.
     */
    private class LogBridge implements Loggable {

        @Override
        public void onLogMessage(String message, Logging.Severity severity, String tag) {
            this.logToConsole(message, tag, severity);
            QNFileLogHelper.getInstance().onLogMessage(severityLabel(severity), tag, message,
                    android.os.Process.myTid());
        }

        void logToConsole(String message, String tag, Logging.Severity severity) {
            switch (severity) {
                case LS_VERBOSE:
                    Log.v(tag, message);
                    break;
                case LS_INFO:
                    Log.i(tag, message);
                    break;
                case LS_WARNING:
                    Log.w(tag, message);
                    break;
                case LS_ERROR:
                    Log.e(tag, message);
                    break;
                // Any severity not listed above, such as LS_NONE, is written at debug level.
                default:
                    Log.d(tag, message);
                    break;
            }
        }

        String severityLabel(Logging.Severity severity) {
            switch (severity) {
                case LS_VERBOSE:
                    return "V";
                case LS_INFO:
                    return "I";
                case LS_WARNING:
                    return "W";
                case LS_ERROR:
                    return "E";
                default:
                    // Severities without their own letter are labeled N in the file log.
                    return "N";
            }
        }
    }

    /**
     * Forwards track-component errors unchanged to notifyError.
     */
    private class ErrorListener implements ComponentErrorListener {

        @Override
        public void onError(@NonNull EngineError error) {
            notifyError(error);
        }
    }

    private class SignalingListener implements SignalingEventListener {

        @Override
        public void onConnected() {
            // A signaling connection lets the room manager carry on with the join; room state
            // changes then come from RoomListener.
            roomManager.onSignalingConnected();
        }

        @Override
        public void onReconnecting(int code, String message) {
            // The code and message are kept only for the state report.
            updateRoomStateWithCode(QNRoomState.RECONNECTING, code, message);
        }

        @Override
        public void onError(@NonNull EngineError error) {
            // Codes 20110 and 20100 both reset the room to IDLE and reach the app as 20111 with
            // the original message; any other code is passed on unchanged without a state change.
            if (error.getCode() == 20110) {
                updateRoomStateWithCode(QNRoomState.IDLE, error.getCode(), error.getMessage());
                Logger.error(TAG, "sdk inner error, " + error.toString());
                notifyError(new EngineError(20111, error.getMessage()));
            } else if (error.getCode() == 20100) {
                updateRoomStateWithCode(QNRoomState.IDLE, error.getCode(), error.getMessage());
                Logger.error(TAG, "sdk inner error, " + error.toString());
                notifyError(new EngineError(20111, error.getMessage()));
            } else {
                notifyError(error);
            }
        }

        @Override
        public void onClosed(int code, String message) {
            // Any close resets the room to IDLE; onRoomLeft fires only when leaveRoom set the
            // flag, which is cleared so a later unrequested close does not fire it again.
            updateRoomStateWithCode(QNRoomState.IDLE, code, message);

            if (leavingRoom) {
                leavingRoom = false;
                mainHandler.post(() -> {
                    if (eventListener != null) {
                        eventListener.onRoomLeft();
                    }
                });
            }
        }
    }

    private class RoomListener implements RoomEventListener {

        @Override
        public void onEngineError(@NonNull EngineError error) {
            // Codes 20103 and 20111 reset the room to IDLE first; every error, those included, is
            // then passed to the app.
            if (error.getCode() == 20103) {
                updateRoomStateWithCode(QNRoomState.IDLE, error.getCode(), error.getMessage());
            } else if (error.getCode() == 20111) {
                updateRoomStateWithCode(QNRoomState.IDLE, error.getCode(), error.getMessage());
            }

            notifyError(error);
        }

        @Override
        public void onConnected() {
            updateRoomState(QNRoomState.CONNECTING);
        }

        @Override
        public void onDisconnected() {
            // A previous state of RECONNECTING yields RECONNECTED, any other yields CONNECTED;
            // peers that already exist are then told the room is connected.
            if (roomState == QNRoomState.RECONNECTING) {
                updateRoomState(QNRoomState.RECONNECTED);
            } else {
                updateRoomState(QNRoomState.CONNECTED);
            }

            if (publisher != null) {
                publisher.onRoomConnected();
            }
            if (subscriber != null) {
                subscriber.onRoomConnected();
            }
        }

        @Override
        public void onError(int reason) {
            Logger.info(TAG, "onRoomClosed : " + reason);
            // 房间已关闭：丢弃 pc 引用，并销毁本地创建的 master track
            publisher = null;
            subscriber = null;

            // All recorded master tracks are destroyed, and the map is cleared only after the
            // loop, so it is not changed while being iterated.
            for (TrackProducer producer : publishedTracks.values()) {
                roomManager.destroyTrack(producer);
            }
            publishedTracks.clear();
            // 同时停止混音
            if (audioMixingManager != null) {
                audioMixingManager.stopAudioMixing();
            }
        }

        @Override
        public void onPeerJoined(@NonNull RemotePeer remotePeer) {
            // Remote peer events are posted to the main thread, and the listener is checked when
            // each task runs.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserJoined(remotePeer.getUserId(), remotePeer.getUserData());
                }
            });
        }

        @Override
        public void onPeerLeft(@NonNull RemotePeer remotePeer) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserLeft(remotePeer.getUserId());
                }
            });
        }

        @Override
        public void onPeerPublished(@NonNull RemotePeer remotePeer) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserReconnecting(remotePeer.getUserId());
                }
            });
        }

        @Override
        public void onPeerUnpublished(@NonNull RemotePeer remotePeer) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserReconnected(remotePeer.getUserId());
                }
            });
        }

        @Override
        public void onTracksAdded(@NonNull List<QNTrackInfo> tracks) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onLocalPublished(tracks);
                }
            });
        }

        @Override
        public void onTracksRemoved(@NonNull List<QNTrackInfo> tracks) {
            Logger.info(TAG, "onLocalPublishedFailed()");
            removePublishedTracks(tracks);
        }

        @Override
        public void onTracksMuted(@NonNull List<QNTrackInfo> tracks) {
            Logger.info(TAG, "onLocalUnPublished()");
            removePublishedTracks(tracks);
        }

        /**
         * Only tracks recorded by createMasterTrack are destroyed, matched by local id; tracks the
         * app built itself are left for the app to destroy.
         */
        private void removePublishedTracks(@NonNull List<QNTrackInfo> tracks) {
            for (QNTrackInfo info : tracks) {
                if (!(info instanceof TrackProducer)) {
                    continue;
                }

                TrackProducer producer = (TrackProducer) info;
                String trackId = producer.getLocalId();
                // The containsKey guard stops a track from being destroyed twice if it is reported
                // more than once.
                if (publishedTracks.containsKey(trackId)) {
                    roomManager.destroyTrack(producer);
                    publishedTracks.remove(trackId);
                }
            }
        }

        @Override
        public void onTracksUnmuted(@NonNull List<QNTrackInfo> tracks) {
            Logger.info(TAG, "onMuteLocalTracks()");
        }

        @Override
        public void onUserTracksAdded(@NonNull String remoteUserId,
                                      @NonNull List<QNTrackInfo> tracks) {
            // The listener hears of the new tracks before auto-subscribe runs, and both happen in
            // the same main-thread task, so subscribeTracks runs on the main thread.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemotePublished(remoteUserId, tracks);
                }

                if (autoSubscribe) {
                    subscribeTracks(tracks);
                }
            });
        }

        @Override
        public void onUserTracksRemoved(@NonNull String remoteUserId,
                                        @NonNull List<QNTrackInfo> tracks) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUnpublished(remoteUserId, tracks);
                }
            });
        }

        @Override
        public void onUserTracksMuted(@NonNull String remoteUserId,
                                      @NonNull List<QNTrackInfo> tracks) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserMuted(remoteUserId, tracks);
                }
            });
        }

        @Override
        public void onUserTracksUnmuted(@NonNull String remoteUserId,
                                        @NonNull List<QNTrackInfo> tracks) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onSubscribed(remoteUserId, tracks);
                }
            });
        }

        @Override
        public void onUserTracksChanged(String remoteUserId, List<QNTrackInfo> tracks) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onSubscribedProfileChanged(remoteUserId, tracks);
                }
            });
        }

        @Override
        public void onTrackReceived(String remoteUserId, MediaStreamTrack track) {
            // The received track is only logged; rendering is attached through setRenderWindow.
            Logger.info(TAG, "remote media track added " + track.id());
        }

        @Override
        public void onStatistics(QNStatisticsReport report) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onStatisticsUpdated(report);
                }
            });
        }

        @Override
        public void onRemoteStatistics(List<QNStatisticsReport> remoteStatistics) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteStatisticsUpdated(remoteStatistics);
                }
            });
        }

        @Override
        public void onUserLeft(String reason) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onKickedOut(reason);
                }
            });
        }

        @Override
        public void onCustomMessages(List<QNCustomMessage> messages) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    // All messages in a batch are delivered in order within one main-thread task.
                    for (QNCustomMessage message : messages) {
                        eventListener.onMessageReceived(message);
                    }
                }
            });
        }

        @Override
        public void onUserDataUpdated(String userId) {
            Logger.info(TAG, "transport ready, id " + userId);
        }

        @Override
        public void onUserJoined(String rtmpUrl) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onCreateForwardJobSuccess(rtmpUrl);
                }
            });
        }

        @Override
        public void onUserPublished(String rtmpUrl) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onCreateMergeJobSuccess(rtmpUrl);
                }
            });
        }
    }

    private class AudioRouteListener implements AudioDeviceListener {

        @Override
        public void onAudioRouteChanged(QNAudioDevice routeSet) {
            // The route change is reported even when no app listener is set.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onAudioRouteChanged(routeSet);
                }
            });

            EventReporter.getInstance().reportAudioRoute(true, routeSet.name());
        }
    }

    private class MergeStreamCallback implements SignalingResponseCallback {

        @Override
        public void onResponse(@NonNull SignalingCommand command,
                               @NonNull EngineError error,
                               @NonNull JSONObject msg) {
            // Code 0 means success and is silent; any other code becomes onError.
            if (error.getCode() != 0) {
                Logger.warn(TAG, "SetMergeStreamLayouts fail: " + error.toString());
                notifyError(error);
            }
        }

        @Override
        public void onTimeout(@NonNull SignalingCommand command,
                              @NonNull EngineError error,
                              JSONObject msg) {

        }
    }

    private class KickOutCallback implements SignalingResponseCallback {
        private String userId;
        /**
         * Set when the callback is built, just before the request is sent, so the report can
         * measure from the request time.
         */
        private long startTime;

        KickOutCallback(String userId) {
            this.startTime = System.currentTimeMillis();
            this.userId = userId;
        }

        @Override
        public void onResponse(@NonNull SignalingCommand command,
                               @NonNull EngineError error,
                               @NonNull JSONObject msg) {
            // Every response is reported, failures included, before the result is checked.
            EventReporter.getInstance().reportKickOut(userId, startTime, error);

            if (error.getCode() != 0) {
                Logger.warn(TAG, "KickOutUser fail: " + error.toString());
                notifyError(error);
                return;
            }

            // A response without a command is logged as an error, one with a different command is
            // ignored, and a matching one is only logged with the id read back from the response.
            String retCmd = msg.optString("command");
            if (retCmd.isEmpty()) {
                Logger.error(TAG, "Error message: " + msg);
                return;
            }

            if (!retCmd.equals(SignalingCommand.CONTROL_KICK_OUT_USER.value())) {
                return;
            }

            String userId = msg.optString("playerid");
            Logger.debug(TAG, "kick out user: " + userId + ", done");
        }

        @Override
        public void onTimeout(@NonNull SignalingCommand command,
                              @NonNull EngineError error,
                              JSONObject msg) {

        }
    }
}
