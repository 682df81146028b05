/*
 * Static facade over the RTC engine, where init creates one PeerConnectionManager and deinit tears
 * it down. Between those calls, the create methods build native track objects, configure them and
 * register them in the manager's localTracks. createClient wraps the caller's listener in
 * MainThreadClientListener, which posts every callback to the main looper. Each posted callback is
 * dropped unless the manager still reports the session id captured when the client was made. The
 * static fields manager, client, initialized and renderViews are the shared state. deinit clears
 * them in a fixed order: client, views, manager, then file logger.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNInnerClassUtil;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.utils.RtcLogger;
import com.qiniu.droid.rtc.utils.RtcDeviceProfile;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceManager;
import com.qiniu.droid.rtc.renderer.audio.AudioFrameRenderer;
import com.qiniu.droid.rtc.renderer.audio.BluetoothDeviceManager;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.EglBase;

/**
 * Static entry point that owns one PeerConnectionManager, at most one QNRTCClient and the render
 * views to release; init and deinit bracket every other call.
 */
public final class QNRTCCore {
    /**
     * Set by init and nulled by deinit; nearly every other method treats null as "not initialized"
     * and returns early with a warning.
     */
    private static PeerConnectionManager manager;
    /**
     * At most one client exists at a time; only deinit resets this to null.
     */
    private static QNRTCClient client;
    /**
     * Guards against a repeated init or a deinit without init; both cases only log a warning.
     */
    private static boolean initialized = false;

    /**
     * QNRTC 用于保存所有 RenderView 的列表，在执行 QNRTC.deinit() 时统一调用其 release 方法
     */
    private static List<QNRenderView> renderViews = new ArrayList<>();

