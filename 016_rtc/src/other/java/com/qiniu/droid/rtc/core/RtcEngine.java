/*
 * Wires together one real-time audio/video session: the constructor builds a shared EGL context,
 * the audio device manager, a peer connection factory, a signaling client, a room manager and a
 * video manager, in that order, because later parts use the earlier ones. App calls are checked
 * against connectionState and then handed to RoomManager, to track builders, or to
 * publish/subscribe connections that are created on first use. Signaling and room events come back
 * through the inner listener classes, which update connectionState and post notifications to the
 * EngineEventListener on the main looper. Camera calls go to the capturer taken from the newest
 * camera track, and destroy tears everything down, ending with the EGL context and the factory.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNClientRoleOptions;
import com.qiniu.droid.rtc.QNClientRoleResultCallback;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNDirectLiveStreamingConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNLiveStreamingErrorInfo;
import com.qiniu.droid.rtc.QNLiveStreamingListener;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNMediaRelayConfiguration;
import com.qiniu.droid.rtc.QNMediaRelayResultCallback;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingConfig;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingTrack;
import com.qiniu.droid.rtc.QNVideoCaptureConfig;
import com.qiniu.droid.rtc.QNVideoCaptureConfigPreset;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.capture.CameraSource;
import com.qiniu.droid.rtc.capture.ExternalVideoSource;
import com.qiniu.droid.rtc.capture.VideoSource;
import com.qiniu.droid.rtc.common.EngineEventListener;
import com.qiniu.droid.rtc.common.StatisticsReport;
import com.qiniu.droid.rtc.common.SubscribeProfile;
import com.qiniu.droid.rtc.common.TrackBuilder;
import com.qiniu.droid.rtc.connection.PublishConnection;
import com.qiniu.droid.rtc.connection.SubscribeConnection;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceManager;
import com.qiniu.droid.rtc.renderer.audio.AudioFormatConverter;
import com.qiniu.droid.rtc.renderer.audio.AudioRenderer;
import com.qiniu.droid.rtc.core.AudioRouteListener;
import com.qiniu.droid.rtc.report.RtcReporter;
import com.qiniu.droid.rtc.room.LocalTrackBase;
import com.qiniu.droid.rtc.room.RemoteTrackBase;
import com.qiniu.droid.rtc.room.RemoteUserImpl;
import com.qiniu.droid.rtc.room.RoomEventListener;
import com.qiniu.droid.rtc.room.RoomManager;
import com.qiniu.droid.rtc.room.TrackBuilderImpl;
import com.qiniu.droid.rtc.room.VideoTrackBase;
import com.qiniu.droid.rtc.signaling.MergeLayoutListener;
import com.qiniu.droid.rtc.signaling.SignalingCallback;
import com.qiniu.droid.rtc.signaling.SignalingClient;
import com.qiniu.droid.rtc.signaling.SignalingCommand;
import com.qiniu.droid.rtc.stats.ConnectionStats;
import com.qiniu.droid.rtc.track.LocalTrackImpl;
import com.qiniu.droid.rtc.track.RemoteTrackImpl;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.PeerConnectionFactoryBuilder;
import com.qiniu.droid.rtc.util.RtcInitializer;
import com.qiniu.droid.rtc.util.RtcLog;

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
 * Public calls and the inner callbacks share the same mutable fields (connectionState, publishPc,
 * subscribePc, publishedTracks, cameraCapturer), so a maintainer adding a caller should keep the
 * order in which they are set and cleared. Every EngineEventListener notification is posted to the
 * main looper and re-checks the listener inside the task. Errors sent to the live streaming
 * listener from the start/stop/update methods are called directly on the caller's thread instead.
 */
public class RtcEngine {
    private static final String TAG = "QNRTCEngine";

    /**
     * One EGL context serves the peer connection factory, the video manager and every render view
     * set up here. destroy releases the views before this, and releases this near the very end.
     */
    private final EglBase eglBase;
    private Context context;
    /**
     * Never null once the constructor has run: a null argument is replaced by a default
     * QNRTCSetting, and the same object is passed to the reporter, audio manager, factory, room
     * manager, video manager and track builders.
     */
    private QNRTCSetting setting;
    private RoomManager roomManager;
    /**
     * Cached after the first subscribe. onRoomClosed sets it back to null so the next subscribe
     * asks the room manager again. unsubscribe and updateRemoteTrackProfile only read it and never
     * create it.
     */
    private SubscribeConnection subscribePc;
    /**
     * Cached after the first publish or SEI send. onRoomClosed clears it, and so does switching to
     * the AUDIENCE role, so a later publish fetches a fresh one through getOrCreatePublishPc.
     */
    private PublishConnection publishPc;
    private PeerConnectionFactory peerConnectionFactory;
    private SignalingClient signaling;
    /**
     * Bound to the main looper, so every posted listener notification runs on the UI thread in the
     * order it was posted.
     */
    private final Handler mainHandler;
    /**
     * Read inside posted tasks; destroy sets it to null so tasks still waiting in the queue do
     * nothing.
     */
    private EngineEventListener eventListener;
    /**
     * Starts DISCONNECTED. joinRoom is accepted only in this state.
     */
    private QNConnectionState connectionState = QNConnectionState.DISCONNECTED;
    /**
     * Used by startCameraCapture until a camera track is created with its own capture config.
     */
    private QNVideoCaptureConfig videoCaptureConfig = QNVideoCaptureConfigPreset.CAPTURE_640x480;
    private VideoManager videoManager;
    private QNSurfaceView localSurfaceView;
    /**
     * Every view initialized with this engine's EGL context is kept here so destroy can release
     * it before the EglBase. The sets ignore a view that is added again.
     */
    private Set<QNSurfaceView> renderSurfaces = new HashSet<>();
    private Set<QNTextureView> renderTextures = new HashSet<>();
    /**
     * Null until createCameraVideoTrack runs, then replaced by each new camera track's source.
     * Most camera methods dereference it without a check.
     */
    private CameraSource cameraCapturer;
    /**
     * Built once in the constructor and attached to every camera source, so beauty and watermark
     * settings made at any time apply to camera frames.
     */
    private final VideoProcessor videoProcessor;
    /**
     * Keyed by track id. publish adds entries before the server answers; onLocalPublishFailed and
     * onLocalUnpublished use this map to decide which tracks to destroy, and onRoomClosed destroys
     * every track held here.
     */
    private Map<String, LocalTrackBase> publishedTracks = new HashMap<>();
    /**
     * Created on the first getAudioRenderer call; onRoomClosed only stops it, destroy stops,
     * releases and clears it.
     */
    private AudioRenderer audioRenderer;
    /**
     * Created in initAudioManager before the factory, because the factory is built on its audio
     * device module. Many methods dereference it without a null check.
     */
    private AudioDeviceManager audioManager;
    private QNAudioFrameListener audioFrameListener;
    /**
     * Converts pushed external audio to the device record format; set to null by destroy, after
     * which mismatched frames are dropped.
     */
    private AudioFormatConverter audioProcessor;
    /**
     * Receives live streaming start, stop, update and error events; every use checks it for null,
     * so streaming works without one.
     */
    private QNLiveStreamingListener liveStreamingListener;
    /**
     * Holds the first argument of joinRoom, which is the room token.
     */
    private String roomName;
    /**
     * Holds the second argument of joinRoom, the user data string.
     */
    private String userId;
    /**
     * Holds the time the current connect or reconnect attempt began, so recordJoinResult can
     * report how long joining took.
     */
    private JoinTimer joinTimer;
    /**
     * Volatile because it may be set from any thread and is read inside the main-thread task in
     * onRemotePublished.
     */
    private volatile boolean autoSubscribe;

