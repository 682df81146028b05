/*
 * Builds and owns the WebRTC peer connection factory for one session. The constructor starts a
 * background device-profile reload when the profile is stale, starts the audio device manager, and
 * builds a field-trial string from the settings and the device profile. It then initializes the
 * factory with that audio module and, optionally, hardware codec factories, hands the factory to
 * QNRTCNative, and registers for network changes. Audio-route changes reach eventListener through
 * mainHandler, and network-type changes go to QNRTCNative as platform events. destroy() tears
 * these down and resets sessionId to 0.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.RtcCommon.RtcLogger;
import com.qiniu.droid.rtc.RtcCommon.RtcDeviceProfile;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceManager;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceRouteCallback;
import com.qiniu.droid.rtc.renderer.audio.AudioFrameRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.NetworkMonitor;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnectionFactory;

public final class PeerConnectionManager {

    /**
     * Main-looper handler, so eventListener callbacks run on the UI thread whatever thread the
     * audio device manager reports from.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final QNRTCSetting setting;
    /**
     * EGL context created with the object and shared with the hardware codec factories and
     * getEglBaseContext callers; released in destroy.
     */
    private final EglBase eglBase = EglBase.create();

    private org.webrtc.PeerConnectionFactory peerConnectionFactory;
    /**
     * Random 64-bit id for this manager's lifetime; callers holding an id can test it with
     * isCurrentSession, and destroy sets it to 0.
     */
    private long sessionId;

    /**
     * Tracks owned by this manager; destroy calls destroy on each one and then clears the list.
     */
    final List<QNLocalTrack> localTracks = new ArrayList<>();

    AudioFrameRenderer audioRenderer;
    Context appContext;
    QNAudioFrameListener audioFrameListener;
    QNRTCEventListener eventListener;
    AudioDeviceManager audioDeviceManager;

    public PeerConnectionManager(Context context, QNRTCSetting setting) {

        appContext = context.getApplicationContext();
        this.setting = setting != null ? setting : new QNRTCSetting();

        sessionId = new Random().nextLong();

        // Load and update profile if need
        final RtcDeviceProfile profile = RtcDeviceProfile.getInstance();
        // Reloads the shared device profile on a background thread unless a load is already
        // running or the last one was less than 5000 ms ago; a lastLoadTime of 0 counts as never
        // loaded. The constructor does not wait for it, so the profile checks below read whatever
        // values are current at this moment.
        if (!profile.loading && (profile.lastLoadTime == 0 ||
                System.currentTimeMillis() - profile.lastLoadTime > 5000)) {
            new Thread(new RtcDeviceProfile.ProfileLoader()).start();
        }

        audioDeviceManager = new AudioDeviceManager(appContext.getApplicationContext(), this.setting);
        // The route callback is set before start() so route changes reported from the start onward
        // reach AudioRouteListener.
        audioDeviceManager.routeCallback = new AudioRouteListener();
        audioDeviceManager.start();

        RtcLogger.info("Peer connection factory creating...");

        // Trials are joined as Name/Value/ pairs, and each entry ends in a slash so the next one
        // parses. For example, with maintain-resolution on, the string contains
        // "QNRTC-DisableApmMultiBand/Enabled/WebRTC-Video-MaintainResolutionDegradation/Enabled/".
        String fieldTrials = "";
        fieldTrials += "VideoFrameEmit/Enabled/";
        fieldTrials += "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/";
        fieldTrials += "QNRTC-DisableApmMultiBand/Enabled/";

        if (this.setting.isMaintainResolution()) {
            fieldTrials += "WebRTC-Video-MaintainResolutionDegradation/Enabled/";
        }

        // Quality mode is turned on either by the setting or by a profile codecMode of 2. It is
        // applied both as a field trial and directly on MediaCodecVideoEncoder.
        if (this.setting.isEncoderQualityMode() ||
                RtcDeviceProfile.getInstance().codecMode == 2) {
            RtcLogger.info("Encoder Quality mode");
            fieldTrials += "QNRTC-Encoder-RC-QUALITY-MODE/Enabled/";
            MediaCodecVideoEncoder.setEncodeQualityMode();
        }

        if (this.setting.isAEC3Enabled()) {
            fieldTrials += "WebRTC-Aec3Enable/Enabled/";
        }

        // Only with hardware codecs enabled does a profile simulcast alignment of exactly 16 or 32
        // add the matching trial; any other value adds nothing.
        if (this.setting.isHWCodecEnabled() &&
                RtcDeviceProfile.getInstance().getSimulcastAlignment() == 16) {
            fieldTrials += "QNRTC-ForceSimulcastALignment16/Enabled/";
        } else if (this.setting.isHWCodecEnabled() &&
                RtcDeviceProfile.getInstance().getSimulcastAlignment() == 32) {
            fieldTrials += "QNRTC-ForceSimulcastALignment32/Enabled/";
        }

        fieldTrials += "WebRTC-AudioRedEnabled/Enabled/";

        fieldTrials += "WebRTC-RSFEC-01-Advertised/Enabled/WebRTC-RSFEC-01/Enabled/";

        // User-supplied trials are appended last, after every built-in entry, so they must follow
        // the same Name/Value/ format.
        if (!TextUtils.isEmpty(this.setting.getFieldTrials())) {
            fieldTrials += this.setting.getFieldTrials();
        }

        // The SDK log level maps to a WebRTC severity by ordinal, so the two enums must keep the
        // same order; a null level gives LS_NONE.
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(appContext)
                        .setInjectableLogger(new WebRtcLogger(),
                                this.setting.getLogLevel() != null ? Logging.Severity.values()[this.setting.getLogLevel().ordinal()] : Logging.Severity.LS_NONE)
                        .setEnableInternalTracer(false)
                        .setFieldTrials(fieldTrials)
                        .createInitializationOptions();

        PeerConnectionFactory.initialize(initializationOptions);

        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();

        // Hardware decoder and encoder factories bound to the shared EGL context are installed
        // only when hardware codecs are enabled and the profile codecMode is 0; otherwise the
        // builder keeps its defaults.
        if (this.setting.isHWCodecEnabled() && RtcDeviceProfile.getInstance().codecMode == 0) {
            DefaultVideoDecoderFactory videoDecoderFactory = new DefaultVideoDecoderFactory(eglBase.getEglBaseContext());
            DefaultVideoEncoderFactory videoEncoderFactory = new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), false, false);
            builder.setVideoDecoderFactory(videoDecoderFactory);
            builder.setVideoEncoderFactory(videoEncoderFactory);
        }

        builder.setOptions(null);
        // The factory takes its audio module from the audio device manager, which is why that
        // manager is created and started earlier in the constructor.
        builder.setAudioDeviceModule(audioDeviceManager.adm);
        peerConnectionFactory = builder.createPeerConnectionFactory();

        RtcLogger.info("Peer connection factory created.");

        // Needs the created factory, so it must follow createPeerConnectionFactory.
        QNRTCNative.initialize(this.setting, context.getFilesDir().getPath(), peerConnectionFactory);

        // The observer is registered before startMonitoring, so it is already in place when
        // monitoring begins.
        NetworkMonitor.getInstance().addObserver(networkTypeObserver);

        NetworkMonitor.getInstance().startMonitoring(context);
    }

    /**
     * Last connection type seen by NetworkTypeObserver; null until the first report.
     */
    NetworkMonitorAutoDetect.ConnectionType networkType;
    private final NetworkTypeObserver networkTypeObserver = new NetworkTypeObserver();

    public org.webrtc.EglBase.Context getEglBaseContext() {
        return eglBase.getEglBaseContext();
    }

    /**
     * Synchronized like destroy, so a check never interleaves with the reset of sessionId to 0.
     */
    public synchronized boolean isCurrentSession(long sessionId) {
        return sessionId == this.sessionId;
    }

    public synchronized long getSessionId() {
        return sessionId;
    }

    /**
     * Stops audio rendering and detaches from the network monitor first. routeCallback is cleared
     * before the audio manager stops, so route changes raised during stop are not forwarded. Local
     * tracks are destroyed before the native layer, EGL and finally the factory are released.
     */
    public synchronized void destroy() {
        if (audioRenderer != null) {
            audioRenderer.stop();
            audioRenderer.release();
            audioRenderer = null;
        }

        NetworkMonitor.getInstance().removeObserver(networkTypeObserver);
        NetworkMonitor.getInstance().stopMonitoring();

        if (audioDeviceManager != null) {
            audioDeviceManager.routeCallback = null;
            audioDeviceManager.stop();
        }

        for (QNLocalTrack localTrack : localTracks) {
            localTrack.destroy();
        }
        localTracks.clear();

        QNRTCNative.release();
        eglBase.release();
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
        peerConnectionFactory.dispose();
        sessionId = 0;
        RtcLogger.info("destroy()");
    }

    /**
     * Sends each WebRTC log line to logcat at the matching level, with unlisted severities as
     * debug. It also sends the line to QNFileLogHelper with a one-letter level and the current
     * thread id; severities other than the four named get "N".
     */
    private final class WebRtcLogger implements Loggable {

        @Override
        public void onLogMessage(String message, Logging.Severity severity, String tag) {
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

            String logLevel = "N"; // none
            switch (severity) {
                case LS_VERBOSE:
                    logLevel = "V";
                    break;
                case LS_INFO:
                    logLevel = "I";
                    break;
                case LS_WARNING:
                    logLevel = "W";
                    break;
                case LS_ERROR:
                    logLevel = "E";
                    break;
            }

            QNFileLogHelper.getInstance().onLogMessage(logLevel, tag, message, android.os.Process.myTid());
        }
    }

    private final class NetworkTypeObserver implements NetworkMonitor.NetworkObserver {

        @Override
        public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            // An event is reported only when the type differs from the last one, so repeated
            // identical notifications produce one event; the first report always goes out because
            // networkType starts null.
            if (networkType == null || !networkType.equals(connectionType)) {
                QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.NetworkType,
                        new PlatformEvent.EventNetworkType(connectionType));
            }
            networkType = connectionType;
        }
    }

    private final class AudioRouteListener implements AudioDeviceRouteCallback {

        @Override
        public void onAudioRouteChanged(final QNAudioDevice device) {
            // eventListener is read when the posted task runs on the main thread, not when the
            // route changes, so a listener set or cleared in between is the one used.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onAudioRouteChanged(device);
                }
            });
        }
    }
}
