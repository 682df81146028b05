/*
 * Implements the QNRTCEngine public API by wiring together an audio manager, a WebRTC peer
 * connection factory, a signal client, a room client and capture sources, all built in the
 * constructor. Public calls check room state and arguments, resolve track references through the
 * room client, then pass the work to lazily created publish and subscribe peer clients, to the
 * camera capturer, or to signal messages. Room state lives in roomState and changes only through
 * setRoomState, which is driven by the signal and room callback adapters; isRoomConnected reads it
 * to gate most operations. Listener and join-result notifications are posted to the main looper,
 * and destroy tears the parts down in a fixed order.
 */
package com.qiniu.droid.rtc.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.qiniu.droid.rtc.QNAudioDataCallback;
import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioMixingManager;
import com.qiniu.droid.rtc.QNAudioSourceCallback;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNCaptureVideoCallback;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNJoinResultCallback;
import com.qiniu.droid.rtc.QNLocalAudioPacketCallback;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.QNRTCEngine;
import com.qiniu.droid.rtc.QNRTCEngineEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRTCUser;
import com.qiniu.droid.rtc.QNRemoteAudioCallback;
import com.qiniu.droid.rtc.QNRemoteAudioPacketCallback;
import com.qiniu.droid.rtc.QNRoomState;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.QNTrackInfoBuilder;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNVideoDataCallback;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.capture.CameraCapturer;
import com.qiniu.droid.rtc.capture.ExternalVideoCapturer;
import com.qiniu.droid.rtc.capture.VideoCapturer;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.model.QNForwardJob;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.peer.PublishPeerClient;
import com.qiniu.droid.rtc.peer.SubscribePeerClient;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceListener;
import com.qiniu.droid.rtc.renderer.audio.AudioFormatConverter;
import com.qiniu.droid.rtc.renderer.audio.AudioMixingManagerImpl;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioManager;
import com.qiniu.droid.rtc.report.EventReporter;
import com.qiniu.droid.rtc.room.LocalTrack;
import com.qiniu.droid.rtc.room.RemoteTrack;
import com.qiniu.droid.rtc.room.RemoteUser;
import com.qiniu.droid.rtc.room.RemoteVideoTrack;
import com.qiniu.droid.rtc.room.RoomClient;
import com.qiniu.droid.rtc.room.RoomEventListener;
import com.qiniu.droid.rtc.room.TrackInfoBuilderImpl;
import com.qiniu.droid.rtc.signal.SignalCallback;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalMessageType;
import com.qiniu.droid.rtc.signal.SignalResponseCallback;
import com.qiniu.droid.rtc.util.DeviceInfoHelper;
import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.PeerConnectionFactoryHelper;
import com.qiniu.droid.rtc.util.QNRTCLogger;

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
 * Engine implementation that owns every native and Java resource for one session; a single
 * instance holds at most one publish and one subscribe peer connection at a time.
 */
public class RtcEngineImpl extends QNRTCEngine {
    private final EglBase eglBase;
    /**
     * Surface views initialized for remote video tracks, kept only so destroy can release them;
     * being a set, registering the same view twice keeps one entry.
     */
    private final Set<QNSurfaceView> renderViews = new HashSet<>();
    /**
     * Texture views initialized for remote video tracks, kept for release in destroy just like
     * renderViews.
     */
    private final Set<QNTextureView> textureViews = new HashSet<>();
    /**
     * Holds the master local tracks that publish, publishAudio and publishVideo create, keyed by
     * local id, so they can be destroyed when their publish fails, when they are unpublished, or
     * when the room closes.
     */
    private final Map<String, LocalTrack> remoteTracks = new HashMap<>();
    /**
     * Bound to the main looper; every listener and join-result notification is posted through it,
     * so apps receive callbacks on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context appContext;
    private QNRTCSetting rtcSetting;
    private QNRTCEngineEventListener eventListener;
    private BeautyWatermarkProcessor beautyWatermark;
    private CameraCapturer cameraManager;
    private RTCAudioManager audioManager;
    private CaptureSourceManager videoManager;
    private RoomClient trackManager;
    private SignalClient signalClient;
    private PublishPeerClient publishPc;
    private SubscribePeerClient subscribePc;
    /**
     * Set by leave and consumed by onDisconnected, so onRoomLeft fires only for a disconnect that
     * the app asked for, and only once.
     */
    private boolean leavingRoom;
    /**
     * State before the latest change, read by the runnable posted in setRoomState to recognise a
     * failed join, which is a move from CONNECTING to IDLE.
     */
    private QNRoomState previousRoomState = QNRoomState.IDLE;
    private QNRoomState roomState = QNRoomState.IDLE;
    private String roomToken;
    private String userData;
    private PeerConnectionFactory peerFactory;
    private QNSurfaceView localRenderWindow;
    private QNAudioMixingManager mixingManager;
    private AudioFormatConverter audioConverter;
    /**
     * Set by joinInternal, and cleared on the main thread once onJoined or onError has been
     * delivered, so each join reports at most once.
     */
    private volatile QNJoinResultCallback joinCallback;
    /**
     * Defaults to true in the constructor and is read on the main thread in onRemotePublished to
     * decide whether new remote tracks are subscribed automatically.
     */
    private volatile boolean autoSubscribe;

    /**
     * Construction order matters: device info and the AEC preference are applied to the settings
     * before anything reads them, the audio manager exists before the factory that needs its audio
     * device module, and the signal client exists before the room client that uses it.
     */
    public RtcEngineImpl(Context context, QNRTCSetting setting, QNRTCEngineEventListener listener) {
        eglBase = EglBase.create();
        appContext = context.getApplicationContext();
        beautyWatermark = new BeautyWatermarkProcessor(appContext);
        // 初始化为空的 beauty 参数
        beautyWatermark.setBeauty(null);
        // A null setting falls back to a default QNRTCSetting, so later code can use rtcSetting
        // without null checks.
        rtcSetting = setting != null ? setting : new QNRTCSetting();
        setEventListener(listener);
        autoSubscribe = true;
        // apply aec settings
        DeviceInfoHelper.getInstance().init(appContext);
        // AEC3 can only be switched on here, never off; it must happen before reportSetting and
        // before the factory, which both receive rtcSetting.
        if (DeviceInfoHelper.getInstance().isAec3Preferred()) {
            rtcSetting.setAEC3Enabled(true);
        }
        EventReporter.getInstance().init(appContext);
        EventReporter.getInstance().reportSetting(rtcSetting.toJsonObjectForSetting());
        DeviceInfoHelper.getInstance().logDeviceInfo();

        // 初始化音频(音频对 peerFactory 有初始化前置依赖)
        initAudio(appContext);

        // init peer factory
        peerFactory = PeerConnectionFactoryHelper.create(appContext,
                new LogRouter(),
                audioManager.getAudioDeviceModule(),
                eglContext(),
                rtcSetting
        );
        // init signal client
        SignalCallbackAdapter signalCallback = new SignalCallbackAdapter();
        // The signal client reports its events through SignalCallbackAdapter, which turns them
        // into room state changes.
        signalClient = new SignalClient(signalCallback);

        // init room client
        RoomCallbackAdapter roomCallback = new RoomCallbackAdapter();
        // The room client shares the factory and the signal client, and later creates the publish
        // and subscribe peer clients that this engine caches.
        trackManager = new RoomClient(appContext, rtcSetting, roomCallback, peerFactory, signalClient);

        ErrorAdapter errorCallback = new ErrorAdapter();
        // Capture errors reach the app through ErrorAdapter, which forwards them to notifyError.
        videoManager = new CaptureSourceManager(appContext, eglContext(), peerFactory, rtcSetting, errorCallback);
        // The capturer registered for VIDEO_CAMERA is cast to CameraCapturer; every camera control
        // method in this class then goes through this one instance.
        cameraManager = (CameraCapturer) videoManager.getCapturer(QNSourceType.VIDEO_CAMERA);
        // The beauty and watermark processor is attached only to camera frames, so setBeauty and
        // the watermark calls have no effect on screen or external video.
        cameraManager.setVideoProcessor(beautyWatermark);

        audioConverter = new AudioFormatConverter();
    }

    /**
     * Shared EGL context handed to the factory, the capture manager and every render view
     * initialized here; released in destroy.
     */
    private EglBase.Context eglContext() {
        return eglBase.getEglBaseContext();
    }

    /**
     * Returns null if the room client fails to create the connection, so callers check for it;
     * onRoomClosed drops the cached instance, so the next call after a room close builds a fresh
     * one.
     */
    private PublishPeerClient getPublishPc() {
        // 发布连接采用延迟创建策略, 直到其首次发布 track 时创建
        if (publishPc == null) {
            publishPc = trackManager.createPublishPeerClient();
        }
        return publishPc;
    }

    /**
     * Same lazy pattern as getPublishPc; onRoomClosed also sets this cache to null.
     */
    private SubscribePeerClient getSubscribePc() {
        // 订阅连接采用延迟创建策略, 直到首次订阅 track 时创建
        if (subscribePc == null) {
            subscribePc = trackManager.createSubscribePeerClient();
        }
        return subscribePc;
    }

    @Override
    public QNTrackInfoBuilder createTrackInfoBuilder() {
        // Each call returns a new builder bound to this engine, the settings, the capture manager
        // and the room client; the create methods below all go through it.
        return new TrackInfoBuilderImpl(this, rtcSetting, videoManager, trackManager);
    }

