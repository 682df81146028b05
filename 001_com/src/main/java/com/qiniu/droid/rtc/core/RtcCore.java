/*
 * Holds the process-wide RTC state in static fields, and every public entry point checks that
 * state. init builds one RtcManager, which owns native setup, audio and tracks. createClient then
 * wraps a single native client whose callbacks pass through ClientEventForwarder to the main
 * thread. deinit tears things down in a fixed order: client, render views, manager, then file
 * logging. Track factories and audio controls forward to the manager; while no manager exists they
 * log a warning and return null or do nothing. The client is cleared only in deinit, so a second
 * createClient returns null until deinit runs.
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
import com.qiniu.droid.rtc.QNRTCEnv;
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
import com.qiniu.droid.rtc.util.NativeLibraryLoader;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioManager;

import java.util.ArrayList;
import java.util.List;

import com.qiniu.android.dns.DnsManager;

import org.webrtc.EglBase;

public class RtcCore {
    /**
     * Non-null only between init and deinit; the null checks in the static methods below rely on
     * this.
     */
    private static RtcManager manager;
    /**
     * At most one client exists at a time; createClient sets it and only deinit clears it.
     */
    private static QNRTCClient client;
    /**
     * Views registered through addRenderView so that deinit can release them; the list is cleared
     * only in deinit.
     */
    private static List<QNRenderView> renderViews = new ArrayList<>();
    /**
     * Set only after every step of init has completed, so an exception partway through leaves it
     * false and a later init call runs all the steps again.
     */
    private static boolean initialized;

    // manager 不初始化，QNRTCClient create 不能调用
    // manager 销毁后，QNTracks create 不能调用
    public static void init(Context context, QNRTCSetting setting, QNRTCEventListener eventListener) {
        // A repeated init is ignored until deinit runs, so the first manager, setting and event
        // listener stay in place.
        if (initialized) {
            Logger.warning("QNRTCCore", "Already init QNRTC!");
            return;
        }

        Logger.info("QNRTCCore", "QNRTCCore init, version: WebRTC-cc969f3e8aab;QNDroidRTC-01be489");
        QNFileLogHelper.getInstance().init(context);
        NativeLibraryLoader.getInstance().loadLibrary(context);
        manager = new RtcManager(context, setting);
        manager.setEventListener(eventListener);
        // Recorded after the RtcManager constructor has run, because that constructor is where
        // QNRTCNative.init is called.
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.BaseInfo, new PlatformEvent.EventBaseInfo());
        initialized = true;
    }

    public static void deinit() {
        Logger.info("QNRTCCore", "QNRTCCore deinit");
        if (!initialized) {
            Logger.warning("QNRTCCore", "deinit without init QNRTC!");
            return;
        }
        // The client leaves and is destroyed before manager.destroy, which calls
        // QNRTCNative.deInit on the layer that QNRTCNative.createClient produced the client from.
        if (client != null) {
            client.leave();
            QNInnerClassUtil.innerDestroyClient(client);
            client = null;
        }
        // Only surface and texture views are released; any other QNRenderView type is simply
        // dropped when the list is cleared.
        for (QNRenderView view : renderViews) {
            if (view instanceof QNSurfaceView) {
                ((QNSurfaceView) view).release();
            } else if (view instanceof QNTextureView) {
                ((QNTextureView) view).release();
            }
        }
        renderViews.clear();
        // Once manager is null, any ClientEventForwarder runnable still queued skips its delegate,
        // because isClientActive reads manager when the runnable runs.
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
        QNFileLogHelper.getInstance().release();
        // Cleared last, so init can build everything again only after a full teardown.
        initialized = false;
    }

    public static QNRTCClient createClient(QNRTCClientConfig config, QNClientEventListener clientEventListener) {
        // Refuses to run before init or while a client already exists. For example, a second call
        // after a successful one logs a warning and returns null.
        if (client != null || manager == null) {
            Logger.warning("QNRTCCore", "Create client with manager " + manager + ", client " + client);
            return null;
        }
        // The forwarder captures the manager's current client id, which ties its callbacks to this
        // manager instance.
        client = QNInnerClassUtil.innerCreateRTCClient(QNRTCNative.createClient(config, new ClientEventForwarder(clientEventListener, new Handler(Looper.getMainLooper()), manager.getClientId())));
        return client;
    }

    /**
     * Wraps the app's client listener. Each native callback is re-posted to the main looper and
     * delivered only if the client is still active when the runnable runs.
     */
    private static class ClientEventForwarder implements QNClientEventListener {
        private final QNClientEventListener delegate;
        private final Handler handler;
        private final long clientId;

        ClientEventForwarder(QNClientEventListener delegate, Handler handler, long clientId) {
            this.delegate = delegate;
            this.handler = handler;
            this.clientId = clientId;
        }

        /**
         * Evaluated inside each posted runnable rather than at post time. Events queued before
         * deinit are therefore discarded once the manager is gone or its id has been reset to 0. A
         * null delegate makes every event drop.
         */
        boolean isClientActive() {
            return delegate != null && manager != null && manager.isCurrentClient(clientId);
        }

        @Override
        public void onConnectionStateChanged(final QNConnectionState state, @Nullable final QNConnectionDisconnectedInfo info) {
            handler.post(() -> {
                if (isClientActive()) {
                    delegate.onConnectionStateChanged(state, info);
                }
            });
        }

        @Override
        public void onUserJoined(final String remoteUserID, final String userData) {
            handler.post(() -> {
                if (isClientActive()) {
                    delegate.onUserJoined(remoteUserID, userData);
                }
            });
        }

        @Override
        public void onUserReconnecting(final String remoteUserID) {
            handler.post(() -> {
                if (isClientActive()) {
                    delegate.onUserReconnecting(remoteUserID);
                }
            });
        }

        @Override
        public void onUserReconnected(final String remoteUserID) {
            handler.post(() -> {
                if (isClientActive()) {
                    delegate.onUserReconnected(remoteUserID);
                }
            });
        }

        @Override
        public void onUserLeft(final String remoteUserID) {
            handler.post(() -> {
                if (isClientActive()) {
                    delegate.onUserLeft(remoteUserID);
                }
            });
        }

        @Override
        public void onUserPublished(final String remoteUserID, final List<QNRemoteTrack> trackList) {
            handler.post(() -> {
                if (isClientActive()) {
                    delegate.onUserPublished(remoteUserID, trackList);
                }
            });
        }

        @Override
        public void onUserUnpublished(final String remoteUserID, final List<QNRemoteTrack> trackList) {
            handler.post(() -> {
                if (isClientActive()) {
                    delegate.onUserUnpublished(remoteUserID, trackList);
                }
            });
        }

        @Override
        public void onSubscribed(final String remoteUserID, final List<QNRemoteAudioTrack> remoteAudioTracks, final List<QNRemoteVideoTrack> remoteVideoTracks) {
            handler.post(() -> {
                if (isClientActive()) {
                    delegate.onSubscribed(remoteUserID, remoteAudioTracks, remoteVideoTracks);
                }
            });
        }

        @Override
        public void onMessageReceived(final QNCustomMessage message) {
            handler.post(() -> {
                if (isClientActive()) {
                    delegate.onMessageReceived(message);
                }
            });
        }

        @Override
        public void onMediaRelayStateChanged(final String relayRoom, final QNMediaRelayState state) {
            handler.post(() -> {
                if (isClientActive()) {
                    delegate.onMediaRelayStateChanged(relayRoom, state);
                }
            });
        }
    }

    /**
     * Returns null with a warning before init or after deinit. Otherwise the manager creates the
     * track and registers it, so deinit destroys it later.
     */
    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        if (manager == null) {
            Logger.warning("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return manager.createMicrophoneAudioTrack(config);
    }

    public static QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        if (manager == null) {
            Logger.warning("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return manager.createCustomAudioTrack(config);
    }

    public static QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        if (manager == null) {
            Logger.warning("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return manager.createCameraVideoTrack(config);
    }

    public static QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        if (manager == null) {
            Logger.warning("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return manager.createScreenVideoTrack(config);
    }

    public static QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        if (manager == null) {
            Logger.warning("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return manager.createCustomVideoTrack(config);
    }

    /**
     * Passing true routes playback to the speakerphone; the call is ignored with a warning when no
     * manager exists.
     */
    public static void setAudioRoute(boolean isSpeaker) {
        if (manager == null) {
            Logger.warning("QNRTCCore", "Set audio route with null manager.");
            return;
        }
        manager.setAudioRoute(isSpeaker);
    }

    public static void setMute(boolean muted) {
        if (manager == null) {
            Logger.warning("QNRTCCore", "Set mute with null manager.");
            return;
        }
        manager.setMute(muted);
    }

    /**
     * Passing null detaches the listener the manager currently holds.
     */
    public static void setMixedAudioFrameListener(@Nullable QNAudioFrameListener listener) {
        if (manager == null) {
            Logger.warning("QNRTCCore", "Set mixed listener with null manager.");
            return;
        }
        manager.setAudioFrameListener(listener);
    }

    /**
     * The manager builds the mixer on the first call and returns that same instance until it is
     * destroyed.
     */
    public static AudioMixer getMixedAudioRenderer() {
        if (manager == null) {
            Logger.warning("QNRTCCore", "Get mixed instance with null manager.");
            return null;
        }
        return manager.getMixedAudioRenderer();
    }

    /**
     * Unlike the other accessors, this returns null without logging when init has not run.
     */
    public static RTCAudioManager getAudioManager() {
        return manager == null ? null : manager.getAudioRenderer();
    }

    /**
     * Requires init to have run, because manager is dereferenced here without a null check.
     */
    public static EglBase.Context getEglBaseContext() {
        return manager.getEglBaseContext();
    }

    /**
     * The DNS manager HTTP requests resolve their hosts with; null (system resolver) unless the
     * app set one through QNRTCEnv.setDnsManager.
     */
    public static DnsManager getDnsManager() {
        return QNRTCEnv.getDnsManager();
    }

    /**
     * Has the same precondition as getEglBaseContext; the result is the application context rather
     * than the context passed to init.
     */
    public static Context getContext() {
        return manager.getContext();
    }

    /**
     * Views added here are released by deinit; nothing removes them earlier.
     */
    public static void addRenderView(QNRenderView view) {
        renderViews.add(view);
    }

    /**
     * A null path leaves the choice of log location to QNFileLogHelper.
     */
    public static void setLogFileEnabled(boolean enabled) {
        QNFileLogHelper.getInstance().setLogFileEnabled(enabled, null);
    }

    public static void setLogFileEnabledWithPath(boolean enabled, String path) {
        QNFileLogHelper.getInstance().setLogFileEnabled(enabled, path);
    }

    /**
     * A zero or negative count, such as 0 or -3, is only logged at debug level, and the helper
     * keeps its previous maximum.
     */
    public static void setLogFileMaxCount(int count) {
        if (count <= 0) {
            Logger.debug("QNRTCCore", "Log file count can not less than or equal to 0");
        } else {
            QNFileLogHelper.getInstance().setLogFileMaxCount(count);
        }
    }
}