    /**
     * A second call while initialized returns at once, so the new context, setting and listener
     * are ignored rather than replacing the old ones.
     */
    public static void init(Context context, QNRTCSetting setting, QNRTCEventListener listener) {
        if (initialized) {
            RtcLogger.warn("Already init QNRTC!");
            return;
        }
        RtcLogger.info("QNRTCCore init, version: WebRTC-cc969f3e8aab;QNDroidRTC-74f09691");

        // init file logger
        QNFileLogHelper.getInstance().init(context);

        // load device profile from shared preferences
        RtcDeviceProfile deviceProfile = RtcDeviceProfile.getInstance();
        // The device profile is loaded once per process; deinit does not reset it, so later init
        // calls reuse the values read here. Missing keys read as -1, -1 and false.
        if (!deviceProfile.initialized) {
            // The flag is raised before the reads, so this block runs at most once per process
            // even across deinit/init cycles.
            deviceProfile.initialized = true;
            RtcLogger.debug("init()");
            // The application context is stored so the long-lived profile does not keep a
            // reference to the caller's context, which may be an Activity.
            deviceProfile.context = context.getApplicationContext();
            // Mode 0 is Context.MODE_PRIVATE.
            deviceProfile.preferences = deviceProfile.context.getSharedPreferences(RtcDeviceProfile.PREFERENCES_NAME, 0);
            deviceProfile.savedIntSetting = deviceProfile.preferences.getInt(RtcDeviceProfile.KEY_INT_SETTING, -1);
            deviceProfile.savedSecondIntSetting = deviceProfile.preferences.getInt(RtcDeviceProfile.KEY_SECOND_INT_SETTING, -1);
            deviceProfile.savedFlag = deviceProfile.preferences.getBoolean(RtcDeviceProfile.KEY_FLAG, false);
        }

        // create peer connection manager
        manager = new PeerConnectionManager(context, setting);
        // Events for the whole engine go through the manager; client-level events use the separate
        // listener given to createClient.
        manager.eventListener = listener;

        // report base platform info
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.BaseInfo, new PlatformEvent.EventBaseInfo());
        // Set last, so if any step above throws, the SDK stays uninitialized and init can be
        // retried.
        initialized = true;

    }

    /**
     * Calling this twice is harmless: the second call sees initialized false and only logs.
     */
    public static void deinit() {
        RtcLogger.info("QNRTCCore deinit");
        if (!initialized) {
            RtcLogger.warn("deinit without init QNRTC!");
            return;
        }

        // The client leaves the room while the manager still exists, and is only then destroyed
        // natively. Callbacks it has already posted run later, find manager null, and are
        // discarded by isActive.
        if (client != null) {
            client.leave();
            QNInnerClassUtil.innerDestroyClient(client);
            client = null;
        }
        // Only QNSurfaceView and QNTextureView get release called; any other QNRenderView subtype
        // is dropped from the list without being released.
        for (QNRenderView renderView : renderViews) {
            if (renderView instanceof QNSurfaceView) {
                ((QNSurfaceView) renderView).release();
            } else if (renderView instanceof QNTextureView) {
                ((QNTextureView) renderView).release();
            }
        }
        // Cleared so a later init starts with no views from the previous session.
        renderViews.clear();
        // Destroyed after the client and views, which may still depend on the manager's resources
        // while they shut down.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        //deinit file logger
        QNFileLogHelper.getInstance().release();
        initialized = false;
    }

    /**
     * Only one client can exist; a second call returns null until deinit clears it. Also returns
     * null before init or after deinit. The client is bound to the manager's session id so its
     * callbacks stop once that session ends.
     */
    public static QNRTCClient createClient(QNRTCClientConfig config, QNClientEventListener listener) {
        // Both conditions give null: a live client blocks a second one, and a null manager means
        // init has not run or deinit has already run.
        if (client != null || manager == null) {
            RtcLogger.warn("Create client with manager " + manager + ", client " + client);
            return null;
        }
        // The Handler is bound to the main looper, so every client callback reaches the user on
        // the UI thread whatever thread the native layer fires it on.
        client = QNInnerClassUtil.innerCreateRTCClient(QNRTCNative.createClient(config,
                new MainThreadClientListener(listener, new Handler(Looper.getMainLooper()), manager.getSessionId())));
        return client;
    }

    /**
     * 创建本地麦克风音频 track
     *
     * @param trackConfig 麦克风音频 track 配置
     */
    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig trackConfig) {
        // Returns null before init; the native factory can also return null, which is logged and
        // passed back to the caller.
        if (manager == null) {
            RtcLogger.warn("Create track with null manager.");
            return null;
        }
        MicrophoneAudioTrackImpl microphoneAudioTrack = QNRTCNative.createMicrophoneAudioTrack(trackConfig);
        if (microphoneAudioTrack != null) {
            // Audio tracks are initialized with the manager's audio device manager; the video
            // track factories below take only their config.
            microphoneAudioTrack.init(manager.audioDeviceManager, trackConfig);
            // Only tracks that were created successfully are registered in localTracks.
            manager.localTracks.add(microphoneAudioTrack);
        } else {
            RtcLogger.warn("create MicrophoneAudioTrack fail!");
        }
        return microphoneAudioTrack;
    }

    /**
     * 创建本地自定义音频 track
     *
     * @param trackConfig 自定义音频 track 配置
     */
    public static QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig trackConfig) {
        if (manager == null) {
            RtcLogger.warn("Create track with null manager.");
            return null;
        }
        CustomAudioTrackImpl customAudioTrack = QNRTCNative.createCustomAudioTrack(trackConfig);
        if (customAudioTrack != null) {
            // Same pattern as the microphone track: configure with the audio device manager, then
            // register with the manager.
            customAudioTrack.init(manager.audioDeviceManager, trackConfig);
            manager.localTracks.add(customAudioTrack);
        } else {
            RtcLogger.warn("create CustomAudioTrack fail!");
        }
        return customAudioTrack;
    }

    /**
     * 创建本地摄像头视频 track
     *
     * @param trackConfig 摄像头视频 track 配置
     */
    public static QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig trackConfig) {
        if (manager == null) {
            RtcLogger.warn("Create track with null manager.");
            return null;
        }
        // A null result skips both init and registration, so localTracks never holds a null entry.
        CameraVideoTrackImpl cameraVideoTrack = QNRTCNative.createCameraVideoTrack(trackConfig);
        if (cameraVideoTrack != null) {
            cameraVideoTrack.init(trackConfig);
            manager.localTracks.add(cameraVideoTrack);
        } else {
            RtcLogger.warn("create CameraVideoTrack fail!");
        }
        return cameraVideoTrack;
    }

    /**
     * 创建本地屏幕共享视频 track
     *
     * @param videoTrackConfig 屏幕共享视频 track 配置
     */
    public static QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig videoTrackConfig) {
        if (manager == null) {
            RtcLogger.warn("Create track with null manager.");
            return null;
        }

        // Screen tracks are set up from their config alone, as camera tracks are.
        ScreenVideoTrackImpl screenVideoTrack = QNRTCNative.createScreenVideoTrack(videoTrackConfig);
        if (screenVideoTrack != null) {
            screenVideoTrack.init(videoTrackConfig);
            manager.localTracks.add(screenVideoTrack);
        } else {
            RtcLogger.warn("create ScreenVideoTrack fail!");
        }
        return screenVideoTrack;
    }

    /**
     * 创建本地自定义视频 track
     *
     * @param videoTrackConfig 自定义视频 track 配置
     */
    public static QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig videoTrackConfig) {
        if (manager == null) {
            RtcLogger.warn("Create track with null manager.");
            return null;
        }

        // Custom video tracks follow the same path: native create, init from config, then
        // registration.
        CustomVideoTrackImpl customVideoTrack = QNRTCNative.createCustomVideoTrack(videoTrackConfig);
        if (customVideoTrack != null) {
            customVideoTrack.init(videoTrackConfig);
            manager.localTracks.add(customVideoTrack);
        } else {
            RtcLogger.warn("create CustomVideoTrack fail!");
        }
        return customVideoTrack;
    }

    /**
     * Before init this only logs; the speaker state is not remembered and applied later.
     */
    public static void setSpeakerphoneOn(boolean on) {
        if (manager == null) {
            RtcLogger.warn("Set audio route with null manager.");
            return;
        }
        AudioDeviceManager audioDeviceManager = manager.audioDeviceManager;
        RtcLogger.info("setSpeakerphoneOn ".concat(String.valueOf(on)));
        audioDeviceManager.setSpeakerphoneOn(on);
        // route back to the bluetooth headset when the speaker is turned off
        if (!on && QNAudioDevice.BLUETOOTH.equals(audioDeviceManager.selectedAudioDevice)) {
            BluetoothDeviceManager bluetoothManager = audioDeviceManager.bluetoothManager;
            // SCO audio is stopped first and the attempt counter is zeroed, so the restart counts
            // its connection attempts from zero.
            bluetoothManager.stopScoAudio();
            bluetoothManager.scoConnectionAttempts = 0;
            bluetoothManager.startScoAudio();
        }
    }

    /**
     * Mutes playback through the audio device module; it does not touch any track's own mute
     * state.
     */
    public static void setSpeakerMute(boolean mute) {
        if (manager == null) {
            RtcLogger.warn("Set mute with null manager.");
            return;
        }
        manager.audioDeviceManager.audioDeviceModule.setSpeakerMute(mute);
    }

    /**
     * A null listener removes the previously set one from the dispatcher; a non-null one is stored
     * and replaces it. Dispatcher changes are made under listenerLock. If there is no dispatcher, only
     * the manager's field changes.
     */
    public static void setMixedListener(QNAudioFrameListener listener) {
        if (manager == null) {
            RtcLogger.warn("Set mixed listener with null manager.");
            return;
        }
        // Clearing removes whatever listener the manager last stored.
        if (listener == null) {
            AudioDeviceManager audioDeviceManager = manager.audioDeviceManager;
            QNAudioFrameListener previousListener = manager.mixedAudioFrameListener;
            // With no dispatcher there is nothing to detach from, so only the manager's field is
            // cleared.
            if (audioDeviceManager.mixedFrameDispatcher != null) {
                AudioDeviceManager.MixedFrameDispatcher dispatcher = audioDeviceManager.mixedFrameDispatcher;
                synchronized (audioDeviceManager.listenerLock) {
                    dispatcher.listeners.remove(previousListener);
                }
            }
            manager.mixedAudioFrameListener = null;
            return;
        }
        // The old listener is read before the overwrite so it can be taken out of the dispatcher.
        // For example, with A set and then B passed, the dispatcher's listeners go from [A] to
        // [B].
        QNAudioFrameListener previousListener = manager.mixedAudioFrameListener;
        manager.mixedAudioFrameListener = listener;
        AudioDeviceManager audioDeviceManager = manager.audioDeviceManager;
        QNAudioFrameListener mixedListener = manager.mixedAudioFrameListener;
        if (audioDeviceManager.mixedFrameDispatcher != null) {
            AudioDeviceManager.MixedFrameDispatcher dispatcher = audioDeviceManager.mixedFrameDispatcher;
            synchronized (audioDeviceManager.listenerLock) {
                // Remove and add happen under one lock, so a dispatching thread never sees both
                // listeners or neither. Passing the listener that is already set removes it and
                // adds it back.
                dispatcher.listeners.remove(previousListener);
                dispatcher.listeners.add(mixedListener);
            }
        }
    }

    /**
     * Returns null before init.
     */
    public static AudioFrameRenderer getMixedInstance() {
        if (manager == null) {
            RtcLogger.warn("Get mixed instance with null manager.");
            return null;
        }
        // Created lazily on first call and cached on the manager, so later calls return the same
        // renderer until deinit discards the manager.
        if (manager.mixedRenderer == null) {
            manager.mixedRenderer = new AudioFrameRenderer(manager.audioDeviceManager.mixedAudioSource, manager.audioDeviceManager);
        }
        return manager.mixedRenderer;
    }

    /**
     * Requires init to have run; the manager is not checked for null here.
     */
    public static EglBase.Context getEglBaseContext() {
        return manager.getEglBaseContext();
    }

    /**
     * Same precondition as getEglBaseContext: only valid between init and deinit.
     */
    public static Context getContext() {
        return manager.context;
    }

    /**
     * Not checked against init or duplicates: a view added twice has release called twice at
     * deinit, and views added before init are still released by the next deinit.
     */
    public static void addRenderView(QNRenderView renderView){
        renderViews.add(renderView);
    }

    public static void setLogFileEnabled(boolean enabled) {
        // Passes null as the directory; setLogFileEnabledAt is the variant that supplies a path.
        QNFileLogHelper.getInstance().setLogFileEnabled(enabled, null);
    }

    public static void setLogFileEnabledAt(boolean enabled, String dirPath) {
        QNFileLogHelper.getInstance().setLogFileEnabled(enabled, dirPath);
    }

    public static void setLogFileMaxCount(int count) {
        // Zero or negative counts are logged as errors and leave the current limit unchanged.
        if (count <= 0) {
            RtcLogger.error("Log file count can not less than or equal to 0");
            return;
        }
        QNFileLogHelper.getInstance().setLogFileMaxCount(count);
    }

    /**
     * Decorates the user's client listener, moving each callback to the main thread and silencing
     * it once the session it was created for has ended.
     */
    static final class MainThreadClientListener implements QNClientEventListener {
        /**
         * May be null, in which case every callback becomes a no-op.
         */
        private final QNClientEventListener listener;
        /**
         * Holds the manager session id supplied by createClient.
         */
        private final long clientId;

        /**
         * Always the main-looper handler created in createClient.
         */
        private final Handler handler;

        MainThreadClientListener(@Nullable QNClientEventListener listener, Handler handler, long clientId) {
            this.listener = listener;
            this.handler = handler;
            this.clientId = clientId;
        }

        /**
         * Evaluated when the posted task runs, not when it is posted. An event queued before
         * deinit, or before a new init starts another session, is therefore dropped.
         */
        private boolean isActive() {
            return listener != null && manager != null && manager.isCurrentSession(clientId);
        }

        @Override
        public final void onConnectionStateChanged(QNConnectionState state,
                                                   @Nullable QNConnectionDisconnectedInfo info) {
            // The state and disconnect info are captured as they were passed in. Tasks posted to
            // one handler run in posting order, so connection state changes arrive in the order
            // the native layer reported them.
            handler.post(() -> {
                if (isActive()) {
                    listener.onConnectionStateChanged(state, info);
                }
            });
        }

        @Override
        public final void onUserJoined(String userId, String userData) {
            // Like every callback here, this posts the call; it never invokes the user's listener
            // on the calling thread.
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserJoined(userId, userData);
                }
            });
        }

        @Override
        public final void onUserReconnecting(String userId) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserReconnecting(userId);
                }
            });
        }

        @Override
        public final void onUserReconnected(String userId) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserReconnected(userId);
                }
            });
        }

        @Override
        public final void onUserLeft(String userId) {
            // A leave posted after a join for the same user is also delivered after it, because
            // both go through the same handler queue.
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserLeft(userId);
                }
            });
        }

        @Override
        public final void onUserPublished(String userId, List<QNRemoteTrack> tracks) {
            // The tracks list is handed over as received, without copying.
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserPublished(userId, tracks);
                }
            });
        }

        @Override
        public final void onUserUnpublished(String userId, List<QNRemoteTrack> tracks) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserUnpublished(userId, tracks);
                }
            });
        }

        @Override
        public final void onSubscribed(String remoteUserId, List<QNRemoteAudioTrack> audioTracks,
                                       List<QNRemoteVideoTrack> videoTracks) {
            // The audio and video lists are delivered as separate arguments, exactly as received,
            // inside one posted task.
            handler.post(() -> {
                if (isActive()) {
                    listener.onSubscribed(remoteUserId, audioTracks, videoTracks);
                }
            });
        }

        @Override
        public final void onMessageReceived(QNCustomMessage message) {
            // Custom messages follow the same session check, so a message that arrives after
            // deinit is never delivered.
            handler.post(() -> {
                if (isActive()) {
                    listener.onMessageReceived(message);
                }
            });
        }

        @Override
        public final void onMediaRelayStateChanged(String roomName, QNMediaRelayState state) {
            // Relay state changes are posted and checked in the same way as the other callbacks.
            handler.post(() -> {
                if (isActive()) {
                    listener.onMediaRelayStateChanged(roomName, state);
                }
            });
        }

    }
}
