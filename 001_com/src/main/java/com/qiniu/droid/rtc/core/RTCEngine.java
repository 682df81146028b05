/*
 * Builds and tears down the RTC stack for one session. The constructor starts a background refresh
 * of the remote configuration and starts the audio device manager. It then initializes WebRTC with
 * a field-trial string built from the setting and that configuration, creates the peer connection
 * factory around the manager's audio device module, hands the factory to the native engine and
 * starts network monitoring. destroy undoes these steps and zeroes the session id that
 * isCurrentSession compares against. Audio route changes reach the event listener on the main
 * thread, network type changes become platform events, and WebRTC log lines go to logcat and the
 * file log.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceManager;
import com.qiniu.droid.rtc.renderer.audio.AudioMixer;
import com.qiniu.droid.rtc.util.RtcConfig;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Loggable;
import org.webrtc.Logging.Severity;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.NetworkMonitor;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class RTCEngine {
    /**
     * Delivers audio route callbacks on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Local tracks that destroy tears down together.
     */
    final List<QNLocalTrack> localTracks = new ArrayList<>();
    Context appContext;
    AudioDeviceManager audioRenderer;
    AudioMixer audioCapturer;

    NetworkMonitorAutoDetect.ConnectionType networkType;
    QNRTCEventListener eventListener;
    QNAudioFrameListener audioFrameListener;

    /**
     * EGL context passed to the hardware codec factories and released in destroy.
     */
    private final EglBase eglBase = EglBase.create();
    private final QNRTCSetting setting;
    private final NetworkTypeObserver networkTypeObserver = new NetworkTypeObserver();

    private PeerConnectionFactory peerConnectionFactory;

    /**
     * Random for each engine and reset to zero in destroy; the accessors read it under the
     * engine's monitor.
     */
    private long sessionId;

    public RTCEngine(Context context, QNRTCSetting setting) {
        this.appContext = context.getApplicationContext();
        // A null setting falls back to a default QNRTCSetting, so later code does not check it for
        // null.
        this.setting = setting != null ? setting : new QNRTCSetting();

        sessionId = new Random().nextLong();

        // fetch the remote configuration in the background, at most once every 5 seconds
        RtcConfig rtcConfig = RtcConfig.getInstance();
        // Skipped while a fetch is running; otherwise it runs when no fetch has happened yet
        // (lastFetchTime 0) or the last one was over 5000 ms ago, so a new engine built 3 s after
        // a fetch starts none.
        if (!rtcConfig.fetching
                && (rtcConfig.lastFetchTime == 0 || System.currentTimeMillis() - rtcConfig.lastFetchTime > 5000)) {
            new Thread(new RtcConfig.FetchTask((byte) 0)).start();
        }

        audioRenderer = new AudioDeviceManager(appContext.getApplicationContext(), this.setting);
        audioRenderer.deviceListener = new AudioRouteListener();
        // The manager is started here because its audio device module is handed to the factory
        // below.
        audioRenderer.start();

        // configure for rtc log
        WebRtcLogger loggable = new WebRtcLogger();
        JavaAudioDeviceModule audioDeviceModule = audioRenderer.audioDeviceModule;
        EglBase.Context eglContext = getEglBaseContext();
        RtcLog.info("Peer connection factory creating...");

        // Each trial is written as Name/State/ and appended in turn, and the setting's own trials
        // go last.
        String fieldTrials = "";
        fieldTrials += "VideoFrameEmit/Enabled/";
        fieldTrials += "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/";
        fieldTrials += "QNRTC-DisableApmMultiBand/Enabled/"; // disable multi band

        if (this.setting.isMaintainResolution()) {
            fieldTrials += "WebRTC-Video-MaintainResolutionDegradation/Enabled/";
        }

        // Quality mode is switched on both in the native trial string and on the Java MediaCodec
        // encoder.
        if (this.setting.isEncoderQualityMode()
                || RtcConfig.getInstance().openH264Mode == 2) {
            RtcLog.info("Encoder Quality mode");
            fieldTrials += "QNRTC-Encoder-RC-QUALITY-MODE/Enabled/";
            MediaCodecVideoEncoder.setEncodeQualityMode();
        }

        if (this.setting.isAEC3Enabled()) {
            fieldTrials += "WebRTC-Aec3Enable/Enabled/";
        }

        // Alignment trials are added only when hardware codecs are on, and only for an alignment
        // of 16 or 32; any other value adds neither.
        if (this.setting.isHWCodecEnabled()
                && RtcConfig.getInstance().getResolutionAlignment() == 16) {
            fieldTrials += "QNRTC-ForceSimulcastALignment16/Enabled/";
        } else if (this.setting.isHWCodecEnabled()
                && RtcConfig.getInstance().getResolutionAlignment() == 32) {
            fieldTrials += "QNRTC-ForceSimulcastALignment32/Enabled/";
        }

        fieldTrials += "WebRTC-AudioRedEnabled/Enabled/"; // red audio
        // Enable Fec
        fieldTrials += "WebRTC-RSFEC-01-Advertised/Enabled/WebRTC-RSFEC-01/Enabled/";

        if (!TextUtils.isEmpty(this.setting.getFieldTrials())) {
            fieldTrials += this.setting.getFieldTrials();
        }

        // The level is mapped by ordinal, so the setting's log level enum must list its levels in
        // Severity's order and have no more entries. A null level gives LS_NONE, which turns
        // WebRTC logging off.
        Severity severity = this.setting.getLogLevel() == null ? Severity.LS_NONE : Severity.values()[this.setting.getLogLevel().ordinal()];
        PeerConnectionFactory.InitializationOptions.Builder builder = PeerConnectionFactory.InitializationOptions.builder(this.appContext).setInjectableLogger(loggable, severity).setEnableInternalTracer(false).setFieldTrials(fieldTrials);
        // initialize runs before the factory is built, because the field trials and the logger are
        // set here.
        PeerConnectionFactory.initialize(builder.createInitializationOptions());
        PeerConnectionFactory.Builder builder1 = PeerConnectionFactory.builder();
        // When hardware codecs are off, or openH264Mode is not 0, no video codec factories are set
        // on the builder.
        if (this.setting.isHWCodecEnabled() && RtcConfig.getInstance().openH264Mode == 0) {
            VideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(eglContext);
            VideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(eglContext, false, false);
            builder1.setVideoDecoderFactory(decoderFactory);
            builder1.setVideoEncoderFactory(encoderFactory);
        }

        PeerConnectionFactory.Options options = null;
        builder1.setOptions(options);
        builder1.setAudioDeviceModule(audioDeviceModule);
        PeerConnectionFactory factory = builder1.createPeerConnectionFactory();
        RtcLog.info("Peer connection factory created.");
        peerConnectionFactory = factory;

        // This must come after the factory exists, since the native engine takes its native
        // handles; it also flushes API events recorded before init.
        QNRTCNative.init(this.setting,
                context.getFilesDir().getPath(),
                peerConnectionFactory);

        NetworkMonitor.getInstance().addObserver(networkTypeObserver);
        NetworkMonitor.getInstance().startMonitoring(context);
    }

    public final EglBase.Context getEglBaseContext() {
        return eglBase.getEglBaseContext();
    }

    /**
     * Lets callers holding an older id see that this engine was destroyed; after destroy only 0
     * matches.
     */
    public final synchronized boolean isCurrentSession(long targetSessionId) {
        return targetSessionId == sessionId;
    }

    public final synchronized long getSessionId() {
        return sessionId;
    }

    /**
     * Stops the capturer and network monitoring first, detaches the renderer's listener before
     * stopping it, and destroys local tracks before the native engine is released. The EGL context
     * and the tracer are shut down after that.
     */
    public final synchronized void destroy() {
        if (audioCapturer != null) {
            audioCapturer.stop();
            audioCapturer.release();
            audioCapturer = null;
        }

        NetworkMonitor.getInstance().removeObserver(networkTypeObserver);
        NetworkMonitor.getInstance().stopMonitoring();

        if (audioRenderer != null) {
            audioRenderer.deviceListener = null;
            audioRenderer.stop();
        }

        for (QNLocalTrack track : localTracks) {
            track.destroy();
        }
        localTracks.clear();

        QNRTCNative.deInit();

        eglBase.release();

        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();

        // Zero marks the engine as gone for isCurrentSession.
        sessionId = 0;

        RtcLog.info("destroy()");
    }

    final class AudioRouteListener implements com.qiniu.droid.rtc.renderer.audio.AudioRouteListener {

        @Override
        public void onAudioRouteChanged(QNAudioDevice device) {
            // Posts to the main thread and reads eventListener there, so a listener cleared before
            // the post runs gets nothing.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onAudioRouteChanged(device);
                }
            });
        }
    }

    final class NetworkTypeObserver implements NetworkMonitor.NetworkObserver {

        @Override
        public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            // Reports only on a real change, and the first callback always reports because
            // networkType starts as null; WIFI followed by WIFI records one event.
            if (networkType == null || !networkType.equals(connectionType)) {
                QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.NetworkType,
                        new PlatformEvent.EventNetworkType(connectionType));
            }
            networkType = connectionType;
        }
    }

    final class WebRtcLogger implements Loggable {

        @Override
        public void onLogMessage(String message, Severity severity, String tag) {
            // Severities without their own case, such as LS_NONE, go to debug level.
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
                default:
                    Log.d(tag, message);
                    break;
            }
            // The file log gets a one-letter level (V, I, W, E, or N for anything else) plus the
            // id of the thread that logged.
            QNFileLogHelper.getInstance().
                    onLogMessage(severity == Severity.LS_VERBOSE ? "V" :
                                    severity == Severity.LS_INFO ? "I" :
                                            severity == Severity.LS_WARNING ? "W" :
                                                    severity == Severity.LS_ERROR ? "E" :
                                                            "N",
                            tag,
                            message,
                            Process.myTid());
        }
    }
}