    /**
     * Construction order matters: the EGL context and main handler come first, then global
     * initializers and the reporter, then the audio manager, whose audio device module the peer
     * connection factory needs. Signaling comes next, then the room manager, which needs both the
     * factory and signaling, and finally the video manager, which needs the factory, the EGL
     * context and the audio manager.
     */
    public RtcEngine(Context context, QNRTCSetting setting, EngineEventListener uiEventListener) {
        eglBase = EglBase.create();
        mainHandler = new Handler(Looper.getMainLooper());
        // Only the application context is kept, and it is also what every component built below
        // receives.
        this.context = context.getApplicationContext();
        videoProcessor = new VideoProcessor(this.context);
        // Starts the processor with no beauty setting, so frames pass without beauty processing
        // until setBeautySetting is called.
        videoProcessor.setBeautySetting(null);
        this.setting = setting == null ? new QNRTCSetting() : setting;
        setEventListener(uiEventListener);
        joinTimer = new JoinTimer();
        autoSubscribe = true;

        // The reporter must be initialized before reportSetting sends the settings JSON, and
        // prepare runs after both.
        RtcInitializer.getInstance().init(this.context);
        RtcReporter.getInstance().init(this.context);
        RtcReporter.getInstance().reportSetting(this.setting.toJsonObjectForSetting());
        RtcInitializer.getInstance().prepare();

        initAudioManager(this.context);

        // Note, invoke after initAudioManager, used AudioDeviceModule !
        peerConnectionFactory = PeerConnectionFactoryBuilder.create(this.context,
                new LogBridge(),
                audioManager.getAudioDeviceModule(),
                getEglContext(),
                this.setting);

        // The listener calls roomManager, which is assigned a few lines later, so signaling events
        // are expected only after construction finishes.
        SignalingListener signalingListener = new SignalingListener();
        signaling = new SignalingClient(signalingListener);

        RoomEventListener roomListener = new RoomListener();
        roomManager = new RoomManager(this.context, this.setting, roomListener,
                peerConnectionFactory, signaling);

        ErrorHandler errorListener = new ErrorListener();
        // VideoManager errors reach the app through ErrorListener, which calls notifyError like
        // room and signaling errors do.
        videoManager = new VideoManager(this.context, getEglContext(),
                peerConnectionFactory, audioManager, this.setting, errorListener);

        audioProcessor = new AudioFormatConverter();
    }

    private EglBase.Context getEglContext() {
        return eglBase.getEglBaseContext();
    }

    /**
     * The connection is created lazily and cached. It may be null, and callers must handle that.
     * Only publish and sendSEIMessage create it. unpublish and muteTracks read the field
     * directly, so they act only after a publish has created it.
     */
    private PublishConnection getOrCreatePublishPc() {
        if (publishPc == null) {
            publishPc = roomManager.getPublishConnection();
        }
        return publishPc;
    }

    /**
     * Cached the same way as the publish connection. Only subscribe creates it. unsubscribe and
     * updateRemoteTrackProfile need it to exist already and only log when it is null.
     */
    private SubscribeConnection getOrCreateSubscribePc() {
        if (subscribePc == null) {
            subscribePc = roomManager.getSubscribeConnection();
        }
        return subscribePc;
    }

    /**
     * A fresh builder on each call, sharing the engine's setting, video manager and room manager,
     * so tracks built with it are registered with this engine's room.
     */
    public TrackBuilder newTrackBuilder() {
        return new TrackBuilderImpl(this, setting, videoManager, roomManager);
    }

    /**
     * Allows at most one local audio track: any existing local audio track, microphone or custom,
     * makes this return null after an error log. The config is dereferenced, so it must not be
     * null. The config is reported before the track is built.
     */
    public QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        if (roomManager.getLocalTracks() != null) {
            for (QNTrack track : roomManager.getLocalTracks()) {
                if (track.isAudio()) {
                    RtcLog.error(TAG, "Can not create duplicated audio track !");
                    return null;
                }
            }
        }