    @Override
    public QNTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig builder) {
        // The config bitrate is scaled by 1000 before reaching the builder, so a config value of
        // 64 becomes 64000.
        return createTrackInfoBuilder()
                .setSourceType(QNSourceType.AUDIO)
                .setBitrate(builder.getBitrate() * 1000)
                .setTag(builder.getTag())
                .create();
    }

    @Override
    public QNTrack createCustomAudioTrack(QNCustomAudioTrackConfig builder) {
        // Custom audio uses the same AUDIO source type as the microphone track; only the tag and
        // the scaled bitrate come from the config.
        return createTrackInfoBuilder()
                .setSourceType(QNSourceType.AUDIO)
                .setBitrate(builder.getBitrate() * 1000)
                .setTag(builder.getTag())
                .create();
    }

    @Override
    public QNTrack createCameraVideoTrack(QNCameraVideoTrackConfig builder) {
        return createTrackInfoBuilder()
                .setSourceType(QNSourceType.VIDEO_CAMERA)
                .setVideoEncodeFormat(builder.getVideoEncodeFormat())
                .setBitrate(builder.getBitrate() * 1000)
                .enableMultiStream(builder.isMultiStreamEnabled())
                .setTag(builder.getTag())
                .create();
    }

    @Override
    public QNTrack createScreenVideoTrack(QNScreenVideoTrackConfig builder) {
        // Screen tracks are the only kind here that also pass a preview format to the builder.
        return createTrackInfoBuilder()
                .setSourceType(QNSourceType.VIDEO_SCREEN)
                .setVideoPreviewFormat(builder.getPreviewFormat())
                .setVideoEncodeFormat(builder.getVideoEncodeFormat())
                .setBitrate(builder.getBitrate() * 1000)
                .enableMultiStream(builder.isMultiStreamEnabled())
                .setTag(builder.getTag())
                .create();
    }

    @Override
    public QNTrack createCustomVideoTrack(QNCustomVideoTrackConfig builder) {
        // VIDEO_EXTERNAL tracks get their frames from pushVideoBuffer instead of a device.
        return createTrackInfoBuilder()
                .setSourceType(QNSourceType.VIDEO_EXTERNAL)
                .setVideoEncodeFormat(builder.getVideoEncodeFormat())
                .setBitrate(builder.getBitrate() * 1000)
                .enableMultiStream(builder.isMultiStreamEnabled())
                .setTag(builder.getTag())
                .create();
    }

    @Override
    public void destroyTrack(QNTrack localTrack) {
        // Only tracks created by this engine are LocalTrack instances; anything else, including
        // null, is logged and ignored.
        if (localTrack instanceof LocalTrack) {
            trackManager.destroyTrack((LocalTrack) localTrack);
        } else {
            QNRTCLogger.warn("QNRTCEngine", "destroyTrack(), dummy param");
        }
    }

    /**
     * Builds a master track for the given source and records it in remoteTracks, so the
     * publish-failure, unpublish and room-close callbacks can destroy it later.
     */
    private QNTrack createMasterTrack(QNSourceType sourceType) {
        QNTrack track = createTrackInfoBuilder()
                .setSourceType(sourceType)
                .setMaster(true)
                .create();
        // If the builder returns something other than a LocalTrack, the track is returned but not
        // recorded, and the cleanup callbacks will not touch it.
        if (track instanceof LocalTrack) {
            LocalTrack localTrack = (LocalTrack) track;
            remoteTracks.put(localTrack.getLocalId(), localTrack);
        }
        return track;
    }

    @Override
    public void setAutoSubscribe(boolean autoSubscribe) {
        this.autoSubscribe = autoSubscribe;
    }

    @Override
    public void startCapture() {
        // Kept as an alias of startCameraCapture; stopCapture pairs with it.
        startCameraCapture();
    }

    @Override
    public void setCapturePreviewWindow(QNSurfaceView window) {
        // A null window is ignored, so the current preview window stays attached.
        if (window == null) {
            QNRTCLogger.warn("QNRTCEngine", "skip setLocalWindow, dummy param");
            return;
        }

        // Re-setting the current window returns early, so it is not released and then initialized
        // again.
        if (window == localRenderWindow) {
            QNRTCLogger.warn("QNRTCEngine", "skip setLocalWindow, duplicated");
            return;
        }
        // release stale view first
        if (localRenderWindow != null) {
            // The old window is released before the new one is initialized, so one local preview
            // at a time holds the EGL context.
            localRenderWindow.release();
        }
        localRenderWindow = window;
        // init new surface view
        localRenderWindow.init(eglContext(), null);
        // Aspect-fill scaling crops the frame to fill the view instead of letterboxing it.
        localRenderWindow.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        // update camera manager
        cameraManager.setPreviewWindow(window);
    }

    @Override
    public void setCaptureVideoCallBack(QNCaptureVideoCallback captureVideoCallBack) {
        // Forwarded as is to the camera capturer; no null check is made here.
        cameraManager.setCaptureVideoCallback(captureVideoCallBack);
    }

    @Override
    public void stopCapture() {
        stopCameraCapture();
    }

    @Override
    public void startCameraCapture() {
        QNRTCLogger.info("QNRTCEngine", "startCameraCapture()");
        // Camera capture starts only when the camera capturer exists.
        if (cameraManager != null) {
            // Clears any image pushed through pushCameraTrackWithImage, so live camera frames
            // replace the still image.
            cameraManager.pushImage((QNImage) null);
            // The capture size and format come from the camera preview format in the settings.
            cameraManager.startCapture(rtcSetting.getCameraPreviewFormat());
        }
    }

    @Override
    public void stopCameraCapture() {
        QNRTCLogger.info("QNRTCEngine", "stopCameraCapture()");
        // Unlike startCameraCapture, this does not check cameraManager for null.
        cameraManager.stopCapture();
    }

    @Override
    public void setRenderWindow(QNTrack track, QNSurfaceView window) {
        QNRTCLogger.info("QNRTCEngine", "setRenderWindow()");
        // A null track is logged and ignored, whatever the window is.
        if (track == null) {
            QNRTCLogger.warn("QNRTCEngine", "skip setRenderWindow, dummy param");
            return;
        }

        // Audio tracks have nothing to render, so they are skipped with a warning.
        if (!QNTrackKind.VIDEO.equals(track.getTrackKind())) {
            QNRTCLogger.warn("QNRTCEngine", "skip setRenderWindow for audio track");
            return;
        }

        // Only remote video tracks are rendered through this method; the local camera preview uses
        // setCapturePreviewWindow instead.
        if (track instanceof RemoteVideoTrack) {
            // A null window skips initialization and registration, but it is still handed to the
            // track below.
            if (window != null) {
                window.init(eglContext(), null);
                window.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                // Registered so destroy can release the view; the view is initialized on every
                // call, even if it was registered before.
                renderViews.add(window);
            }

            // 设置渲染窗口
            RemoteVideoTrack renderTrack = (RemoteVideoTrack) track;
            renderTrack.setRenderWindow(window);
        } else {
            QNRTCLogger.warn("QNRTCEngine", "skip setRenderWindow, invalidate track, it seems impossible, just add log in case.");
        }
    }

    @Override
    public void setRenderTextureWindow(QNTrack track, QNTextureView window) {
        // Mirrors setRenderWindow for TextureView targets, with the same checks and with
        // registration in textureViews.
        QNRTCLogger.info("QNRTCEngine", "setRenderTextureWindow()");
        if (track == null) {
            QNRTCLogger.warn("QNRTCEngine", "skip setRenderWindow, dummy param");
            return;
        }

        if (!QNTrackKind.VIDEO.equals(track.getTrackKind())) {
            QNRTCLogger.warn("QNRTCEngine", "skip setRenderWindow for audio track");
            return;
        }

        if (track instanceof RemoteVideoTrack) {
            if (window != null) {
                window.init(eglContext(), null);
                window.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                textureViews.add(window);
            }

            // 设置渲染窗口
            RemoteVideoTrack renderTrack = (RemoteVideoTrack) track;
            renderTrack.setRenderTextureWindow(window);
        } else {
            QNRTCLogger.warn("QNRTCEngine", "skip setRenderWindow, invalidate track, it seems impossible, just add log in case.");
        }
    }

    @Override
    public void setLocalAudioPacketCallback(QNTrack track, QNLocalAudioPacketCallback callback) {
        // Both the null check and the audio check are logged as errors; only local tracks then
        // proceed.
        if (track == null || !track.isAudio()) {
            QNRTCLogger.error("QNRTCEngine", "track null or is not audio track when invoke setLocalAudioPacketCallback");
            return;
        }

        if (track instanceof LocalTrack) {
            // The callback is set on the producer that the room client finds by the track's local
            // id, not on the track object itself.
            trackManager.getTrackProducer(((LocalTrack) track).getLocalId()).setLocalAudioPacketCallback(callback);
        }
    }

    @Override
    public void setRemoteAudioPacketCallback(QNTrack track, QNRemoteAudioPacketCallback callback) {
        // The remote track is looked up again by track id in the room client, so the callback goes
        // to the instance the room client holds; unknown ids are ignored silently.
        if (track == null || !track.isAudio()) {
            QNRTCLogger.error("QNRTCEngine", "track null or is not audio track when invoke QNRemoteAudioPacketCallback");
            return;
        }

        if (track instanceof RemoteTrack) {
            RemoteTrack remoteTrack = trackManager.findRemoteTrack(track.getTrackID());
            if (remoteTrack != null) {
                remoteTrack.setAudioPacketCallback(callback);
            }
        }
    }

    @Override
    public void setRemoteAudioCallback(QNTrack track, QNRemoteAudioCallback callback) {
        // A null callback is ignored too, so this method cannot clear a callback that was set
        // before; nothing is logged.
        if (track == null || TextUtils.isEmpty(track.getTrackID()) || callback == null) {
            return;
        }

        RemoteTrack remoteTrack = trackManager.findRemoteTrack(track.getTrackID());

        // The room client's copy decides the kind, so a track id that now belongs to a non-audio
        // track is skipped.
        if (remoteTrack == null || !QNTrackKind.AUDIO.equals(remoteTrack.getTrackKind())) {
            return;
        }
        remoteTrack.setAudioCallback(callback);
    }

    @Override
    public void setAudioVolumeCallback(QNTrack track, QNAudioVolumeCallback callback) {
        // Local audio volume is reported through the audio manager keyed by the track, while
        // remote volume is set on the room client's track instance.
        if (track == null || !track.isAudio()) {
            QNRTCLogger.error("QNRTCEngine", "track null or is not audio track when invoke setAudioVolumeCallback");
            return;
        }

        if (track instanceof LocalTrack) {
            audioManager.setAudioVolumeCallback(track, callback);
        } else if (track instanceof RemoteTrack) {
            RemoteTrack remoteTrack = trackManager.findRemoteTrack(track.getTrackID());
            if (remoteTrack != null) {
                remoteTrack.setAudioVolumeCallback(callback);
            }
        }
    }

    @Override
    public void setEventListener(QNRTCEngineEventListener listener) {
        // May be called at any time; posted notifications read the field when they run, so a later
        // change takes effect even for events already queued.
        this.eventListener = listener;
    }

    @Override
    public QNRoomState getRoomState() {
        return roomState;
    }

    /**
     * Both CONNECTED and RECONNECTED count as connected, so operations keep working after a
     * reconnect.
     */
    private boolean isRoomConnected() {
        return roomState == QNRoomState.CONNECTED || roomState == QNRoomState.RECONNECTED;
    }

    @Override
    public void joinRoom(String roomToken, String userData) {
        // Legacy alias; join and joinRoom both pass through joinInternal without a callback.
        join(roomToken, userData);
    }

    @Override
    public void join(String roomToken, String userData) {
        joinInternal(roomToken, userData, null);
    }

    /**
     * Joining is accepted only from IDLE; in any other state the callback, if given, gets error
     * 20112 and nothing is sent. The result arrives later through setRoomState once the room
     * client reports CONNECTED or a failure.
     */
    public void joinInternal(String roomToken, String userData, QNJoinResultCallback callback) {
        QNRTCLogger.info("QNRTCEngine", "join()");
        if (roomState != QNRoomState.IDLE) {
            if (callback != null) {
                callback.onError(20112, "join when room state is " + roomState.name());
            }
            QNRTCLogger.error("QNRTCEngine", "join room when room state is " + roomState.name());
            return;
        }
        // Stored before the room client is asked to join, so any state change caused by the join
        // can already find the callback.
        this.joinCallback = callback;
        // 设置 token
        this.roomToken = roomToken;
        this.userData = userData;

        // 连接 signal server
        trackManager.join(this.roomToken, this.userData);
    }

    @Override
    public void publish() {
        QNRTCLogger.info("QNRTCEngine", "publish()");
        // Unlike publishInternal, a failure here goes to the listener through notifyError with
        // code 20500.
        if (!isRoomConnected()) {
            notifyError(new RtcError(20500, "Please invoke joinRoom() first ! Can't publish when roomState is not connected"));
            return;
        }

        // 校验, 防重复发布
        List<QNTrack> noPublishedTracks = new ArrayList<>();
        // For each kind a master track is created only if none exists yet. If a master audio track
        // is already there, only a new camera master is created and published.
        LocalTrack masterTrack = trackManager.findLocalTrackByKind(QNTrackKind.AUDIO, true);
        if (masterTrack != null) {
            QNRTCLogger.error("QNRTCEngine", "already publish master audio track");
        } else {
            noPublishedTracks.add(createMasterTrack(QNSourceType.AUDIO));
        }

        masterTrack = trackManager.findLocalTrackByKind(QNTrackKind.VIDEO, true);
        if (masterTrack != null) {
            QNRTCLogger.error("QNRTCEngine", "already publish master video track");
        } else {
            noPublishedTracks.add(createMasterTrack(QNSourceType.VIDEO_CAMERA));
        }

        // If both masters already exist, the list stays empty and nothing is published.
        if (!noPublishedTracks.isEmpty()) {
            publishTracks(noPublishedTracks);
        }
    }

    @Override
    public void unPublish() {
        QNRTCLogger.info("QNRTCEngine", "unPublish()");
        // Either master may be missing and then is null; unpublish skips null entries, so the call
        // is harmless when nothing was published.
        LocalTrack masterAudio = trackManager.findLocalTrackByKind(QNTrackKind.AUDIO, true);
        LocalTrack masterVideo = trackManager.findLocalTrackByKind(QNTrackKind.VIDEO, true);

        unPublishTracks(Arrays.asList(new QNTrack[]{masterAudio, masterVideo}));
    }

    @Override
    public void publishAudio() {
        QNRTCLogger.info("QNRTCEngine", "publishAudio()");
        if (!isRoomConnected()) {
            notifyError(new RtcError(20500, "Please invoke joinRoom() first ! Can't publish audio when roomState is not connected"));
            return;
        }

        // A second publishAudio is logged and ignored instead of creating a duplicate master.
        LocalTrack masterTrack = trackManager.findLocalTrackByKind(QNTrackKind.AUDIO, true);
        if (masterTrack != null) {
            QNRTCLogger.error("QNRTCEngine", "already publish master audio track");
            return;
        }

        // The new master is recorded in remoteTracks by createMasterTrack before publishing
        // starts.
        publishTracks(Collections.singletonList(createMasterTrack(QNSourceType.AUDIO)));
    }

    @Override
    public void muteLocalAudio(boolean mute) {
        QNRTCLogger.info("QNRTCEngine", "muteLocalAudio() " + mute);
        // Muting needs the master audio track; tracks created through the track-level API are not
        // affected.
        LocalTrack track = trackManager.findLocalTrackByKind(QNTrackKind.AUDIO, true);
        if (track == null) {
            QNRTCLogger.warn("QNRTCEngine", "mute local audio error, can't find master audio track!!");
            return;
        }
        // The flag is set on the track first, so the mute request sent next carries the new state;
        // if no publish connection exists yet, muteTracks stops and only this local flag changes.
        track.setMuted(mute);
        muteTracks(Collections.<QNTrack>singletonList(track));
    }

    @Override
    public void unPublishAudio() {
        QNRTCLogger.info("QNRTCEngine", "unPublishAudio()");
        // A missing master yields a single null entry, which unpublish skips.
        unPublishTracks(Collections.<QNTrack>singletonList(trackManager.findLocalTrackByKind(QNTrackKind.AUDIO, true)));
    }

    @Override
    public void publishVideo() {
        QNRTCLogger.info("QNRTCEngine", "publishVideo()");
        if (!isRoomConnected()) {
            notifyError(new RtcError(20500, "Please invoke joinRoom() first ! Can't publish video when roomState is not connected"));
            return;
        }
        LocalTrack masterTrack = trackManager.findLocalTrackByKind(QNTrackKind.VIDEO, true);
        if (masterTrack != null) {
            QNRTCLogger.error("QNRTCEngine", "already publish master video track");
            return;
        }

        // Publishes a camera-sourced master video track created through createMasterTrack.
        publishTracks(Collections.singletonList(createMasterTrack(QNSourceType.VIDEO_CAMERA)));
    }

    @Override
    public void muteLocalVideo(boolean mute) {
        QNRTCLogger.info("QNRTCEngine", "muteLocalVideo() " + mute);
        LocalTrack track = trackManager.findLocalTrackByKind(QNTrackKind.VIDEO, true);
        if (track == null) {
            QNRTCLogger.warn("QNRTCEngine", "mute local video error, can't find master video track!!");
            return;
        }
        track.setMuted(mute);
        muteTracks(Collections.<QNTrack>singletonList(track));
    }

    @Override
    public void unPublishVideo() {
        QNRTCLogger.info("QNRTCEngine", "unPublishVideo()");
        unPublishTracks(Collections.<QNTrack>singletonList(trackManager.findLocalTrackByKind(QNTrackKind.VIDEO, true)));
    }

    // ********************************************* Track 级别接口 *********************************************
    @Override
    public void publishTracks(List<QNTrack> tracks) {
        // Track-level aliases all end in the list form of publish, unpublish, subscribe or
        // unsubscribe.
        publish(tracks);
    }

    @Override
    public void unPublishTracks(List<QNTrack> tracks) {
        unpublish(tracks);
    }

    @Override
    public void publish(QNTrack... tracks) {
        // The varargs are copied into an ArrayList so the list form receives a modifiable list.
        publish(new ArrayList<>(Arrays.asList(tracks)));
    }

    @Override
    public void publish(List<QNTrack> tracks) {
        publishInternal(null, tracks);
    }

    /**
     * A null callback is allowed; errors are then only logged. Codes 20112 (not connected), 10053
     * (null or empty list) and 20113 (no publish connection) are passed to the callback.
     */
    public void publishInternal(QNPublishResultCallback callback, List<QNTrack> tracks) {
        QNRTCLogger.info("QNRTCEngine", "publish()");
        if (!isRoomConnected()) {
            QNRTCLogger.error("QNRTCEngine", "Please invoke joinRoom() first ! Can't publish tracks when roomState is not connected");
            if (callback != null) {
                callback.onError(20112, "Can't publish tracks when connection state is not connected");
            }
            return;
        }

        if (tracks == null || tracks.isEmpty()) {
            QNRTCLogger.warn("QNRTCEngine", "publish(), trackList null or empty!");
            if (callback != null) {
                callback.onError(10053, "TrackList null or empty!");
            }
            return;
        }

        List<LocalTrack> streams = new ArrayList<>();

        // Tracks not created by this engine are dropped silently, so the list handed on may be
        // shorter than the input.
        for (QNTrack track : tracks) {
            if (track instanceof LocalTrack) {
                streams.add((LocalTrack) track);
            }
        }

        // Publishing is the point where the publish connection is created if none exists.
        PublishPeerClient publishConn = getPublishPc();
        if (publishConn == null) {
            QNRTCLogger.error("QNRTCEngine", "publish(), fail to create pub-pc!");
            if (callback != null) {
                callback.onError(20113, "Fail to create pub-pc!");
            }
            return;
        }

        // The same "User" label is passed by every publish, unpublish, subscribe and unsubscribe
        // call in this class.
        publishConn.publish(streams, "User", callback);
    }

    @Override
    public void unpublish(QNTrack... tracks) {
        unpublish(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * Unlike publish, unpublishing does not check the room state; each track is matched by track
     * id against the local tracks the room client knows.
     */
    @Override
    public void unpublish(List<QNTrack> tracks) {
        QNRTCLogger.info("QNRTCEngine", "unpublish()");

        if (tracks == null || tracks.isEmpty()) {
            QNRTCLogger.warn("QNRTCEngine", "unpublish(), trackList null or empty!");
            return;
        }

        List<LocalTrack> localTracks = new ArrayList<>();
        for (QNTrack track : tracks) {
            // Null entries are skipped, which lets unPublish and the audio/video variants pass a
            // missing master safely.
            if (track == null) {
                continue;
            }

            if (TextUtils.isEmpty(track.getTrackID())) {
                QNRTCLogger.warn("QNRTCEngine", "unpublish(), skip item, it's trackId null or empty!");
                continue;
            }

            LocalTrack existTrack = trackManager.findLocalTrack(track.getTrackID());
            if (existTrack != null) {
                localTracks.add(existTrack);
            } else {
                QNRTCLogger.warn("QNRTCEngine", "unpublish(), can't find related track, id : " + track.getTrackID());
            }
        }

        // Reads the cached field instead of getPublishPc, so unpublishing never creates a
        // connection; if nothing was ever published, the call ends here.
        if (publishPc == null) {
            QNRTCLogger.error("QNRTCEngine", "unpublish(), fail to get pub-pc!");
            return;
        }

        publishPc.unpublish(localTracks, "User");
    }

    @Override
    public void muteTracks(List<QNTrack> tracks) {
        QNRTCLogger.info("QNRTCEngine", "muteTracks()");
        if (tracks == null || tracks.isEmpty()) {
            QNRTCLogger.warn("QNRTCEngine", "unPublishTracks, trackList null or empty!");
            return;
        }

        // Each entry is used directly if it is a LocalTrack; otherwise it is looked up by its
        // track id.
        List<LocalTrack> localTracks = new ArrayList<>();
        for (QNTrack track : tracks) {
            LocalTrack existTrack;
            if (track instanceof LocalTrack) {
                existTrack = (LocalTrack) track;
            } else {
                existTrack = trackManager.findLocalTrack(track.getTrackID());
            }
            if (existTrack != null) {
                localTracks.add(existTrack);
            } else {
                QNRTCLogger.warn("QNRTCEngine", "muteTracks, can't find track, id : " + track.getTrackID());
            }
        }

        // As in unpublish, no connection is created just to mute; without one the request is
        // dropped after logging.
        if (publishPc == null) {
            QNRTCLogger.error("QNRTCEngine", "muteTracks(), fail to get pub-pc!");
            return;
        }

        publishPc.mute(localTracks);
    }

    @Override
    public void subscribeTracks(List<QNTrack> tracks) {
        subscribe(tracks);
    }

    /**
     * Resolves each entry to the room client's remote track and asks the existing subscribe
     * connection to update them; the connection is not created here.
     */
    @Override
    public void updateSubscribeTracks(List<QNTrack> tracks) {
        QNRTCLogger.info("QNRTCEngine", "updateSubscribeTracks()");
        if (!isRoomConnected()) {
            QNRTCLogger.error("QNRTCEngine", "updateSubscribeTracks, Please invoke joinRoom() first !");
            return;
        }

        if (tracks == null || tracks.isEmpty()) {
            QNRTCLogger.warn("QNRTCEngine", "updateSubscribeTracks, trackList null or empty!");
            return;
        }

        List<RemoteTrack> localTracks = new ArrayList<>();

        for (QNTrack track : tracks) {
            if (track == null) {
                continue;
            }

            // A RemoteTrack is used as passed; any other entry is resolved through its user id and
            // track id, and entries whose user or track is unknown are logged and skipped.
            RemoteTrack remoteTrack = null;
            if (track instanceof RemoteTrack) {
                remoteTrack = (RemoteTrack) track;
            } else {
                String userId = track.getUserID();
                String trackId = track.getTrackID();

                RemoteUser remoteUser = trackManager.findRemoteUser(userId);
                if (remoteUser != null) {
                    remoteTrack = remoteUser.findTrack(trackId);
                }
            }
            if (remoteTrack != null) {
                localTracks.add(remoteTrack);
            } else {
                QNRTCLogger.warn("QNRTCEngine", "updateSubscribeTracks, can't find track, id : " + track.getTrackID());
            }
        }

        // Without an earlier subscribe there is no connection, so updates are dropped.
        if (subscribePc == null) {
            QNRTCLogger.error("QNRTCEngine", "updateSubscribeTracks(), fail to get sub-pc!");
            return;
        }

        subscribePc.updateSubscribe(localTracks);
    }

    @Override
    public void unSubscribeTracks(List<QNTrack> tracks) {
        unsubscribe(tracks);
    }

    @Override
    public void subscribe(QNTrack... tracks) {
        subscribe(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * Requires a connected room; entries are resolved to remote tracks in the same way as
     * updateSubscribeTracks.
     */
    @Override
    public void subscribe(List<QNTrack> tracks) {
        QNRTCLogger.info("QNRTCEngine", "subscribe()");
        if (!isRoomConnected()) {
            QNRTCLogger.error("QNRTCEngine", "Please invoke joinRoom() first ! Can't subscribe when roomState is not connected");
            return;
        }

        if (tracks == null || tracks.isEmpty()) {
            QNRTCLogger.warn("QNRTCEngine", "subscribe, trackList null or empty!");
            return;
        }

        List<RemoteTrack> localTracks = new ArrayList<>();
        for (QNTrack track : tracks) {
            RemoteTrack remoteTrack = null;
            if (track instanceof RemoteTrack) {
                remoteTrack = (RemoteTrack) track;
            } else {
                String userId = track.getUserID();
                String trackId = track.getTrackID();

                RemoteUser remoteUser = trackManager.findRemoteUser(userId);
                if (remoteUser != null) {
                    remoteTrack = remoteUser.findTrack(trackId);
                }
            }
            if (remoteTrack != null) {
                localTracks.add(remoteTrack);
            } else {
                QNRTCLogger.warn("QNRTCEngine", "subscribe, can't find track, id : " + track.getTrackID());
            }
        }

        // Subscribing is the point where the subscribe connection is created if none exists.
        SubscribePeerClient subscribeConn = getSubscribePc();
        if (subscribeConn == null) {
            QNRTCLogger.error("QNRTCEngine", "subscribe(), fail to create sub-pc!");
            return;
        }

        subscribeConn.subscribe(localTracks, "User");
    }

    @Override
    public void unsubscribe(QNTrack... tracks) {
        unsubscribe(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * Requires a connected room and resolves entries the same way as subscribe; it uses the cached
     * connection only, so nothing is unsubscribed if none exists.
     */
    @Override
    public void unsubscribe(List<QNTrack> tracks) {
        QNRTCLogger.info("QNRTCEngine", "unsubscribe()");
        if (!isRoomConnected()) {
            QNRTCLogger.error("QNRTCEngine", "Please invoke joinRoom() first ! Can't unsubscribe when roomState is not connected");
            return;
        }

        if (tracks == null || tracks.isEmpty()) {
            QNRTCLogger.warn("QNRTCEngine", "unsubscribe(), trackList null or empty!");
            return;
        }
        List<RemoteTrack> localTracks = new ArrayList<>();
        for (QNTrack track : tracks) {
            RemoteTrack remoteTrack = null;
            if (track instanceof RemoteTrack) {
                remoteTrack = (RemoteTrack) track;
            } else {
                String userId = track.getUserID();
                String trackId = track.getTrackID();

                RemoteUser remoteUser = trackManager.findRemoteUser(userId);
                if (remoteUser != null) {
                    remoteTrack = remoteUser.findTrack(trackId);
                }
            }
            if (remoteTrack != null) {
                localTracks.add(remoteTrack);
            } else {
                QNRTCLogger.warn("QNRTCEngine", "unsubscribe(), can't find track, id : " + track.getTrackID());
            }
        }

        if (subscribePc == null) {
            QNRTCLogger.error("QNRTCEngine", "unsubscribe(), fail to get sub-pc!");
            return;
        }

        subscribePc.unsubscribe(localTracks, "User");
    }

    @Override
    public void leaveRoom() {
        leave();
    }

    @Override
    public void leave() {
        // The flag must be set before asking the room client to leave, because the disconnect
        // callback that reads it can follow from that call.
        leavingRoom = true;
        trackManager.leave(0);
        QNRTCLogger.debug("QNRTCEngine", "leave room isLeavingRoom " + leavingRoom);
    }

    @Override
    public List<QNTrack> getLocalTracks() {
        return trackManager.getLocalTracks();
    }

    @Override
    public List<QNTrack> getRemoteTracks(String userId) {
        // An unknown user yields an immutable empty list instead of null.
        RemoteUser remoteUser = trackManager.findRemoteUser(userId);
        if (remoteUser == null) {
            return Collections.emptyList();
        }
        return remoteUser.getTracks();
    }

    @Override
    public List<QNTrack> getRemoteTracks(String userId, boolean mustSubscribed) {
        RemoteUser remoteUser = trackManager.findRemoteUser(userId);
        if (remoteUser == null) {
            return Collections.emptyList();
        }
        // With mustSubscribed true, only subscribed tracks are returned; otherwise the subscribed
        // ones are removed from the full list. For tracks A, B and C with only B subscribed, false
        // returns A and C.
        List<QNTrack> subscribedTracks = remoteUser.getSubscribedTracks();
        if (mustSubscribed) {
            return subscribedTracks;
        } else {
            List<QNTrack> tracks = getRemoteTracks(userId);
            tracks.removeAll(subscribedTracks);
            return tracks;
        }
    }

    @Override
    public List<QNRTCUser> getRemoteUsers() {
        return trackManager.getRemoteUsers();
    }

    @Override
    public List<QNRTCUser> getUserList() {
        return trackManager.getUserList();
    }

    @Override
    public boolean isFirstUser() {
        return trackManager.isFirstUser();
    }

    /**
     * Camera operations from here on are forwarded as they are to the single camera capturer made
     * in the constructor.
     */
    @Override
    public void switchCamera(QNCameraSwitchResultCallback resultCallback) {
        cameraManager.switchCamera(resultCallback);
    }

    @Override
    public boolean turnLightOn() {
        return cameraManager.turnLightOn();
    }

    @Override
    public boolean turnLightOff() {
        return cameraManager.turnLightOff();
    }

    @Override
    public void manualFocus(float x, float y, int width, int height) {
        cameraManager.manualFocus(x, y, width, height);
    }

    @Override
    public void setExposureCompensation(int index) {
        cameraManager.setExposureCompensation(index);
    }

    @Override
    public int getMaxExposureCompensation() {
        return cameraManager.getMaxExposureCompensation();
    }

    @Override
    public int getMinExposureCompensation() {
        return cameraManager.getMinExposureCompensation();
    }

    @Override
    public void setZoom(float zoom) {
        cameraManager.setZoom(zoom);
    }

    @Override
    public List<Float> getZooms() {
        return cameraManager.getZooms();
    }

    @Override
    public void setMirror(boolean mirror) {
        cameraManager.setMirror(mirror);
    }

    @Override
    public void setPreviewMirror(boolean mirror) {
        // Mirrors only the local preview view, unlike setMirror, which goes to the camera
        // capturer; with no preview window it does nothing.
        if (localRenderWindow != null) {
            localRenderWindow.setMirror(mirror);
        }
    }

    @Override
    public void muteRemoteAudio(boolean mute) {
        audioManager.muteRemoteAudio(mute);
    }

    @Override
    public void setRemoteAudioVolume(String trackId, double volume) {
        // Null or empty ids are ignored, as are ids of unknown or non-audio tracks; the volume
        // value itself is not range-checked here.
        if (trackId == null || TextUtils.isEmpty(trackId)) {
            return;
        }

        RemoteTrack remoteTrack = trackManager.findRemoteTrack(trackId);

        if (remoteTrack == null || !QNTrackKind.AUDIO.equals(remoteTrack.getTrackKind())) {
            return;
        }
        remoteTrack.setVolume(volume);
    }

    @Override
    public void setRemoteAudioPlaybackVolume(QNTrack track, double volume) {
        // Same as setRemoteAudioVolume, but the id is taken from the track object.
        if (track == null || TextUtils.isEmpty(track.getTrackID())) {
            return;
        }

        RemoteTrack remoteTrack = trackManager.findRemoteTrack(track.getTrackID());

        if (remoteTrack == null || !QNTrackKind.AUDIO.equals(remoteTrack.getTrackKind())) {
            return;
        }
        remoteTrack.setVolume(volume);
    }

    @Override
    public void setLocalAudioRecordVolume(double volume) {
        // Accepts 0 to 10 inclusive; 10.0 is applied, while 10.5 or -0.1 is logged and ignored.
        if ((volume < 0.0f) || (volume > 10.0f)) {
            QNRTCLogger.warn("QNRTCEngine", "Not support parameter");
            return;
        }

        if (audioManager != null) {
            audioManager.setRecordVolume(volume);
        }
    }

    @Override
    public void setPreviewEnabled(boolean enable) {
        cameraManager.setPreviewEnabled(enable);
    }

    @Override
    public void setBeauty(QNBeautySetting setting) {
        beautyWatermark.setBeauty(setting);
    }

    @Override
    public void setDefaultAudioRouteToSpeakerphone(boolean defaultToSpeaker) {
        // Stored in the settings as well as applied to the audio manager, so components that read
        // rtcSetting later see the same default.
        rtcSetting.setDefaultAudioRouteToSpeakerphone(defaultToSpeaker);
        audioManager.setDefaultAudioRouteToSpeakerphone(defaultToSpeaker);
    }

    @Override
    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    @Override
    public void setAudioSourceCallback(QNAudioSourceCallback audioSourceCallback) {
        audioManager.setAudioSourceCallback(audioSourceCallback);
    }

    @Override
    public void setRemoteTracksMixedAudioCallback(QNRemoteAudioCallback audioCallback) {
        audioManager.setRemoteTracksMixedAudioCallback(audioCallback);
    }

    @Override
    public void enableStatistics() {
        // Only connections that already exist are switched on; a connection created later is not
        // affected by this call.
        if (subscribePc != null) {
            subscribePc.enableStatistics();
        }

        if (publishPc != null) {
            publishPc.enableStatistics();
        }
    }

    @Override
    public void enableStatistics(int intervalTime) {
        if (subscribePc != null) {
            subscribePc.enableStatistics(intervalTime);
        }

        if (publishPc != null) {
            publishPc.enableStatistics(intervalTime);
        }
        // Only the interval form also sets the event reporter's statistics period.
        EventReporter.getInstance().setStatisticsPeriod(intervalTime);
    }

    @Override
    public void disableStatistics() {
        if (subscribePc != null) {
            subscribePc.disableStatistics();
        }

        if (publishPc != null) {
            publishPc.disableStatistics();
        }
    }

    @Override
    public void pushVideoBuffer(String trackId, QNVideoFrame videoFrame) {
        // Frames for unknown track ids are logged and dropped.
        if (trackManager == null || videoFrame == null) {
            return;
        }
        LocalTrack stream = trackManager.findLocalTrack(trackId);
        if (stream == null) {
            QNRTCLogger.warn("QNRTCEngine", "pushVideoBuffer(), can't find related producer, id : " + trackId);
            return;
        }

        VideoCapturer producer = stream.getCapturer();
        // Only external capturers accept pushed frames; frames pushed to a camera or screen track
        // are ignored without a log.
        if (producer instanceof ExternalVideoCapturer) {
            ((ExternalVideoCapturer) producer).pushVideoFrame(videoFrame);
        }
    }

    @Override
    @Deprecated
    public void pushAudioBuffer(byte[] audioBuffer) {
        // Pushes the buffer without any format check; the overload below converts when needed.
        audioManager.pushAudioBuffer(audioBuffer);
    }

    @Override
    public void pushAudioBuffer(byte[] audioBuffer, QNAudioFormat audioBufferFormat) {
        // If the buffer already matches the audio manager's format it is passed through unchanged;
        // otherwise it is converted to that format first.
        if (audioManager.getAudioFormat().equals(audioBufferFormat)) {
            audioManager.pushAudioBuffer(audioBuffer);
        } else {
            // After destroy the converter is null, so buffers in a different format are dropped.
            if (audioConverter == null) {
                return;
            }
            byte[] dst = audioConverter.convert(audioBuffer, audioBufferFormat, /* 目标 format 决定了输出 outByteBuffer byte[] 中的数据格式*/audioManager.getAudioFormat());
            // A null conversion result is dropped instead of being pushed.
            if (dst != null) {
                audioManager.pushAudioBuffer(dst);
            }
        }
    }

    @Override
    public void createMergeJob(QNMergeJob job) {
        // Null jobs are ignored, and creation also needs a connected room; the result arrives
        // through onCreateMergeJobSuccess.
        if (job == null) {
            QNRTCLogger.warn("QNRTCEngine", "skip createMergeJob, dummy parameters");
            return;
        }

        if (!isRoomConnected()) {
            QNRTCLogger.warn("QNRTCEngine", "skip createMergeJob, connection hasn't established");
            return;
        }

        trackManager.createMergeJob(job);
    }

    @Override
    public void setMergeStreamLayouts(List<QNMergeTrackOption> options, String mergeJobId) {
        if (options == null || options.isEmpty()) {
            QNRTCLogger.warn("QNRTCEngine", "skip setMergeStreamLayouts, dummy parameters");
            return;
        }

        if (!isRoomConnected()) {
            QNRTCLogger.warn("QNRTCEngine", "skip setMergeStreamLayouts, connection hasn't established");
            return;
        }

        // The message carries an optional "id" (left out when the job id is empty) and an "add"
        // array holding each option's JSON as is.
        JSONObject jsonArgs = new JSONObject();
        if (!TextUtils.isEmpty(mergeJobId)) {
            JsonUtils.put(jsonArgs, "id", mergeJobId);
        }

        JSONArray addArray = new JSONArray();
        JSONArray settings = new JSONArray();
        for (QNMergeTrackOption option : options) {
            addArray.put(option.toJsonObject());

            // The report entry renames keys to snake_case: track_id from getTrackId, stretch_mode
            // when a stretch mode is set, and support_sei; the original trackid, stretchMode and
            // supportsei keys are then removed.
            JSONObject settingObj = option.toJsonObject();
            JsonUtils.put(settingObj, "track_id", option.getTrackId());
            if (option.getStretchMode() != null) {
                JsonUtils.put(settingObj, "stretch_mode", option.getStretchMode().getMode());
            }
            JsonUtils.put(settingObj, "support_sei", option.isSupportSEI());

            settingObj.remove("trackid");
            settingObj.remove("stretchMode");
            settingObj.remove("supportsei");

            settings.put(settingObj);
        }
        JsonUtils.put(jsonArgs, "add", addArray);

        // Responses go to MergeStreamCallback, which reports non-zero codes through notifyError.
        signalClient.send(SignalMessageType.UPDATE_MERGE_TRACKS, jsonArgs, new MergeStreamCallback());
        EventReporter.getInstance().reportMergeLayouts(mergeJobId, settings, null);
    }

    @Override
    public void removeMergeStreamLayouts(List<QNMergeTrackOption> options, String mergeJobId) {
        if (options == null || options.isEmpty()) {
            QNRTCLogger.warn("QNRTCEngine", "skip removeMergeStreamLayouts, dummy parameters");
            return;
        }

        if (!isRoomConnected()) {
            QNRTCLogger.warn("QNRTCEngine", "skip removeMergeStreamLayouts, connection hasn't established");
            return;
        }

        // Builds the same message shape as setMergeStreamLayouts but under "remove"; the report
        // entries rename only trackid to track_id.
        JSONObject jsonArgs = new JSONObject();
        if (!TextUtils.isEmpty(mergeJobId)) {
            JsonUtils.put(jsonArgs, "id", mergeJobId);
        }

        JSONArray removeArray = new JSONArray();
        JSONArray settings = new JSONArray();
        for (QNMergeTrackOption option : options) {
            removeArray.put(option.toJsonObject());

            JSONObject settingObj = option.toJsonObject();
            JsonUtils.put(settingObj, "track_id", option.getTrackId());

            settingObj.remove("trackid");
            settings.put(settingObj);
        }
        JsonUtils.put(jsonArgs, "remove", removeArray);

        signalClient.send(SignalMessageType.UPDATE_MERGE_TRACKS, jsonArgs, new MergeStreamCallback());
        EventReporter.getInstance().reportMergeLayouts(mergeJobId, null, settings);
    }

    @Override
    public void stopMergeStream(String mergeJobId) {
        // A zero delay asks for an immediate stop.
        stopMergeStream(mergeJobId, 0L);
    }

    @Override
    public void stopMergeStream(String mergeJobId, long delayTime) {
        QNRTCLogger.info("QNRTCEngine", "stopMergeStream");
        if (!isRoomConnected()) {
            QNRTCLogger.warn("QNRTCEngine", "skip stopMergeStream, connection hasn't established");
            return;
        }

        // The delay is sent as delayMillisecond; an empty job id leaves "id" out of the message.
        // No response callback is attached.
        JSONObject jsonArgs = new JSONObject();
        if (!TextUtils.isEmpty(mergeJobId)) {
            JsonUtils.put(jsonArgs, "id", mergeJobId);
        }
        JsonUtils.put(jsonArgs, "delayMillisecond", delayTime);

        signalClient.send(SignalMessageType.STOP_MERGE_STREAM, jsonArgs);
        EventReporter.getInstance().reportStopMergeStream(mergeJobId);
    }

    @Override
    public void createForwardJob(QNForwardJob job) {
        if (job == null) {
            QNRTCLogger.warn("QNRTCEngine", "skip createForwardJob, dummy parameters");
            return;
        }

        // A forward job needs at least one track; audio only, video only or both are accepted.
        if (job.getAudioTrack() == null && job.getVideoTrack() == null) {
            QNRTCLogger.warn("QNRTCEngine", "skip createForwardJob, QNForwardJob must contain one track at least");
            return;
        }

        if (!isRoomConnected()) {
            QNRTCLogger.warn("QNRTCEngine", "skip createForwardJob, connection hasn't established");
            return;
        }

        trackManager.createForwardJob(job);
    }

    @Override
    public void stopForwardJob(String forwardJobId) {
        // A zero delay asks for an immediate stop.
        stopForwardJob(forwardJobId, 0L);
    }

    @Override
    public void stopForwardJob(String forwardJobId, long delayTime) {
        QNRTCLogger.info("QNRTCEngine", "stopForwardJob");
        if (!isRoomConnected()) {
            QNRTCLogger.warn("QNRTCEngine", "skip stopForwardJob, connection hasn't established");
            return;
        }

        // Same message shape as stopMergeStream, sent as STOP_FORWARD_JOB.
        JSONObject jsonArgs = new JSONObject();
        if (!TextUtils.isEmpty(forwardJobId)) {
            JsonUtils.put(jsonArgs, "id", forwardJobId);
        }
        JsonUtils.put(jsonArgs, "delayMillisecond", delayTime);

        signalClient.send(SignalMessageType.STOP_FORWARD_JOB, jsonArgs);
        EventReporter.getInstance().reportStopForwardJob(forwardJobId);
    }

    @Override
    public void setVideoWaterMark(QNVideoWaterMark setting) {
        // The processor is created in the constructor, so these null checks only matter if it were
        // missing.
        if (null != beautyWatermark) {
            beautyWatermark.setWaterMark(setting);
        }
    }

    @Override
    public void clearVideoWaterMark() {
        if (null != beautyWatermark) {
            beautyWatermark.clearWaterMark();
        }
    }

    @Override
    public void pushCameraTrackWithImage(QNImage image) {
        // A non-null image stops the camera and then pushes the image as the frame source; null
        // restarts capture, which already clears the image, and the push below clears it again.
        if (null != image) {
            stopCapture();
        } else {
            startCapture();
        }

        cameraManager.pushImage(image);
    }

    @Override
    public void kickOutUser(String userId) {
        if (!isRoomConnected()) {
            QNRTCLogger.warn("QNRTCEngine", "skip kickOutUser, connection hasn't established");
            return;
        }

        // Sent as a CONTROL message with the kick-out command and the target under playerid;
        // KickOutCallback handles the reply.
        JSONObject jsonArgs = new JSONObject();
        JsonUtils.put(jsonArgs, "command", SignalMessageType.CONTROL_KICK_OUT_USER.getValue());
        JsonUtils.put(jsonArgs, "playerid", userId);

        signalClient.send(SignalMessageType.CONTROL, jsonArgs, new KickOutCallback(userId));
    }

    @Override
    public void destroy() {
        QNRTCLogger.debug("QNRTCEngine", "destroy()");
        // Audio is stopped first, before the room is left and the other parts are torn down.
        releaseAudio();

        // Leaves only if a session is active; the IDLE check avoids a redundant leave request.
        if (roomState != QNRoomState.IDLE) {
            leaveRoom();
        }

        if (trackManager != null) {
            trackManager.destroy();
        }

        if (videoManager != null) {
            videoManager.release();
        }

        if (signalClient != null) {
            signalClient.release();
        }

        if (localRenderWindow != null) {
            localRenderWindow.release();
            localRenderWindow = null;
        }

        // Every view registered by setRenderWindow or setRenderTextureWindow is released here,
        // before the EGL base they were initialized with.
        for (QNSurfaceView window : renderViews) {
            window.release();
        }
        renderViews.clear();

        for (QNTextureView window : textureViews) {
            window.release();
        }
        textureViews.clear();
        // Clears only the map; the master tracks themselves are destroyed when the room client is
        // destroyed above or when the room closes.
        remoteTracks.clear();

        if (beautyWatermark != null) {
            beautyWatermark.release();
        }

        // Runnables already posted re-check the listener, so events queued before destroy are
        // dropped instead of delivered.
        eventListener = null;

        if (mixingManager != null) {
            mixingManager.stopAudioMixing();
        }

        if (null != audioConverter) {
            audioConverter.release();
            audioConverter = null;
        }

        // Released after every view that used its context, then the shared factory is disposed.
        eglBase.release();
        PeerConnectionFactoryHelper.dispose();

        // The reporter and the file logger go last, so the steps above can still report and log.
        EventReporter.getInstance().release();
        QNFileLogHelper.getInstance().release();
    }

    @Override
    public QNAudioMixingManager getAudioMusicMixingManager() {
        // Created once, on first request, with the audio manager's format at that moment; a later
        // format change does not rebuild it.
        if (mixingManager == null) {
            mixingManager = new AudioMixingManagerImpl(audioManager.getAudioFormat(), audioManager);
        }
        return mixingManager;
    }

    @Override
    public void startAudioProcessingDump(String path) {
        try {
            // The file is opened for read and write, created if missing and truncated if present.
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path),
                    ParcelFileDescriptor.MODE_READ_WRITE |
                            ParcelFileDescriptor.MODE_CREATE |
                            ParcelFileDescriptor.MODE_TRUNCATE);
            // detachFd hands the raw descriptor to the factory, which then owns it; -1 sets no
            // size limit, as the inline comment says.
            peerFactory.startAecDump(fd.detachFd(), /* unlimited*/-1);
        } catch (IOException e) {
            QNRTCLogger.error("QNRTCEngine", "Can not open aecdump file", e);
        }
    }

    @Override
    public void stopAudioProcessingDump() {
        peerFactory.stopAecDump();
    }

    @Override
    public void sendMessage(List<String> userList, String messageID, String message) {
        if (!isRoomConnected()) {
            QNRTCLogger.error("QNRTCEngine", "Can't sendMessage when roomState is not connected.");
            return;
        }

        if (TextUtils.isEmpty(message)) {
            QNRTCLogger.error("QNRTCEngine", "Can't send dummy message");
            return;
        }

        // Requires a connected room and a non-empty message; the user list and message id are
        // passed on as given, tagged with type "normal".
        trackManager.sendMessage(userList, "normal", messageID, message);
    }

    @Override
    public void setLocalVideoSEI(List<QNTrack> tracks, String message, int repeatCount) {
        // Delegates with a null uuid.
        setLocalVideoSEI(tracks, message, null, repeatCount);
    }

    @Override
    public void setLocalVideoSEI(List<QNTrack> tracks, String message, byte[] uuid, int repeatCount) {
        if (tracks == null) {
            QNRTCLogger.warn("QNRTCEngine", "Track infos can not be null");
            return;
        }

        List<LocalTrack> streams = new ArrayList<>();
        // Audio tracks are skipped with a warning, and tracks not created by this engine are
        // skipped silently.
        for (QNTrack track : tracks) {
            if (track.isAudio()) {
                QNRTCLogger.warn("QNRTCEngine", "Can't send sei message with audio track : " + track.getTrackID());
            } else if (track instanceof LocalTrack) {
                streams.add((LocalTrack) track);
            }
        }
        if (streams.isEmpty()) {
            QNRTCLogger.warn("QNRTCEngine", "No valid tracks for sei sending");
            return;
        }

        // Sending SEI can create the publish connection if none exists yet.
        PublishPeerClient publishConn = getPublishPc();
        if (publishConn == null) {
            QNRTCLogger.error("QNRTCEngine", "sendSEIMessage(), fail to create pub-pc!");
            return;
        }

        publishConn.sendSEI(streams, message, uuid, repeatCount);
    }

    @Override
    public void addAudioDataCallback(QNTrack track, QNAudioDataCallback callback) {
        if (track == null || !track.isAudio()) {
            return;
        }

        // Local audio data callbacks go to the audio manager, not to a particular track, so the
        // same callback set serves every local audio track.
        if (track instanceof LocalTrack) {
            audioManager.addAudioDataCallback(callback);
        } else {
            RemoteTrack remoteTrack = trackManager.findRemoteTrack(track.getTrackID());
            if (remoteTrack == null || !QNTrackKind.AUDIO.equals(remoteTrack.getTrackKind())) {
                return;
            }
            remoteTrack.addAudioDataCallback(callback);
        }
    }

    @Override
    public void removeAudioDataCallback(QNTrack track, QNAudioDataCallback callback) {
        if (track == null || !track.isAudio()) {
            return;
        }

        if (track instanceof LocalTrack) {
            audioManager.removeAudioDataCallback(callback);
        } else {
            RemoteTrack remoteTrack = trackManager.findRemoteTrack(track.getTrackID());
            if (remoteTrack == null || !QNTrackKind.AUDIO.equals(remoteTrack.getTrackKind())) {
                return;
            }
            remoteTrack.removeAudioDataCallback(callback);
        }
    }

    @Override
    public void addVideoDataCallback(QNTrack track, QNVideoDataCallback callback) {
        if (track == null || !track.isVideo()) {
            return;
        }

        // For local tracks only the camera source is supported, and the callback is attached to
        // the camera capturer; other local sources are ignored.
        if (track instanceof LocalTrack) {
            // local video data callbacks are only supported for camera tracks
            if (((LocalTrack) track).getCapturer().getSourceType() == QNSourceType.VIDEO_CAMERA
                    && cameraManager != null) {
                cameraManager.addVideoDataCallback(callback);
            }
        } else if (track instanceof RemoteVideoTrack) {
            RemoteVideoTrack remoteTrack = (RemoteVideoTrack) track;
            remoteTrack.addVideoDataCallback(callback);
        }
    }

    @Override
    public void removeVideoDataCallback(QNTrack track, QNVideoDataCallback callback) {
        if (track == null || !track.isVideo()) {
            return;
        }

        // Mirrors addVideoDataCallback, so the removal reaches the same camera capturer or remote
        // track.
        if (track instanceof LocalTrack) {
            if (((LocalTrack) track).getCapturer().getSourceType() == QNSourceType.VIDEO_CAMERA
                    && cameraManager != null) {
                cameraManager.removeVideoDataCallback(callback);
            }
        } else if (track instanceof RemoteVideoTrack) {
            RemoteVideoTrack remoteTrack = (RemoteVideoTrack) track;
            remoteTrack.removeVideoDataCallback(callback);
        }
    }

    private void setRoomState(QNRoomState state) {
        // Plain state changes carry error code 0, which never triggers the join error path.
        setRoomState(state, 0, "");
    }

    /**
     * Setting the current state again does nothing. Otherwise the previous state is recorded,
     * notifications are posted to the main thread, and the change is reported with the state's
     * ordinal.
     */
    private void setRoomState(QNRoomState state, int errorCode, String errorInfo) {
        if (this.roomState == state) {
            return;
        }

        QNRTCLogger.info("QNRTCEngine", "updateRoomState() " + state.name());
        previousRoomState = this.roomState;
        this.roomState = state;

        // The runnable reads roomState and previousRoomState when it runs, while the listener
        // receives the captured state, so a quick second change can affect the join check.
        mainHandler.post(() -> {
            if (null != joinCallback) {
                if (this.roomState == QNRoomState.CONNECTED) {
                    joinCallback.onJoined();
                    joinCallback = null;
                } else if (this.roomState == QNRoomState.IDLE && previousRoomState == QNRoomState.CONNECTING) {
                    if (errorCode != 0) {
                        joinCallback.onError(errorCode, errorInfo);
                        joinCallback = null;
                    }
                }
            }

            if (eventListener != null) {
                eventListener.onRoomStateChanged(state);
            }
        });

        EventReporter.getInstance().reportRoomState(state.ordinal(), errorCode, errorInfo);
    }

    private void initAudio(Context context) {
        AudioDeviceAdapter audioDeviceAdapter = new AudioDeviceAdapter();
        // The audio manager is created from the application context and the current settings; its
        // device module is then used for the factory.
        audioManager = RTCAudioManager.create(context.getApplicationContext(), rtcSetting);
        // The listener is attached before start, so device changes during startup are reported
        // too.
        audioManager.setAudioDeviceListener(audioDeviceAdapter);
        audioManager.start();
    }

    private void releaseAudio() {
        if (audioManager != null) {
            // The listener is removed before stopping, so the stop triggers no further route
            // callbacks.
            audioManager.setAudioDeviceListener(null);
            audioManager.stop();
        }
    }

    private void notifyError(RtcError error) {
        // Each error is logged and reported even without a listener, but posted only when one is
        // set.
        if (error == null) {
            return;
        }

        QNRTCLogger.error("QNRTCEngine", "notifyError() " + error.toString());
        EventReporter.getInstance().reportError(error.getCode(), error.getDescription());
        if (eventListener == null) {
            return;
        }

        mainHandler.post(() -> {
            // Checked again on the main thread because destroy or setEventListener may have
            // cleared the listener after posting.
            if (eventListener != null) {
                eventListener.onError(error.getCode(), error.getDescription());
            }
        });
    }

    // ================================================ Inner Class =======================================================================================

    // 日志路由, 输出到 logcat & 文件
    private class LogRouter implements Loggable {
        @Override
        public void onLogMessage(String msg, Logging.Severity sev, String tag) {
            logToAndroid(msg, tag, sev);
            QNFileLogHelper.getInstance().onLogMessage(severityCode(sev), tag, msg, android.os.Process.myTid());
        }

        // log 到 logcat
        void logToAndroid(String msg, String tag, Logging.Severity sev) {
            // Maps WebRTC severities to logcat levels; LS_NONE and anything unknown go to debug.
            switch (sev) {
                case LS_VERBOSE:
                    Log.v(tag, msg);
                    break;
                case LS_INFO:
                    Log.i(tag, msg);
                    break;
                case LS_WARNING:
                    Log.w(tag, msg);
                    break;
                case LS_ERROR:
                    Log.e(tag, msg);
                    break;

                case LS_NONE:
                default:
                    Log.d(tag, msg);
            }
        }

        /**
         * One-letter level for the file log: LS_WARNING gives "W", and LS_NONE or anything unknown
         * gives "N".
         */
        String severityCode(Logging.Severity sev) {

            switch (sev) {
                case LS_VERBOSE:
                    return "V";
                case LS_INFO:
                    return "I";
                case LS_WARNING:
                    return "W";
                case LS_ERROR:
                    return "E";
                case LS_NONE:
                default:
                    return "N";
            }
        }
    }

    // 处理 signal 信号回调
    private class SignalCallbackAdapter implements SignalCallback {

        @Override
        public void onSignalReady() {
            // Signal readiness is handed to the room client, which continues the join from there.
            trackManager.onSignalReady();
        }

        @Override
        public void onReconnecting(int code, String msg) {
            // The code and message travel with the state; they affect the join callback only if
            // the state later reaches IDLE from CONNECTING.
            setRoomState(QNRoomState.RECONNECTING, code, msg);
        }

        @Override
        public void onError(@NonNull RtcError error) {
            // Codes 20110 and 20100 both reset the room to IDLE and reach the app as 20111 with
            // the original description; for example, 20100 gives onError(20111, description).
            // Other codes pass through as they are.
            if (error.getCode() == 20110) {
                setRoomState(QNRoomState.IDLE, error.getCode(), error.getDescription());
                QNRTCLogger.error("QNRTCEngine", "sdk inner error, " + error.toString());
                notifyError(new RtcError(20111, error.getDescription()));
            } else if (error.getCode() == 20100) {
                setRoomState(QNRoomState.IDLE, error.getCode(), error.getDescription());
                QNRTCLogger.error("QNRTCEngine", "sdk inner error, " + error.toString());
                notifyError(new RtcError(20111, error.getDescription()));
            } else {
                notifyError(error);
            }
        }

        @Override
        public void onDisconnected(int code, String msg) {
            // Every disconnect resets the room to IDLE; onRoomLeft follows only when leave set the
            // flag, and the flag is cleared so it fires once.
            setRoomState(QNRoomState.IDLE, code, msg);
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

    // 处理 房间 事件回调
    private class RoomCallbackAdapter implements RoomEventListener {

        @Override
        public void onError(@NonNull RtcError error) {
            // Codes 20103 and 20111 also reset the room to IDLE; every error, including these, is
            // then passed to notifyError.
            if (error.getCode() == 20103) {
                setRoomState(QNRoomState.IDLE, error.getCode(), error.getDescription());
            } else if (error.getCode() == 20111) {
                setRoomState(QNRoomState.IDLE, error.getCode(), error.getDescription());
            }

            notifyError(error);
        }

        @Override
        public void onConnecting() {
            // room connecting
            setRoomState(QNRoomState.CONNECTING);
        }

        @Override
        public void onConnected() {
            // room connected
            // 更新连接状态
            if (roomState == QNRoomState.RECONNECTING) {
                // Coming from RECONNECTING reports RECONNECTED; any other prior state reports
                // CONNECTED, which is what completes a pending join.
                setRoomState(QNRoomState.RECONNECTED);
            } else {
                setRoomState(QNRoomState.CONNECTED);
            }

            // Existing connections are reset on every (re)connect; connections not created yet
            // stay null.
            if (publishPc != null) {
                publishPc.reset();
            }

            if (subscribePc != null) {
                subscribePc.reset();
            }
        }

        @Override
        public void onRoomClosed(int code) {
            QNRTCLogger.info("QNRTCEngine", "onRoomClosed : " + code);
            // 复位 pc
            publishPc = null;
            subscribePc = null;

            // Master tracks are destroyed but stay in the map until destroy clears it.
            for (LocalTrack track : remoteTracks.values()) {
                trackManager.destroyTrack(track);
            }

            // Any audio mixing is stopped when the room closes.
            if (mixingManager != null) {
                mixingManager.stopAudioMixing();
            }
        }

        @Override
        public void onRemoteUserJoined(@NonNull RemoteUser user) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserJoined(user.getUserId(), user.getUserData());
                }
            });
        }

        @Override
        public void onRemoteUserLeft(@NonNull RemoteUser user) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserLeft(user.getUserId());
                }
            });
        }

        @Override
        public void onRemoteUserReconnecting(@NonNull RemoteUser user) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserReconnecting(user.getUserId());
                }
            });
        }

        @Override
        public void onRemoteUserReconnected(@NonNull RemoteUser user) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserReconnected(user.getUserId());
                }
            });

        }

        @Override
        public void onLocalPublished(@NonNull List<QNTrack> localTracks) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onLocalPublished(localTracks);
                }
            });
        }

        @Override
        public void onLocalPublishFailed(@NonNull List<QNTrack> tracks) {
            // 不 post
            QNRTCLogger.info("QNRTCEngine", "onLocalPublishedFailed()");
            // Only master tracks recorded in remoteTracks are destroyed and removed; tracks the
            // app created itself are left alone.
            for (QNTrack track : tracks) {
                if (!(track instanceof LocalTrack)) {
                    continue;
                }
                LocalTrack localTrack = (LocalTrack) track;
                String trackId = localTrack.getLocalId();
                if (remoteTracks.containsKey(trackId)) {
                    trackManager.destroyTrack(localTrack);
                    remoteTracks.remove(trackId);
                }
            }
        }

        @Override
        public void onLocalUnpublished(@NonNull List<QNTrack> tracks) {
            // 不 post
            QNRTCLogger.info("QNRTCEngine", "onLocalUnPublished()");

            // Same cleanup as a failed publish: only master tracks are destroyed and removed from
            // the map.
            for (QNTrack track : tracks) {
                if (!(track instanceof LocalTrack)) {
                    continue;
                }
                LocalTrack localTrack = (LocalTrack) track;
                String trackId = localTrack.getLocalId();
                if (remoteTracks.containsKey(trackId)) {
                    trackManager.destroyTrack(localTrack);
                    remoteTracks.remove(trackId);
                }
            }
        }

        @Override
        public void onLocalTracksMuted(@NonNull List<QNTrack> tracks) {
            // Only logged; no listener callback is made for local mutes.
            QNRTCLogger.info("QNRTCEngine", "onMuteLocalTracks()");
        }

        // ********************************************* Track 级别 *********************************************
        @Override
        public void onRemotePublished(@NonNull String userId, @NonNull List<QNTrack> tracks) {
            // The listener hears about new tracks before auto-subscription starts, and both run on
            // the main thread; subscribe then still requires a connected room.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemotePublished(userId, tracks);
                }

                if (autoSubscribe) {
                    subscribeTracks(tracks);
                }
            });
        }

        @Override
        public void onRemoteUnpublished(@NonNull String userId, @NonNull List<QNTrack> tracks) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUnpublished(userId, tracks);
                }
            });
        }

        @Override
        public void onRemoteUserMuted(@NonNull String userId, @NonNull List<QNTrack> tracks) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteUserMuted(userId, tracks);
                }
            });
        }

        @Override
        public void onSubscribed(@NonNull String userId, @NonNull List<QNTrack> tracks) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onSubscribed(userId, tracks);
                }
            });
        }

        @Override
        public void onSubscribedProfileChanged(String userId, List<QNTrack> tracks) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onSubscribedProfileChanged(userId, tracks);
                }
            });
        }

        @Override
        public void onRemoteMediaTrackAdded(String trackId, MediaStreamTrack nativeTrack) {
            // Only logged; the listener is not told about native track arrival.
            QNRTCLogger.info("QNRTCEngine", "remote media track added " + nativeTrack.id());
        }

        @Override
        public void onStatisticsUpdated(QNStatisticsReport report) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onStatisticsUpdated(report);
                }
            });
        }

        @Override
        public void onRemoteStatisticsUpdated(List<QNStatisticsReport> report) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onRemoteStatisticsUpdated(report);
                }
            });
        }

        @Override
        public void onKickedOut(String userID) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onKickedOut(userID);
                }
            });
        }

        @Override
        public void onMessageReceived(List<QNCustomMessage> messages) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    // A batch of messages is delivered one listener call per message, in list
                    // order.
                    for (QNCustomMessage message : messages) {
                        eventListener.onMessageReceived(message);
                    }
                }
            });
        }

        @Override
        public void onTransportReady(String id) {
            // Only logged; nothing waits on transport readiness here.
            QNRTCLogger.info("QNRTCEngine", "transport ready, id " + id);
        }

        @Override
        public void onCreateForwardJobSuccess(String jobId) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onCreateForwardJobSuccess(jobId);
                }
            });
        }

        @Override
        public void onCreateMergeJobSuccess(String mergeJobId) {
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onCreateMergeJobSuccess(mergeJobId);
                }
            });
        }
    }

    // 处理 video 错误回调
    private class ErrorAdapter implements ErrorListener {

        @Override
        public void onError(@NonNull RtcError error) {
            // Capture errors go straight to notifyError with no state change.
            notifyError(error);
        }
    }

    // 处理 audio 设备回调
    private class AudioDeviceAdapter implements AudioDeviceListener {

        @Override
        public void onAudioDeviceChanged(QNAudioDevice device) {
            // One device change fires both the audio route and the playback device callbacks, in
            // that order.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onAudioRouteChanged(device);
                    eventListener.onPlaybackDeviceChanged(device);
                }
            });

            // Reported on the calling thread, right away, not from the posted runnable.
            EventReporter.getInstance().reportAudioDevice(true, device.name());
        }
    }

    /**
     * Shared by the add and remove layout requests; non-zero codes in a response go to the
     * listener, and onFailure does nothing.
     */
    private class MergeStreamCallback implements SignalResponseCallback {

        @Override
        public void onResponse(@NonNull SignalMessageType type, @NonNull RtcError error, @NonNull JSONObject response) {
            if (error.getCode() != 0) {
                QNRTCLogger.warn("QNRTCEngine", "SetMergeStreamLayouts fail: " + error.toString());
                notifyError(error);
            }
        }

        @Override
        public void onFailure(@NonNull SignalMessageType type, @NonNull RtcError error, JSONObject response) {
        }
    }

    private class KickOutCallback implements SignalResponseCallback {
        private String userId;
        /**
         * Time the request was made, reported with the outcome.
         */
        private long createdAt;

        KickOutCallback(String userId) {
            this.userId = userId;
            this.createdAt = System.currentTimeMillis();
        }

        @Override
        public void onResponse(@NonNull SignalMessageType type, @NonNull RtcError error, @NonNull JSONObject data) {
            // Every response is reported, whether it succeeded or failed.
            EventReporter.getInstance().reportKickOutUser(userId, createdAt, error);

            if (error.getCode() != 0) {
                QNRTCLogger.warn("QNRTCEngine", "KickOutUser fail: " + error.toString());
                notifyError(error);
                return;
            }

            // optString returns an empty string for a missing key, so a reply without a command is
            // logged as an error.
            String cmd = data.optString("command");
            if (cmd.isEmpty()) {
                QNRTCLogger.error("QNRTCEngine", "Error message: " + data);
                return;
            }

            // Replies carrying another command are ignored; on a match only a debug line is
            // logged.
            if (!cmd.equals(SignalMessageType.CONTROL_KICK_OUT_USER.getValue())) {
                return;
            }

            String kickedPlayerID = data.optString("playerid");
            QNRTCLogger.debug("QNRTCEngine", "kick out user: " + kickedPlayerID + ", done");
        }

        @Override
        public void onFailure(@NonNull SignalMessageType type, @NonNull RtcError error, JSONObject data) {
        }
    }
}
