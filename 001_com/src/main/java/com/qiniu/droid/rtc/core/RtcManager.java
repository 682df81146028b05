/*
 * Owns the shared media resources behind RtcCore: an EGL context, the audio renderer, a WebRTC
 * peer connection factory and the native layer, all built in the constructor, plus network-type
 * monitoring. Local tracks are created by QNRTCNative, initialized here and kept in a list so that
 * destroy can tear them down. A random client id ties client callbacks to this instance; destroy
 * resets it to 0 under the same lock that isCurrentClient takes. Audio route changes reach the
 * app's event listener on the main thread, and WebRTC log lines are copied to logcat and to the
 * file log.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.support.PeerConnectionFactoryUtils;
import com.qiniu.droid.rtc.util.NativeLibraryLoader;
import com.qiniu.droid.rtc.util.RtcConfig;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioMixer;
import com.qiniu.droid.rtc.renderer.audio.AudioRouteListener;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioManager;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.webrtc.EglBase;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.NetworkMonitor;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnectionFactory;

public class RtcManager {
    private final Handler handler;
    private final EglBase eglBase;
    /**
     * Every track created through this manager, in creation order; destroy destroys them all and
     * clears the list.
     */
    private final List<QNLocalTrack> localTracks;
    private final NetworkTypeObserver networkTypeObserver;

    private Context appContext;
    private QNRTCEventListener eventListener;
    private PeerConnectionFactory peerConnectionFactory;
    private RTCAudioManager audioRenderer;
    private QNRTCSetting setting;
    /**
     * Last connection type seen, used so that a platform event is recorded only on a change; null
     * until the first callback.
     */
    private NetworkMonitorAutoDetect.ConnectionType networkType;
    /**
     * Random for each manager and reset to 0 in destroy; guarded by this object's lock.
     */
    private long clientId;
    /**
     * Created on first use by getMixedAudioRenderer and released in destroy.
     */
    private AudioMixer audioMixer;
    private QNAudioFrameListener audioFrameListener;

    public RtcManager(Context context, QNRTCSetting setting) {
        this.eglBase = EglBase.create();
        this.handler = new Handler(Looper.getMainLooper());
        this.localTracks = new ArrayList<>();
        this.appContext = context.getApplicationContext();
        // A null setting falls back to a default QNRTCSetting, which the audio renderer, the
        // factory and the native init all read.
        this.setting = setting != null ? setting : new QNRTCSetting();
        this.clientId = (new Random()).nextLong();
        NativeLibraryLoader.getInstance().load();
        RtcConfig.getInstance().startFetch(appContext);
        // The audio renderer must exist before the factory, because its audio device module is
        // passed into the factory. The factory in turn must exist before QNRTCNative.init, which
        // receives it.
        initAudioRenderer(appContext);
        peerConnectionFactory = PeerConnectionFactoryUtils.createPeerConnectionFactory(appContext, new LogForwarder(), audioRenderer.getAudioDeviceModule(), getEglBaseContext(), this.setting);
        QNRTCNative.init(this.setting, context.getFilesDir().getPath(), peerConnectionFactory);

        // start listen network type
        networkTypeObserver = new NetworkTypeObserver();
        NetworkMonitor.getInstance().addObserver(networkTypeObserver);
        NetworkMonitor.getInstance().startMonitoring(context);
    }

    public Context getContext() {
        return appContext;
    }

    public EglBase.Context getEglBaseContext() {
        return eglBase.getEglBaseContext();
    }

    public QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        // A null track from the native layer is logged and returned as null without being
        // registered. A non-null track is given the shared audio renderer and its config, then
        // added to localTracks.
        MicrophoneAudioTrackImpl track = QNRTCNative.createMicrophoneAudioTrack(config);
        if (track != null) {
            track.init(audioRenderer, config);
            localTracks.add(track);
        } else {
            Logger.warning("RTCManager", "create MicrophoneAudioTrack fail!");
        }
        return track;
    }

    public QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        CustomAudioTrackImpl track = QNRTCNative.createCustomAudioTrack(config);
        if (track != null) {
            track.init(audioRenderer, config);
            localTracks.add(track);
        } else {
            Logger.warning("RTCManager", "create CustomAudioTrack fail!");
        }
        return track;
    }

    public QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        // Video tracks are initialized with their config only; no audio renderer is involved.
        CameraVideoTrackImpl track = QNRTCNative.createCameraVideoTrack(config);
        if (track != null) {
            track.init(config);
            localTracks.add(track);
        } else {
            Logger.warning("RTCManager", "create CameraVideoTrack fail!");
        }
        return track;
    }

    public QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        ScreenVideoTrackImpl track = QNRTCNative.createScreenVideoTrack(config);
        if (track != null) {
            track.init(config);
            localTracks.add(track);
        } else {
            Logger.warning("RTCManager", "create ScreenVideoTrack fail!");
        }
        return track;
    }

    public QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        CustomVideoTrackImpl track = QNRTCNative.createCustomVideoTrack(config);
        if (track != null) {
            track.init(config);
            localTracks.add(track);
        } else {
            Logger.warning("RTCManager", "create CustomVideoTrack fail!");
        }
        return track;
    }

    public void setEventListener(final QNRTCEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setMute(boolean muted) {
        audioRenderer.setSpeakerMute(muted);
    }

    public void setAudioRoute(boolean isSpeaker) {
        audioRenderer.setSpeakerphoneOn(isSpeaker);
    }

    /**
     * Synchronized with destroy, so a check sees either the live id or the 0 written during
     * teardown.
     */
    public synchronized boolean isCurrentClient(long clientId) {
        return clientId == this.clientId;
    }

    public synchronized long getClientId() {
        return clientId;
    }

    public synchronized void destroy() {
        // The mixer is built on audioRenderer, so it is stopped and released before
        // releaseAudioRenderer stops the renderer.
        if (audioMixer != null) {
            audioMixer.stop();
            audioMixer.release();
            audioMixer = null;
        }

        // The network monitor is stopped before QNRTCNative.deInit, so NetworkTypeObserver stops
        // reporting into the native layer before that layer goes away.
        NetworkMonitor.getInstance().removeObserver(networkTypeObserver);
        NetworkMonitor.getInstance().stopMonitoring();
        releaseAudioRenderer();
        // These tracks came from QNRTCNative, so they are destroyed before QNRTCNative.deInit
        // below.
        for (QNLocalTrack localTrack : localTracks) {
            localTrack.destroy();
        }
        localTracks.clear();
        QNRTCNative.deInit();
        eglBase.release();
        PeerConnectionFactoryUtils.shutdownTracing();
        // Disposed only after QNRTCNative.deInit, because the native layer was initialized with
        // this factory.
        peerConnectionFactory.dispose();
        // Any ClientEventForwarder still holding the old id now fails isCurrentClient.
        clientId = 0;
        Logger.info("RTCManager", "destroy()");
    }

    public AudioMixer getMixedAudioRenderer() {
        // Built once from the renderer's audio format; later calls return the same mixer until
        // destroy sets it back to null.
        if (audioMixer == null) {
            audioMixer = new AudioMixer(audioRenderer.getAudioFormat(), audioRenderer);
        }
        return audioMixer;
    }

    public RTCAudioManager getAudioRenderer() {
        return audioRenderer;
    }

    public void setAudioFrameListener(QNAudioFrameListener audioFrameListener) {
        // Only one listener is held. Passing null removes the held listener from the renderer and
        // forgets it.
        if (audioFrameListener == null) {
            audioRenderer.removePlayFrameListener(this.audioFrameListener);
            this.audioFrameListener = null;
        } else {
            this.audioFrameListener = audioFrameListener;
            audioRenderer.addPlayFrameListener(this.audioFrameListener);
        }
    }

    private void initAudioRenderer(Context appContext) {
        audioRenderer = RTCAudioManager.create(appContext.getApplicationContext(), setting);
        audioRenderer.setAudioDeviceListener(new AudioRouteForwarder());
        audioRenderer.start();
    }

    private void releaseAudioRenderer() {
        if (audioRenderer != null) {
            // The device listener is detached before stop, so route changes raised while stopping
            // are not forwarded.
            audioRenderer.setAudioDeviceListener(null);
            audioRenderer.stop();
        }
    }

    /**
     * Re-posts route changes to the main looper and checks eventListener when the runnable runs,
     * so a change that arrives with no listener set is dropped.
     */
    private class AudioRouteForwarder implements AudioRouteListener {
        @Override
        public void onAudioRouteChanged(final QNAudioDevice audioDevice) {
            handler.post(() -> {
                if (eventListener != null) {
                    eventListener.onAudioRouteChanged(audioDevice);
                }
            });
        }
    }

    /**
     * Records a NetworkType platform event only when the type differs from the last one seen. For
     * example, the sequence WIFI, WIFI, 4G records two events. The first callback always records,
     * because networkType starts as null.
     */
    private class NetworkTypeObserver implements NetworkMonitor.NetworkObserver {
        @Override
        public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            if (networkType == null || !networkType.equals(connectionType)) {
                QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.NetworkType, new PlatformEvent.EventNetworkType(connectionType));
            }
            networkType = connectionType;
        }
    }

    /**
     * Copies each WebRTC log line to logcat at the matching level, and to the file log with a
     * one-letter severity code and the calling thread's id.
     */
    private class LogForwarder implements Loggable {
        @Override
        public void onLogMessage(String msg, Logging.Severity severity, String tag) {
            logToLogcat(msg, tag, severity);
            QNFileLogHelper.getInstance().onLogMessage(severityToCode(severity), tag, msg, android.os.Process.myTid());
        }

        void logToLogcat(String msg, String tag, Logging.Severity severity) {
            switch (severity) {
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
                // Any other severity goes to logcat at debug level.
                default:
                    Log.d(tag, msg);
                    break;
            }
        }

        String severityToCode(Logging.Severity severity) {
            switch (severity) {
                case LS_VERBOSE:
                    return "V";
                case LS_INFO:
                    return "I";
                case LS_WARNING:
                    return "W";
                case LS_ERROR:
                    return "E";
                // Any other severity is written to the file log as "N", while logcat receives it
                // at debug level.
                default:
                    return "N";
            }
        }
    }
}