        RtcReporter.getInstance().reportConfig(config);
        TrackBuilderImpl builder = (TrackBuilderImpl) newTrackBuilder()
                .setSourceType(QNSourceType.AUDIO_MICROPHONE)
                .setAudioQuality(config.getAudioQuality())
                .setCommunicationMode(config.isCommunicationModeOn())
                .setPublish(true)
                .setTag(config.getTag());
        return builder.buildMicrophoneAudioTrack();
    }

    /**
     * Shares the one-audio-track rule with the microphone track. Unlike it, the builder is marked
     * as external audio and sets neither setPublish(true) nor the communication mode, and frames
     * reach it through pushAudioFrame.
     */
    public QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        if (roomManager.getLocalTracks() != null) {
            for (QNTrack track : roomManager.getLocalTracks()) {
                if (track.isAudio()) {
                    RtcLog.error(TAG, "Can not create duplicated audio track !");
                    return null;
                }
            }
        }

        RtcReporter.getInstance().reportConfig(config);
        TrackBuilderImpl builder = (TrackBuilderImpl) newTrackBuilder()
                .setSourceType(QNSourceType.AUDIO_EXTERNAL)
                .setAudioQuality(config.getAudioQuality())
                .setExternalAudio(true)
                .setTag(config.getTag());
        return builder.buildCustomAudioTrack();
    }

    /**
     * The capture config is kept for startCameraCapture. The newest camera track's source becomes
     * the engine's camera capturer. The camera methods below call it without a null check, so they
     * require a camera track to have been created first.
     */
    public QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        TrackBuilderImpl builder = (TrackBuilderImpl) newTrackBuilder()
                .setSourceType(QNSourceType.VIDEO_CAMERA)
                .setCameraFacing(config.getCameraFacing())
                .setVideoCaptureConfig(config.getVideoCaptureConfig())
                .setVideoEncoderConfig(config.getVideoEncoderConfig())
                .setMultiProfile(config.isMultiProfileEnabled())
                .setPublish(true)
                .setTag(config.getTag());
        // Saved before the track is built, so a later startCameraCapture without arguments uses
        // this track's resolution and frame rate.
        videoCaptureConfig = config.getVideoCaptureConfig();
        QNCameraVideoTrack track = builder.buildCameraVideoTrack();
        // Assumes the builder returns a LocalTrackImpl whose video source is a CameraSource; any
        // other result would throw here.
        cameraCapturer = (CameraSource) ((LocalTrackImpl) track).getVideoSource();
        // Attaching the shared processor here is what makes setBeautySetting and setWaterMark
        // affect camera frames.
        cameraCapturer.setVideoProcessor(videoProcessor);
        return track;
    }

    /**
     * Screen and custom video tracks take only encoder, multi-profile and tag settings; their
     * frames come from screen capture or from pushVideoFrame, not from cameraCapturer.
     */
    public QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        TrackBuilderImpl builder = (TrackBuilderImpl) newTrackBuilder()
                .setSourceType(QNSourceType.VIDEO_SCREEN)
                .setVideoEncoderConfig(config.getVideoEncoderConfig())
                .setMultiProfile(config.isMultiProfileEnabled())
                .setTag(config.getTag());
        return builder.buildScreenVideoTrack();
    }

    public QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        TrackBuilderImpl builder = (TrackBuilderImpl) newTrackBuilder()
                .setSourceType(QNSourceType.VIDEO_EXTERNAL)
                .setVideoEncoderConfig(config.getVideoEncoderConfig())
                .setMultiProfile(config.isMultiProfileEnabled())
                .setTag(config.getTag());
        return builder.buildCustomVideoTrack();
    }

    /**
     * Only local tracks can be destroyed here; a remote track or null is logged and ignored.
     */
    public void destroyTrack(QNTrack track) {
        if (track instanceof LocalTrackBase) {
            roomManager.destroyLocalTrack((LocalTrackBase) track);
        } else {
            RtcLog.warn(TAG, "destroyTrack(), dummy param");
        }
    }

    /**
     * Read when remote tracks are published: when true, onRemotePublished subscribes to all of
     * them right after notifying the listener.
     */
    public void setAutoSubscribe(boolean autoSub) {
        autoSubscribe = autoSub;
    }

    /**
     * Requires a camera track to exist, because cameraCapturer is dereferenced without a null
     * check.
     */
    public void setCameraEventListener(QNCameraEventListener cameraEventListener) {
        cameraCapturer.setCameraEventListener(cameraEventListener);
    }

    /**
     * Clears any placeholder image first so live frames replace it, then starts capture with the
     * saved config. Without a camera track it only logs.
     */
    public void startCameraCapture() {
        RtcLog.info(TAG, "startCameraCapture()");
        if (cameraCapturer != null) {
            cameraCapturer.setCameraImage(null);
            cameraCapturer.startCapture(videoCaptureConfig.getWidth(),
                    videoCaptureConfig.getHeight(),
                    videoCaptureConfig.getFrameRate());
        }
    }

    /**
     * Unlike startCameraCapture this has no null check, so it needs a camera track to exist.
     */
    public void stopCameraCapture() {
        RtcLog.info(TAG, "stopCameraCapture()");
        cameraCapturer.stopCapture();
    }

    /**
     * Null tracks and audio tracks are skipped with a warning. A non-null view is initialized with
     * the shared EGL context, set to aspect-fill scaling and remembered so destroy can release it.
     * A camera track's view goes to the capturer as its local preview; other video tracks receive
     * the view themselves. A null view is passed on as is.
     */
    public void setRenderWindow(QNTrack track, QNSurfaceView video) {
        RtcLog.info(TAG, "setRenderWindow()");
        if (track == null) {
            RtcLog.warn(TAG, "skip setRenderWindow, dummy param");
            return;
        }
        if (!track.isVideo()) {
            RtcLog.warn(TAG, "skip setRenderWindow for audio track");
            return;
        }

        if (track instanceof VideoTrackBase) {
            if (video != null) {
                // Initialization runs on every call, even for a view that is already in
                // renderSurfaces.
                video.init(getEglContext(), null);
                video.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                renderSurfaces.add(video);
            }

            // Camera tracks draw through cameraCapturer, so this branch requires a camera track to
            // have been created through createCameraVideoTrack.
            if (track instanceof QNCameraVideoTrack) {
                cameraCapturer.setRenderWindow(video);
            } else {
                ((VideoTrackBase) track).setRenderWindow(video);
            }
        } else {
            RtcLog.warn(TAG, "skip setRenderWindow, invalidate track, it seems impossible, just add log in case.");
        }
    }

    /**
     * Same rules as setRenderWindow, but for texture views, which are tracked separately for
     * release.
     */
    public void setRenderTextureWindow(QNTrack track, QNTextureView video) {
        RtcLog.info(TAG, "setRenderTextureWindow()");
        if (track == null) {
            RtcLog.warn(TAG, "skip setRenderTextureWindow, dummy param");
            return;
        }
        if (!track.isVideo()) {
            RtcLog.warn(TAG, "skip setRenderTextureWindow for audio track");
            return;
        }

        if (track instanceof VideoTrackBase) {
            if (video != null) {
                video.init(getEglContext(), null);
                video.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                renderTextures.add(video);
            }

            if (track instanceof QNCameraVideoTrack) {
                cameraCapturer.setRenderWindow(video);
            } else {
                ((VideoTrackBase) track).setRenderWindow(video);
            }
        } else {
            RtcLog.warn(TAG, "skip setRenderTextureWindow, invalidate track, it seems impossible, just add log in case.");
        }
    }

    /**
     * Reads the capture volume from the audio device manager, not from any track.
     */
    public float getAudioVolume() {
        return audioManager.getMicrophoneVolume();
    }

    public void setEventListener(EngineEventListener listener) {
        eventListener = listener;
    }

    public QNConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * CONNECTED and RECONNECTED both count, so publish, subscribe, messaging and live streaming
     * keep working after a reconnect.
     */
    private boolean isConnected() {
        return connectionState == QNConnectionState.CONNECTED
                || connectionState == QNConnectionState.RECONNECTED;
    }

    /**
     * Refused unless the state is DISCONNECTED, so a second join while connecting or connected
     * only logs. This method does not change the state: it moves later through
     * RoomListener.onConnecting and onConnected, which also start and finish the join timer.
     */
    public void joinRoom(String roomToken, String userData) {
        RtcLog.info(TAG, "join()");
        if (connectionState != QNConnectionState.DISCONNECTED) {
            RtcLog.error(TAG, "join room when room connection state is " + connectionState.name());
            return;
        }
        roomName = roomToken;
        userId = userData;
        roomManager.sendJoin(roomName, userId);
    }

    /**
     * Same as publish with no callback, so failures only show in the log.
     */
    public void publish(List<QNLocalTrack> tracks) {
        publish(null, tracks);
    }

    /**
     * Checks run in a fixed order, each ending the call: not connected gives error 21002, a null
     * or empty list gives 10053, and a missing publish connection gives 21005. Items that are not
     * LocalTrackBase are skipped without an error; for example, a list of a camera track and some
     * other QNLocalTrack implementation publishes only the camera track. If filtering leaves
     * nothing, the empty list is still passed on.
     */
    public void publish(QNPublishResultCallback callback, List<QNLocalTrack> tracks) {
        RtcLog.info(TAG, "publish()");
        if (!isConnected()) {
            RtcLog.error(TAG, "Please invoke joinRoom() first ! Can't publish tracks when room is not connected");
            if (callback != null) {
                callback.onError(21002,
                        "Can't publish tracks when connection state is not connected");
            }
            return;
        }

        if (tracks == null || tracks.isEmpty()) {
            RtcLog.warn(TAG, "publish(), trackList null or empty!");
            if (callback != null) {
                callback.onError(10053, "TrackList null or empty!");
            }
            return;
        }

        List<LocalTrackBase> localTracks = new ArrayList<>();
        for (QNLocalTrack track : tracks) {
            if (!(track instanceof LocalTrackBase)) {
                continue;
            }
            localTracks.add((LocalTrackBase) track);
        }

        PublishConnection publishConnection = getOrCreatePublishPc();
        if (publishConnection == null) {
            RtcLog.error(TAG, "publish(), fail to create pub-pc!");
            if (callback != null) {
                callback.onError(21005, "Fail to create pub-pc!");
            }
        } else {
            for (LocalTrackBase track : localTracks) {
                // Tracks are recorded before the server answers, so a failed or later unpublished
                // track can be found and destroyed by removeUnpublishedTracks.
                publishedTracks.put(track.getTrackId(), track);
            }
            publishConnection.publish(localTracks, "User", callback);
        }
    }

    /**
     * Copies the varargs into a new ArrayList before delegating, so the list handed on is a
     * separate, resizable list.
     */
    public void publish(QNLocalTrack... tracks) {
        publish(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * There is no connection-state check here. Each item is matched by id against the room's local
     * tracks, so any QNLocalTrack carrying a known id works; null items, empty ids and unknown ids
     * are skipped. Nothing happens until a publish has created publishPc. Tracks are destroyed
     * later, when onLocalUnpublished arrives.
     */
    public void unpublish(List<QNLocalTrack> tracks) {
        RtcLog.info(TAG, "unpublish()");
        if (tracks == null || tracks.isEmpty()) {
            RtcLog.warn(TAG, "unpublish(), trackList null or empty!");
            return;
        }

        List<LocalTrackBase> localTracks = new ArrayList<>();
        for (QNLocalTrack track : tracks) {
            if (track == null) {
                continue;
            }

            if (TextUtils.isEmpty(track.getTrackID())) {
                RtcLog.warn(TAG, "unpublish(), skip item, it's trackId null or empty!");
                continue;
            }

            LocalTrackBase localTrack = roomManager.findLocalTrack(track.getTrackID());
            if (localTrack != null) {
                localTracks.add(localTrack);
            } else {
                RtcLog.warn(TAG, "unpublish(), can't find related track, id : " + track.getTrackID());
            }
        }

        if (publishPc == null) {
            RtcLog.error(TAG, "unpublish(), fail to get pub-pc!");
        } else {
            publishPc.unpublish(localTracks, "User");
        }
    }

    /**
     * Accepts any QNTrack: local implementations are used directly, and anything else is looked up
     * by id among the local tracks. A remote track's id finds no local track and is only logged.
     * Like unpublish, it acts only once publishPc exists.
     */
    public void muteTracks(List<QNTrack> tracks) {
        RtcLog.info(TAG, "muteTracks()");
        if (tracks == null || tracks.isEmpty()) {
            RtcLog.warn(TAG, "unPublishTracks, trackList null or empty!");
            return;
        }

        List<LocalTrackBase> localTracks = new ArrayList<>();
        for (QNTrack track : tracks) {
            LocalTrackBase localTrack = track instanceof LocalTrackBase
                    ? (LocalTrackBase) track : roomManager.findLocalTrack(track.getTrackID());
            if (localTrack != null) {
                localTracks.add(localTrack);
            } else {
                RtcLog.warn(TAG, "muteTracks, can't find track, id : " + track.getTrackID());
            }
        }

        if (publishPc == null) {
            RtcLog.error(TAG, "muteTracks(), fail to get pub-pc!");
        } else {
            publishPc.muteTracks(localTracks);
        }
    }

    public void subscribe(QNRemoteTrack... tracks) {
        subscribe(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * Each item is resolved either as a RemoteTrackBase directly or by finding its remote user by
     * user id and then the track by track id; items that fail either lookup are logged and
     * skipped. The subscribe connection is created on first use. onRemotePublished calls this on
     * the main thread when autoSubscribe is on.
     */
    public void subscribe(List<QNRemoteTrack> tracks) {
        RtcLog.info(TAG, "subscribe()");
        if (!isConnected()) {
            RtcLog.error(TAG, "Please invoke joinRoom() first ! Can't subscribe when room is not connected");
            return;
        }

        if (tracks == null || tracks.isEmpty()) {
            RtcLog.warn(TAG, "subscribe, trackList null or empty!");
            return;
        }

        List<RemoteTrackBase> subTracks = new ArrayList<>();
        for (QNRemoteTrack track : tracks) {
            RemoteTrackBase remoteTrack = null;
            if (track instanceof RemoteTrackBase) {
                remoteTrack = (RemoteTrackBase) track;
            } else {
                String remoteUserId = track.getUserID();
                String trackId = track.getTrackID();
                RemoteUserImpl remoteUser = roomManager.findRemoteUser(remoteUserId);
                if (remoteUser != null) {
                    remoteTrack = remoteUser.findRemoteTrack(trackId);
                }
            }

            if (remoteTrack != null) {
                subTracks.add(remoteTrack);
            } else {
                RtcLog.warn(TAG, "subscribe, can't find track, id : " + track.getTrackID());
            }
        }

        SubscribeConnection subscribeConnection = getOrCreateSubscribePc();
        if (subscribeConnection == null) {
            RtcLog.error(TAG, "subscribe(), fail to create sub-pc!");
        } else {
            subscribeConnection.subscribe(subTracks, "User");
        }
    }

    public void unsubscribe(QNRemoteTrack... tracks) {
        unsubscribe(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * Unlike subscribe, this never creates the subscribe connection. Without one it only logs.
     */
    public void unsubscribe(List<QNRemoteTrack> tracks) {
        RtcLog.info(TAG, "unsubscribe()");
        if (!isConnected()) {
            RtcLog.error(TAG, "Please invoke joinRoom() first ! Can't unsubscribe when room is not connected");
            return;
        }

        if (tracks == null || tracks.isEmpty()) {
            RtcLog.warn(TAG, "unsubscribe(), trackList null or empty!");
            return;
        }

        List<RemoteTrackBase> subTracks = new ArrayList<>();
        for (QNRemoteTrack track : tracks) {
            RemoteTrackBase remoteTrack = null;
            if (track instanceof RemoteTrackBase) {
                remoteTrack = (RemoteTrackBase) track;
            } else {
                String remoteUserId = track.getUserID();
                String trackId = track.getTrackID();
                RemoteUserImpl remoteUser = roomManager.findRemoteUser(remoteUserId);
                if (remoteUser != null) {
                    remoteTrack = remoteUser.findRemoteTrack(trackId);
                }
            }

            if (remoteTrack != null) {
                subTracks.add(remoteTrack);
            } else {
                RtcLog.warn(TAG, "unsubscribe(), can't find track, id : " + track.getTrackID());
            }
        }

        if (subscribePc == null) {
            RtcLog.error(TAG, "unsubscribe(), fail to get sub-pc!");
        } else {
            subscribePc.unsubscribe(subTracks, "User");
        }
    }

    /**
     * Passes 0 to the room manager and does not touch connectionState; the state only moves
     * through the listener callbacks.
     */
    public void leaveRoom() {
        roomManager.leave(0);
    }

    public List<QNTrack> getAllTracks() {
        return roomManager.getAllTracks();
    }

    public QNRemoteUser getRemoteUser(String remoteUserId) {
        return roomManager.getRemoteUser(remoteUserId);
    }

    public List<QNRemoteUser> getRemoteUsers() {
        return roomManager.getRemoteUsers();
    }

    /**
     * Teardown order matters: the audio renderer stops before the audio manager, the room is left
     * only when not already DISCONNECTED, then the room, video and signaling parts are released,
     * then every render view, all before the EGL context they were initialized with. Clearing
     * eventListener turns any still-queued notification into a no-op. The reporter and file log
     * helper are released last, since earlier steps may still log or report.
     */
    public void destroy() {
        RtcLog.debug(TAG, "destroy()");
        if (audioRenderer != null) {
            audioRenderer.stop();
            audioRenderer.release();
            audioRenderer = null;
        }
        releaseAudioManager();
        // leaveRoom runs after the audio manager has stopped; roomManager.release follows either
        // way.
        if (connectionState != QNConnectionState.DISCONNECTED) {
            leaveRoom();
        }
        if (roomManager != null) {
            roomManager.release();
        }
        if (videoManager != null) {
            videoManager.release();
        }
        if (signaling != null) {
            signaling.release();
        }
        if (localSurfaceView != null) {
            localSurfaceView.release();
            localSurfaceView = null;
        }
        // Releases every view that setRenderWindow or setRenderTextureWindow initialized, then
        // empties the sets so a view is never released twice by this engine.
        for (QNSurfaceView view : renderSurfaces) {
            view.release();
        }
        renderSurfaces.clear();
        for (QNTextureView view : renderTextures) {
            view.release();
        }
        renderTextures.clear();
        publishedTracks.clear();
        if (videoProcessor != null) {
            videoProcessor.release();
        }
        eventListener = null;

        if (audioProcessor != null) {
            audioProcessor.release();
            audioProcessor = null;
        }

        // do this at last
        eglBase.release();
        PeerConnectionFactoryBuilder.release();
        RtcReporter.getInstance().release();
        QNFileLogHelper.getInstance().release();
    }

    /**
     * This and the camera methods below forward to cameraCapturer without a null check, so each
     * needs a camera track to exist and acts on the capturer of the newest one.
     */
    public void switchCamera(QNCameraSwitchResultCallback callback) {
        cameraCapturer.switchCamera(callback);
    }

    public boolean isFlashOn() {
        return cameraCapturer.isFlashOn();
    }

    public boolean isFrontCamera() {
        return cameraCapturer.isFrontCamera();
    }

    /**
     * The point is passed together with the view size, so the capturer receives the touch in view
     * coordinates rather than sensor coordinates.
     */
    public void setFocusPosition(float x, float y, int viewWidth, int viewHeight) {
        cameraCapturer.setFocusPosition(x, y, viewWidth, viewHeight);
    }

    public void setCameraFlashMode(int flashMode) {
        cameraCapturer.setCameraFlashMode(flashMode);
    }

    public int getMaxZoom() {
        return cameraCapturer.getMaxZoom();
    }

    public int getMinZoom() {
        return cameraCapturer.getMinZoom();
    }

    public void setExposureCompensation(float value) {
        cameraCapturer.setExposureCompensation(value);
    }

    public List<Float> getZoomRatios() {
        return cameraCapturer.getZoomRatios();
    }

    public void setFlashEnabled(boolean enabled) {
        cameraCapturer.setFlashEnabled(enabled);
    }

    /**
     * Mutes at the audio device manager, so it affects device capture rather than one track
     * object.
     */
    public void setMicrophoneMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }

    /**
     * Only remote audio tracks are affected: a null or empty id returns early, and an id that is
     * unknown, local or belongs to a video track does nothing.
     */
    public void setTrackVolume(String trackId, double volume) {
        if (trackId == null || TextUtils.isEmpty(trackId)) {
            return;
        }
        RemoteTrackBase track = roomManager.findRemoteTrack(trackId);
        if (track != null && QNTrackKind.AUDIO.equals(track.getKind())) {
            track.setVolume(volume);
        }
    }

    /**
     * Accepts 0 through 10 inclusive; for example 1.5 scales microphone input, while -0.1 or 10.5
     * is only logged and ignored.
     */
    public void setVolume(double volume) {
        if (volume < 0 || volume > 10) {
            RtcLog.warn(TAG, "Not support parameter");
            return;
        }

        if (audioManager != null) {
            audioManager.setMicrophoneVolumeScale(volume);
        }
    }

    /**
     * Does nothing while audioManager is null.
     */
    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        if (audioManager != null) {
            audioManager.setMicrophoneEventListener(listener);
        }
    }

    public void setCameraMirror(boolean isMirror) {
        cameraCapturer.setCameraMirror(isMirror);
    }

    /**
     * Applies to camera frames only, since the processor is attached to camera sources in
     * createCameraVideoTrack.
     */
    public void setBeautySetting(QNBeautySetting beautySetting) {
        videoProcessor.setBeautySetting(beautySetting);
    }

    public void setSpeakerphoneOn(boolean enabled) {
        audioManager.setSpeakerphoneOn(enabled);
    }

    /**
     * The id must belong to a local track whose source is an ExternalVideoSource. A camera or
     * screen track id drops the frame without a log, an unknown id logs a warning, and a null
     * frame is ignored.
     */
    public void pushVideoFrame(String trackId, QNVideoFrame videoFrame) {
        if (roomManager != null && videoFrame != null) {
            LocalTrackBase localTrack = roomManager.findLocalTrack(trackId);
            if (localTrack != null) {
                VideoSource source = localTrack.getVideoSource();
                if (source instanceof ExternalVideoSource) {
                    ((ExternalVideoSource) source).pushFrame(videoFrame);
                }
            } else {
                RtcLog.warn(TAG, "pushVideoBuffer(), can't find related producer, id : " + trackId);
            }
        }
    }

    /**
     * A frame already in the record format is passed through. Any other format is converted to the
     * record format first. The frame is dropped when conversion returns null, or after destroy
     * has released the converter.
     */
    public void pushAudioFrame(byte[] buffer, QNAudioFormat audioFormat) {
        // The format is compared with equals against the record format, so only a frame matching
        // it exactly skips conversion.
        if (audioManager.getAudioRecordFormat().equals(audioFormat)) {
            audioManager.inputExternalAudioFrame(buffer);
        } else if (audioProcessor != null) {
            // For example, a 48 kHz stereo frame pushed while the device records at 16 kHz mono is
            // converted to 16 kHz mono before it is handed to the audio manager.
            byte[] processBuffer = audioProcessor.process(buffer,
                    audioFormat, audioManager.getAudioRecordFormat());
            if (processBuffer != null) {
                audioManager.inputExternalAudioFrame(processBuffer);
            }
        }
    }

    /**
     * Requires a connection and an existing subscribe connection; the track is matched by id among
     * remote tracks and sent alone in a one-element list, so the new profile takes effect only
     * through the subscribe connection.
     */
    public void updateRemoteTrackProfile(QNRemoteVideoTrack videoTrack) {
        RtcLog.info(TAG, "updateRemoteTrackProfile()");
        if (!isConnected()) {
            RtcLog.error(TAG, "updateRemoteTrackProfile, Please invoke joinRoom() first !");
            return;
        }
        if (videoTrack == null) {
            RtcLog.warn(TAG, "updateRemoteTrackProfile, track is null!");
            return;
        }

        if (subscribePc == null) {
            RtcLog.error(TAG, "updateRemoteTrackProfile, fail to get sub-pc!");
            return;
        }

        RemoteTrackBase remoteTrack = findRemoteTrack(videoTrack);
        if (remoteTrack != null) {
            subscribePc.updateProfiles(new ArrayList<>(Collections.singletonList(remoteTrack)));
        } else {
            RtcLog.warn(TAG, "updateRemoteTrackProfile, can't find track, id : " + videoTrack.getTrackID());
        }
    }

    /**
     * Matches by track id only; the argument must not be null.
     */
    public RemoteTrackBase findRemoteTrack(QNTrack videoTrack) {
        return roomManager.findRemoteTrack(videoTrack.getTrackID());
    }

    public void setLiveStreamingListener(QNLiveStreamingListener liveStreamingListener) {
        this.liveStreamingListener = liveStreamingListener;
    }

    /**
     * Validation order: a null config or stream id reports 10053 with an empty stream id, a config
     * with neither audio nor video track reports 10053 with its stream id, and a missing
     * connection reports 21002. These errors reach the listener directly on the caller's thread;
     * success arrives later through onCreateForwardJobSuccess on the main thread.
     */
    public void startLiveStreaming(QNDirectLiveStreamingConfig config) {
        if (config == null || config.getStreamID() == null) {
            RtcLog.warn(TAG, "QNDirectLiveStreamingConfig can not be null");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.START, 10053,
                        "Start live streaming failed because config or streamID is null.");
                liveStreamingListener.onError("", errorInfo);
            }
            return;
        }

        if (config.getAudioTrack() == null && config.getVideoTrack() == null) {
            RtcLog.warn(TAG, "skip startLiveStreaming, QNDirectLiveStreamingConfig must contain one track at least");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.START, 10053,
                        "Start live streaming failed because audio and video tracks are both null.");
                liveStreamingListener.onError(config.getStreamID(), errorInfo);
            }
            return;
        }

        if (isConnected()) {
            roomManager.startDirectLiveStreaming(config);
        } else {
            RtcLog.warn(TAG, "skip startLiveStreaming, connection hasn't established");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.START, 21002,
                        "Start live streaming failed because connection state is invalid.");
                liveStreamingListener.onError(config.getStreamID(), errorInfo);
            }
        }
    }

    /**
     * Same checks as startLiveStreaming except the track check, since tracks are set separately
     * through setTranscodingLiveStreamingTracks.
     */
    public void startTranscodingLiveStreaming(QNTranscodingLiveStreamingConfig config) {
        if (config == null || config.getStreamID() == null) {
            RtcLog.warn(TAG, "QNTranscodingLiveStreamingConfig can not be null");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.START, 10053,
                        "Start live streaming failed because config or streamID is null.");
                liveStreamingListener.onError("", errorInfo);
            }
            return;
        }

        if (isConnected()) {
            roomManager.startTranscodingLiveStreaming(config);
        } else {
            RtcLog.warn(TAG, "skip startLiveStreaming, connection hasn't established");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.START, 21002,
                        "Start live streaming failed because connection state is invalid.");
                liveStreamingListener.onError(config.getStreamID(), errorInfo);
            }
        }
    }

    /**
     * A null stream id is allowed here: the command is then sent without an id field. The stop
     * goes straight to signaling, and completion arrives through RoomListener.onStopForwardJob.
     */
    public void stopLiveStreaming(QNDirectLiveStreamingConfig config) {
        if (config == null) {
            RtcLog.warn(TAG, "QNDirectLiveStreamingConfig can not be null");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.STOP, 10053,
                        "Stop live streaming failed because config is null.");
                liveStreamingListener.onError("", errorInfo);
            }
            return;
        }

        RtcLog.info(TAG, "stopLiveStreaming");
        if (isConnected()) {
            JSONObject content = new JSONObject();
            if (!TextUtils.isEmpty(config.getStreamID())) {
                JsonUtils.put(content, "id", config.getStreamID());
            }
            signaling.sendCommand(SignalingCommand.STOP_FORWARD_JOB, content);
            RtcReporter.getInstance().reportStopForward(config.getStreamID());
        } else {
            RtcLog.warn(TAG, "skip stopLiveStreaming, connection hasn't established");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.STOP, 21002,
                        "Stop live streaming failed because connection state is invalid.");
                liveStreamingListener.onError(config.getStreamID(), errorInfo);
            }
        }
    }

    /**
     * Same flow as stopLiveStreaming, but sends STOP_MERGE_STREAM and reports a merge stop;
     * completion arrives through onStopMergeJob.
     */
    public void stopTranscodingLiveStreaming(QNTranscodingLiveStreamingConfig config) {
        if (config == null) {
            RtcLog.warn(TAG, "QNTranscodingLiveStreamingConfig can not be null");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.STOP, 10053,
                        "Stop live streaming failed because config is null.");
                liveStreamingListener.onError("", errorInfo);
            }
            return;
        }

        RtcLog.info(TAG, "stopLiveStreaming");
        if (isConnected()) {
            JSONObject content = new JSONObject();
            if (!TextUtils.isEmpty(config.getStreamID())) {
                JsonUtils.put(content, "id", config.getStreamID());
            }
            signaling.sendCommand(SignalingCommand.STOP_MERGE_STREAM, content);
            RtcReporter.getInstance().reportStopMerge(config.getStreamID());
        } else {
            RtcLog.warn(TAG, "skip stopLiveStreaming, connection hasn't established");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.STOP, 21002,
                        "Stop live streaming failed because connection state is invalid.");
                liveStreamingListener.onError(config.getStreamID(), errorInfo);
            }
        }
    }

    /**
     * Each track produces two JSON objects: the one sent to signaling under "add" keeps its own
     * toJsonObject form, while the copy given to the reporter gains track_id, stretch_mode when a
     * render mode is set, and support_sei, with the keys trackid, stretchMode and supportsei
     * removed. The server's answer is handled by a MergeLayoutCallback bound to this stream id.
     */
    public void setTranscodingLiveStreamingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> tracks) {
        if (tracks == null || tracks.isEmpty()) {
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.UPDATE, 10053,
                        "Update live streaming tracks failed because transcodingTracks is invalid.");
                liveStreamingListener.onError(streamID, errorInfo);
            }
            return;
        }

        if (isConnected()) {
            JSONObject content = new JSONObject();
            if (!TextUtils.isEmpty(streamID)) {
                JsonUtils.put(content, "id", streamID);
            }
            JSONArray rmTracks = new JSONArray();
            JSONArray addTracks = new JSONArray();
            for (QNTranscodingLiveStreamingTrack track : tracks) {
                rmTracks.put(track.toJsonObject());
                JSONObject direct = track.toJsonObject();
                JsonUtils.put(direct, "track_id", track.getTrackID());
                if (track.getRenderMode() != null) {
                    JsonUtils.put(direct, "stretch_mode", track.getRenderMode().getMode());
                }
                JsonUtils.put(direct, "support_sei", track.isSEIEnabled());
                // remove previous key
                direct.remove("trackid");
                direct.remove("stretchMode");
                direct.remove("supportsei");
                addTracks.put(direct);
            }
            JsonUtils.put(content, "add", rmTracks);

            signaling.sendCommand(SignalingCommand.UPDATE_MERGE_TRACKS, content,
                    new MergeLayoutCallback(streamID));
            RtcReporter.getInstance().reportMergeTracks(streamID, addTracks, null);
        } else {
            RtcLog.warn(TAG, "skip setTranscodingLiveStreamingTracks, connection hasn't established");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.UPDATE, 21002,
                        "Update live streaming tracks failed because connection state is invalid.");
                liveStreamingListener.onError(streamID, errorInfo);
            }
        }
    }

    /**
     * Builds the payload like setTranscodingLiveStreamingTracks but under "remove", and the
     * reported copy only swaps trackid for track_id. Both calls send UPDATE_MERGE_TRACKS; only the
     * key tells the server whether tracks are added or removed.
     */
    public void removeTranscodingLiveStreamingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> tracks) {
        if (tracks == null || tracks.isEmpty()) {
            RtcLog.warn(TAG, "skip removeTranscodingLiveStreamingTracks, dummy parameters");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.UPDATE, 10053,
                        "Update live streaming tracks failed because transcodingTracks is invalid.");
                liveStreamingListener.onError(streamID, errorInfo);
            }
            return;
        }

        if (isConnected()) {
            JSONObject content = new JSONObject();
            if (!TextUtils.isEmpty(streamID)) {
                JsonUtils.put(content, "id", streamID);
            }
            JSONArray rmTracks = new JSONArray();
            JSONArray removeTracks = new JSONArray();
            for (QNTranscodingLiveStreamingTrack track : tracks) {
                rmTracks.put(track.toJsonObject());
                JSONObject direct = track.toJsonObject();
                JsonUtils.put(direct, "track_id", track.getTrackID());
                direct.remove("trackid"); // remove previous key
                removeTracks.put(direct);
            }
            JsonUtils.put(content, "remove", rmTracks);

            signaling.sendCommand(SignalingCommand.UPDATE_MERGE_TRACKS, content,
                    new MergeLayoutCallback(streamID));
            RtcReporter.getInstance().reportMergeTracks(streamID, null, removeTracks);
        } else {
            RtcLog.warn(TAG, "skip removeTranscodingLiveStreamingTracks, connection hasn't established");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.UPDATE, 21002,
                        "Update live streaming tracks failed because connection state is invalid.");
                liveStreamingListener.onError(streamID, errorInfo);
            }
        }
    }

    /**
     * The watermark is applied by the shared video processor, so it shows on camera frames.
     */
    public void setWaterMark(QNVideoWaterMark wm) {
        if (videoProcessor != null) {
            videoProcessor.setWaterMark(wm);
        }
    }

    /**
     * A non-null image stops capture and then sets the image on the capturer; null restarts
     * capture, which already clears the image, and then sets null again. Both paths dereference
     * cameraCapturer, so a camera track must exist.
     */
    public void setCameraImage(QNImage image) {
        if (image != null) {
            stopCameraCapture();
        } else {
            startCameraCapture();
        }
        cameraCapturer.setCameraImage(image);
    }

    /**
     * Plain transitions carry code 0 and an empty message to the listener and the reporter.
     */
    private void setConnectionState(QNConnectionState state) {
        changeConnectionState(state, 0, "");
    }

    /**
     * Same-state updates are dropped, so listeners and the reporter only see real transitions. The
     * field is assigned before recordJoinResult because that method reads the new state. The
     * listener is looked up again inside the posted task, so if destroy clears it first, a queued
     * notification does nothing.
     */
    private void changeConnectionState(QNConnectionState state, int code, String msg) {
        if (connectionState == state) {
            return;
        }
        RtcLog.info(TAG, "updateConnectionState() " + state.name());
        connectionState = state;
        recordJoinResult(code, msg);
        mainHandler.post(() -> {
            if (eventListener != null) {
                eventListener.onConnectionStateChanged(state, code, msg);
            }
        });
        // The state is reported by ordinal, so reordering QNConnectionState would change the
        // values the reporter sends.
        RtcReporter.getInstance().reportConnectionState(state.ordinal(), code, msg);
    }

    /**
     * Entering CONNECTING or RECONNECTING stamps the start time, replacing any earlier stamp. Any
     * other new state with a pending stamp reports one join result and clears it: for example
     * CONNECTING at 1000 ms then CONNECTED at 1800 ms reports 1000, 1800, code 0, while CONNECTING
     * then DISCONNECTED with code 10001 reports 10001. With no stamp, nothing is reported.
     */
    private void recordJoinResult(int code, String msg) {
        boolean connecting = connectionState.equals(QNConnectionState.CONNECTING)
                || connectionState.equals(QNConnectionState.RECONNECTING);
        boolean connected = connectionState.equals(QNConnectionState.CONNECTED)
                || connectionState.equals(QNConnectionState.RECONNECTED);
        if (connecting) {
            joinTimer.joinStartMillis = System.currentTimeMillis();
        } else if (joinTimer.joinStartMillis > 0) {
            RtcLog.info(TAG, "JoinResult " + connected + " code " + code);
            RtcReporter.getInstance().reportJoinResult(joinTimer.joinStartMillis, System.currentTimeMillis(),
                    connected ? 0 : code, msg);
            joinTimer.reset();
        }
    }

    /**
     * Created lazily in the record format and reused. destroy resets it to null, so a later call
     * builds a new one.
     */
    public AudioRenderer getAudioRenderer() {
        if (audioRenderer == null) {
            audioRenderer = new AudioRenderer(audioManager.getAudioRecordFormat(), audioManager);
        }
        return audioRenderer;
    }

    /**
     * Refused while not connected or for an empty message. The type is fixed to "normal", and
     * userIds is passed on unchanged, including null.
     */
    public void sendMessage(List<String> userIds, String version, String message) {
        if (!isConnected()) {
            RtcLog.error(TAG, "Can't sendMessage when room is not connected.");
            return;
        }
        if (TextUtils.isEmpty(message)) {
            RtcLog.error(TAG, "Can't send dummy message");
            return;
        }
        roomManager.sendMessage(userIds, "normal", version, message);
    }

    public void sendSEIMessage(List<QNTrack> tracks, String id, int repeatCount) {
        sendSEIMessage(tracks, id, null, repeatCount);
    }

    /**
     * Audio tracks and non-local tracks are skipped with no error returned. Unlike publish there
     * is no connection-state check, and the publish connection is created here when missing. The
     * two-argument form sends null data.
     */
    public void sendSEIMessage(List<QNTrack> tracks, String id, byte[] data, int repeatCount) {
        if (tracks == null) {
            RtcLog.warn(TAG, "Track infos can not be null");
            return;
        }

        List<LocalTrackBase> localTracks = new ArrayList<>();
        for (QNTrack track : tracks) {
            if (track.isAudio()) {
                RtcLog.warn(TAG, "Can't send sei message with audio track : " + track.getTrackID());
                continue;
            }

            if (track instanceof LocalTrackBase) {
                localTracks.add((LocalTrackBase) track);
            }
        }

        if (localTracks.isEmpty()) {
            RtcLog.warn(TAG, "No valid tracks for sei sending");
            return;
        }

        PublishConnection publishConnection = getOrCreatePublishPc();
        if (publishConnection == null) {
            RtcLog.error(TAG, "sendSEIMessage(), fail to create pub-pc!");
        } else {
            publishConnection.sendSEIMessage(localTracks, id, data, repeatCount);
        }
    }

    /**
     * A non-null listener is remembered and added to the audio manager; null removes only the
     * remembered listener and forgets it.
     */
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        if (listener == null) {
            audioManager.removePlayFrameListener(audioFrameListener);
            audioFrameListener = null;
        } else {
            audioFrameListener = listener;
            audioManager.addPlayFrameListener(audioFrameListener);
        }
    }

    /**
     * Returns null only when roomManager is null; otherwise the room manager provides the
     * connection stats.
     */
    public ConnectionStats getStatistics() {
        return roomManager == null ? null : roomManager.getStatistics();
    }

    public void setClientConfig(QNRTCClientConfig config) {
        roomManager.setClientConfig(config);
    }

    /**
     * Switching to AUDIENCE closes the publish connection and drops the cached one before the role
     * change, so the room manager receives null; other roles receive the current connection, which
     * may also be null. A later publish creates a new connection through getOrCreatePublishPc.
     */
    public void setClientRole(QNClientRole role, QNClientRoleOptions options, QNClientRoleResultCallback callback) {
        if (role == QNClientRole.AUDIENCE) {
            roomManager.closePublishConnection(publishPc);
            publishPc = null;
        }
        roomManager.setClientRole(role, options, callback, publishPc);
    }

    /**
     * The current connection state is handed to the room manager with each relay call, and this
     * engine makes no state check of its own.
     */
    public void startMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        roomManager.startMediaRelay(configuration, connectionState, callback);
    }

    public void stopMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        roomManager.stopMediaRelay(configuration, connectionState, callback);
    }

    public void stopAllMediaRelay(QNMediaRelayResultCallback callback) {
        roomManager.stopAllMediaRelay(connectionState, callback);
    }

    /**
     * A joinStartMillis of 0 means no connect attempt is waiting to be reported.
     */
    private class JoinTimer {
        long joinStartMillis;

        void reset() {
            joinStartMillis = 0;
        }
    }

    /**
     * Sends each WebRTC log line both to logcat at the matching level and to the file log with a
     * one-letter severity and the current thread id; severities not listed go to debug in logcat
     * and are marked "N" in the file log.
     */
    private class LogBridge implements Loggable {
        @Override
        public void onLogMessage(String message, Logging.Severity severity, String tag) {
            logToLogcat(message, tag, severity);
            QNFileLogHelper.getInstance().onLogMessage(
                    severityToLetter(severity), tag, message, android.os.Process.myTid());
        }

        void logToLogcat(String message, String tag, Logging.Severity severity) {
            switch (severity) {
                case LS_ERROR:
                    Log.e(tag, message);
                    break;
                case LS_WARNING:
                    Log.w(tag, message);
                    break;
                case LS_INFO:
                    Log.i(tag, message);
                    break;
                case LS_VERBOSE:
                    Log.v(tag, message);
                    break;
                default:
                    Log.d(tag, message);
                    break;
            }
        }

        String severityToLetter(Logging.Severity severity) {
            switch (severity) {
                case LS_ERROR:
                    return "E";
                case LS_WARNING:
                    return "W";
                case LS_INFO:
                    return "I";
                case LS_VERBOSE:
                    return "V";
                default:
                    return "N";
            }
        }
    }

    /**
     * Turns signaling-level events into connection state changes and errors; a reset is passed on
     * to the room manager.
     */
    private class SignalingListener implements SignalingCallback {
        @Override
        public void onSignalingReset() {
            roomManager.onSignalingReset();
        }

        @Override
        public void onReconnecting(int errorCode, String reason) {
            changeConnectionState(QNConnectionState.RECONNECTING, errorCode, reason);
        }

        @Override
        public void onSignalingError(@NonNull RtcError error) {
            // 20110 disconnects with state code 21005 and is reported as 21005; 20100 disconnects
            // keeping 20100 in the state change but is reported as 21001; any other code is only
            // reported, and the state is left unchanged.
            if (error.getCode() == 20110) {
                changeConnectionState(QNConnectionState.DISCONNECTED,
                        21005, error.getMessage());
                RtcLog.error(TAG, "sdk inner error, " + error.toString());
                notifyError(new RtcError(21005, error.getMessage()));
            } else if (error.getCode() == 20100) {
                changeConnectionState(QNConnectionState.DISCONNECTED,
                        error.getCode(), error.getMessage());
                RtcLog.error(TAG, "sdk inner error, " + error.toString());
                notifyError(new RtcError(21001, error.getMessage()));
            } else {
                notifyError(error);
            }
        }

        @Override
        public void onDisconnected(int errorCode, String reason) {
            RtcLog.debug(TAG, "onDisconnected : [" + errorCode + ", " + reason + "]");
            // Error code 1 is passed to the state change as 0, while every other code is passed
            // through.
            if (errorCode == 1) {
                changeConnectionState(QNConnectionState.DISCONNECTED, 0, reason);
            } else {
                changeConnectionState(QNConnectionState.DISCONNECTED, errorCode, reason);
            }
        }
    }

    /**
     * Exactly these nine codes move the state to DISCONNECTED in RoomListener.onRoomError; any
     * other error is only reported.
     */
    private boolean isDisconnectError(RtcError error) {
        return error.getCode() == 10001
                || error.getCode() == 20110
                || error.getCode() == 21001
                || error.getCode() == 21003
                || error.getCode() == 10005
                || error.getCode() == 20300
                || error.getCode() == 10011
                || error.getCode() == 10022
                || error.getCode() == 10054;
    }

    /**
     * Receives room events from RoomManager; most of them are posted to the main looper and
     * re-check eventListener, since destroy may clear it first.
     */
    private class RoomListener implements RoomEventListener {
        @Override
        public void onRoomError(@NonNull RtcError error) {
            // 20110 and 20300 are shown as 21005 in the state change. notifyError below still
            // gets the original error with its original code.
            if (isDisconnectError(error)) {
                if (error.getCode() == 20110
                        || error.getCode() == 20300) {
                    changeConnectionState(QNConnectionState.DISCONNECTED,
                            21005, error.getMessage());
                } else {
                    changeConnectionState(QNConnectionState.DISCONNECTED,
                            error.getCode(), error.getMessage());
                }
            }
            notifyError(error);
        }

        @Override
        public void onConnecting() {
            setConnectionState(QNConnectionState.CONNECTING);
        }

        /**
         * A connect that follows RECONNECTING becomes RECONNECTED, so the listener can tell a
         * reconnect from a first join. Connections that already exist are then told the room is
         * connected; ones not yet created are skipped.
         */
        @Override
        public void onConnected() {
            if (connectionState == QNConnectionState.RECONNECTING) {
                setConnectionState(QNConnectionState.RECONNECTED);
            } else {
                setConnectionState(QNConnectionState.CONNECTED);
            }
            if (publishPc != null) {
                publishPc.onRoomConnected();
            }
            if (subscribePc != null) {
                subscribePc.onRoomConnected();
            }
        }

        /**
         * Dropping both cached connections makes the next publish or subscribe ask the room
         * manager for fresh ones. Every track recorded by publish is destroyed, and the audio
         * renderer is only stopped, so getAudioRenderer keeps returning the same instance.
         */
        @Override
        public void onRoomClosed(int errorCode) {
            RtcLog.info(TAG, "onRoomClosed : " + errorCode);
            publishPc = null;
            subscribePc = null;
            for (LocalTrackBase track : publishedTracks.values()) {
                roomManager.destroyLocalTrack(track);
            }
            if (audioRenderer != null) {
                audioRenderer.stop();
            }
        }

        @Override
        public void onRemoteUserJoined(@NonNull RemoteUserImpl remoteUser) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserJoined(remoteUser.getUserID(), remoteUser.getUserData());
                }
            });
        }

        @Override
        public void onRemoteUserLeft(@NonNull RemoteUserImpl remoteUser) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserLeft(remoteUser.getUserID());
                }
            });
        }

        @Override
        public void onRemoteUserReconnecting(@NonNull RemoteUserImpl remoteUser) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserReconnecting(remoteUser.getUserID());
                }
            });
        }

        @Override
        public void onRemoteUserReconnected(@NonNull RemoteUserImpl remoteUser) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserReconnected(remoteUser.getUserID());
                }
            });
        }

        @Override
        public void onLocalPublished(@NonNull List<QNTrack> tracks) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onLocalPublished(tracks);
                }
            });
        }

        /**
         * A failed publish destroys the tracks, so the app has to create new tracks before
         * publishing again.
         */
        @Override
        public void onLocalPublishFailed(@NonNull List<QNTrack> tracks) {
            RtcLog.info(TAG, "onLocalPublishedFailed()");
            removeUnpublishedTracks(tracks);
        }

        @Override
        public void onLocalUnpublished(@NonNull List<QNTrack> tracks) {
            RtcLog.info(TAG, "onLocalUnPublished()");
            removeUnpublishedTracks(tracks);
        }

        /**
         * Only tracks that publish recorded are destroyed and removed from the map; foreign
         * implementations and unknown ids are left alone, which keeps one track from being
         * destroyed twice.
         */
        private void removeUnpublishedTracks(@NonNull List<QNTrack> tracks) {
            for (QNTrack trackItem : tracks) {
                if (!(trackItem instanceof LocalTrackBase)) {
                    continue;
                }
                LocalTrackBase track = (LocalTrackBase) trackItem;
                String tag = track.getTrackId();
                if (publishedTracks.containsKey(tag)) {
                    roomManager.destroyLocalTrack(track);
                    publishedTracks.remove(tag);
                }
            }
        }

        @Override
        public void onMuteLocalTracks2(@NonNull List<QNTrack> tracks) {
            RtcLog.info(TAG, "onMuteLocalTracks()");
        }

        /**
         * The listener is told first, then, if autoSubscribe is on, all the tracks are subscribed
         * in the same main-thread task; each item must be a QNRemoteTrack or the cast in
         * toRemoteTracks throws.
         */
        @Override
        public void onRemotePublished(@NonNull String remoteUserId, @NonNull List<QNTrack> trackList) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemotePublished(remoteUserId, trackList);
                }
                if (autoSubscribe) {
                    subscribe(toRemoteTracks(trackList));
                }
            });
        }

        @Override
        public void onRemoteUnpublished(@NonNull String remoteUserId, @NonNull List<QNTrack> trackList) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUnpublished(remoteUserId, trackList);
                }
            });
        }

        @Override
        public void onRemoteUserMuted(@NonNull String remoteUserId, @NonNull List<QNTrack> trackList) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserMuted(remoteUserId, trackList);
                }
                for (QNTrack track : trackList) {
                    ((RemoteTrackImpl) track).setMuted(track.isMuted());
                }
            });
        }

        @Override
        public void onSubscribed(@NonNull String remoteUserId, @NonNull List<QNTrack> trackList) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onSubscribed(remoteUserId, trackList);
                }
            });
        }

        /**
         * Each track must be a RemoteVideoTrackImpl. Its selected subscribe profile is applied; if
         * more than one is marked selected, the last one in the list wins, and a null or empty
         * list leaves the track unchanged.
         */
        @Override
        public void onSubscribedProfileChanged(String s, List<QNTrack> list) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onSubscribedProfileChanged(s, list);
                }

                for (QNTrack track : list) {
                    RemoteVideoTrackImpl videoTrack = (RemoteVideoTrackImpl) track;
                    if (videoTrack.getSubscribeProfiles() != null
                            && !videoTrack.getSubscribeProfiles().isEmpty()) {
                        for (SubscribeProfile profile : videoTrack.getSubscribeProfiles()) {
                            if (profile.isSelected()) {
                                videoTrack.setProfile(profile.getProfile());
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onRemoteMediaTrackAdded(String userId, MediaStreamTrack mediaTrack) {
            RtcLog.info(TAG, "remote media track added " + mediaTrack.id());
        }

        @Override
        public void onRemoteStatisticsUpdated(List<StatisticsReport> statistics) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteStatisticsUpdated(statistics);
                }
            });
        }

        @Override
        public void onStatisticsUpdated(StatisticsReport statistics) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onStatisticsUpdated(statistics);
                }
            });
        }

        @Override
        public void onKickedOut(String userId) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onKickedOut(userId);
                }
            });
        }

        /**
         * Messages are delivered one call per message, in list order, within a single main-thread
         * task.
         */
        @Override
        public void onMessageReceived(List<QNCustomMessage> messages) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    for (QNCustomMessage msg : messages) {
                        eventListener.onMessageReceived(msg);
                    }
                }
            });
        }

        @Override
        public void onTransportReady(String info) {
            RtcLog.info(TAG, "transport ready, id " + info);
        }

        /**
         * Both listeners hear of a successful forward job: the engine listener as a job event and
         * the live streaming listener as a stream start.
         */
        @Override
        public void onCreateForwardJobSuccess(String s) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onCreateForwardJobSuccess(s);
                }
                if (liveStreamingListener != null) {
                    liveStreamingListener.onStarted(s);
                }
            });
        }

        @Override
        public void onStopForwardJob(String s) {
            mainHandler.post(() -> {
                if (liveStreamingListener != null) {
                    liveStreamingListener.onStopped(s);
                }
            });
        }

        /**
         * Handled like a forward job success, but for a merged transcoding stream.
         */
        @Override
        public void onCreateMergeJobSuccess(String s) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onCreateMergeJobSuccess(s);
                }
                if (liveStreamingListener != null) {
                    liveStreamingListener.onStarted(s);
                }
            });
        }

        @Override
        public void onStopMergeJob(String s) {
            mainHandler.post(() -> {
                if (liveStreamingListener != null) {
                    liveStreamingListener.onStopped(s);
                }
            });
        }

        /**
         * Every error arriving here is typed START, whatever operation caused it.
         */
        @Override
        public void onLiveStreamingError(String streamID, RtcError error) {
            mainHandler.post(() -> {
                if (liveStreamingListener != null) {
                    QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                            QNLiveStreamingErrorInfo.Type.START, error.getCode(), error.getMessage());
                    liveStreamingListener.onError(streamID, errorInfo);
                }
            });
        }

        @Override
        public void onMediaRelayStateChanged(String channelName, QNMediaRelayState state) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onMediaRelayStateChanged(channelName, state);
                }
            });
        }
    }

    /**
     * Casts each item, so a list containing a non-remote track throws ClassCastException.
     */
    private List<QNRemoteTrack> toRemoteTracks(List<QNTrack> qnTracks) {
        List<QNRemoteTrack> remoteTracks = new ArrayList<>();
        for (QNTrack qnTrack : qnTracks) {
            remoteTracks.add((QNRemoteTrack) qnTrack);
        }
        return remoteTracks;
    }

    /**
     * Logging and reporting happen even with no listener. The listener is checked again inside the
     * task because destroy may clear it before the task runs.
     */
    private void notifyError(RtcError error) {
        // Null errors are dropped before any logging or reporting happens.
        if (error == null) {
            return;
        }

        RtcLog.error(TAG, "notifyError() " + error.toString());
        RtcReporter.getInstance().reportError(error.getCode(), error.getMessage());
        if (eventListener == null) {
            return;
        }

        mainHandler.post(() -> {
            if (eventListener != null) {
                eventListener.onError(error.getCode(), error.getMessage());
            }
        });
    }

    /**
     * The route listener is set before start so route changes during startup are already reported.
     */
    private void initAudioManager(Context ctx) {
        AudioDeviceListener listener = new AudioDeviceListener();
        audioManager = AudioDeviceManager.create(ctx.getApplicationContext(), setting);
        audioManager.setAudioDeviceListener(listener);
        audioManager.start();
    }

    /**
     * Clears the listener before stopping so a stop-time route change is not posted; the reference
     * is kept, so later calls on audioManager still reach a stopped manager.
     */
    private void releaseAudioManager() {
        if (audioManager != null) {
            audioManager.setAudioDeviceListener(null);
            audioManager.stop();
        }
    }

    /**
     * Made per update request so that its result is reported against the stream id that request
     * used.
     */
    private class MergeLayoutCallback implements MergeLayoutListener {
        String streamId;

        public MergeLayoutCallback(String streamID) {
            streamId = streamID;
        }

        @Override
        public void onMergeLayoutsResult(@NonNull SignalingCommand command,
                                         @NonNull RtcError error,
                                         @NonNull JSONObject data) {
            // Code 0 means success and tells the live streaming listener the tracks were updated.
            // Otherwise the original error goes through notifyError, while the live streaming
            // listener gets 21005 when the code is 10082 and the original code in every other
            // case. The live streaming listener is called directly here, not posted to the main
            // looper.
            if (error.getCode() != 0) {
                RtcLog.warn(TAG, "SetMergeStreamLayouts fail: " + error.toString());
                notifyError(error);
                if (liveStreamingListener != null) {
                    QNLiveStreamingErrorInfo errorInfo;
                    if (error.getCode() == 10082) {
                        errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                                21005, error.getMessage());
                    } else {
                        errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                                error.getCode(), error.getMessage());
                    }
                    liveStreamingListener.onError(streamId, errorInfo);
                }
            } else {
                if (liveStreamingListener != null) {
                    liveStreamingListener.onTranscodingTracksUpdated(streamId);
                }
            }
        }

        /**
         * A failed request reaches only the live streaming listener and skips notifyError, so
         * onError on the engine listener does not fire.
         */
        @Override
        public void onMergeLayoutsFailed(@NonNull SignalingCommand command,
                                         @NonNull RtcError error,
                                         JSONObject response) {
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.UPDATE, error.getCode(), error.getMessage());
                liveStreamingListener.onError(streamId, errorInfo);
            }
        }
    }

    /**
     * Each route change is posted to the engine listener and also reported with the device's enum
     * name.
     */
    private class AudioDeviceListener implements AudioRouteListener {
        @Override
        public void onAudioRouteChanged(QNAudioDevice device) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onAudioRouteChanged(device);
                }
            });
            RtcReporter.getInstance().reportAudioRoute(true, device.name());
        }
    }

    /**
     * Lets VideoManager errors take the same logging, reporting and main-thread delivery path as
     * room and signaling errors.
     */
    private class ErrorListener implements ErrorHandler {
        @Override
        public void onError(@NonNull RtcError error) {
            notifyError(error);
        }
    }
}
