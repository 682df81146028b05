/*
 * Initializes the WebRTC library and builds a PeerConnectionFactory from an RTC setting object. It
 * first assembles a field-trial string from fixed trials plus flags on the setting and hands it to
 * PeerConnectionFactory.initialize. Only then does it build the factory, because WebRTC must be
 * initialized before a factory is created. Afterwards it maps the app log level onto WebRTC
 * logging, and shutdownTracing stops the internal tracer.
 */
package com.qiniu.droid.rtc.util;

import android.content.Context;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRTCEnv;
import com.qiniu.droid.rtc.QNRTCSetting;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactoryUtils {
    private static final String TAG = "PeerConnectionFactoryUtils";

    private static final String VIDEO_FRAME_EMIT_TRIAL = "VideoFrameEmit";
    private static final String FIELD_TRIAL_MAINTAIN_RESOLUTION = "WebRTC-Video-MaintainResolutionDegradation";

    /**
     * Each trial is appended as "Name/Enabled/", so the string grows as pairs such as
     * "VideoFrameEmit/Enabled/WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/".
     */
    private static final String FIELD_TRIAL_ENABLED = "/Enabled/";

    public static PeerConnectionFactory createPeerConnectionFactory(Context context,
                                                                    AudioDeviceModule audioDeviceModule,
                                                                    EglBase.Context sharedContext,
                                                                    QNRTCSetting setting) {
        Logging.i(TAG, "Peer connection factory creating...");
        String fieldTrials = "";
        fieldTrials += VIDEO_FRAME_EMIT_TRIAL + FIELD_TRIAL_ENABLED;
        fieldTrials += "WebRTC-SpsPpsIdrIsH264Keyframe" + FIELD_TRIAL_ENABLED;
        fieldTrials += "QNRTC-DisableApmMultiBand" + FIELD_TRIAL_ENABLED;
        if (setting.isMaintainResolution()) {
            fieldTrials += FIELD_TRIAL_MAINTAIN_RESOLUTION + FIELD_TRIAL_ENABLED;
        }
        if (setting.isEncoderQualityMode()) {
            Logging.i(TAG, "Encoder Quality mode");
            fieldTrials += "QNRTC-Encoder-RC-QUALITY-MODE" + FIELD_TRIAL_ENABLED;
            // Besides the trial, quality mode is also switched on directly through a static call
            // on MediaCodecVideoEncoder.
            MediaCodecVideoEncoder.setEncodeQualityMode();
        }

        if (setting.isAEC3Enabled()) {
            fieldTrials += "WebRTC-Aec3Enable" + FIELD_TRIAL_ENABLED;
        }

        // Appended verbatim with no separator, so the custom value must itself follow the
        // "Name/Group/" pattern to be parsed after the trials before it.
        if (!TextUtils.isEmpty(setting.getFieldTrials())) {
            // append custom field trial parameters.
            fieldTrials += setting.getFieldTrials();
        }
        PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .setFieldTrials(fieldTrials)
                .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);

        // Passed as null to setOptions below; no network options are configured here.
        PeerConnectionFactory.Options options = null;

        PeerConnectionFactory.Builder paramBuilder = PeerConnectionFactory.builder();
        // Default encoder and decoder factories that share the given EGL context are set only when
        // hardware codecs are enabled; otherwise no codec factory is set on the builder.
        if(setting.isHWCodecEnabled()) {
            paramBuilder.setVideoDecoderFactory(new DefaultVideoDecoderFactory(sharedContext))
            .setVideoEncoderFactory(new DefaultVideoEncoderFactory(sharedContext, false, false));
        }
        paramBuilder.setOptions(options)
                .setAudioDeviceModule(audioDeviceModule);

        PeerConnectionFactory peerConnectionFactory = paramBuilder.createPeerConnectionFactory();
        Logging.i(TAG, "Peer connection factory created.");

        // Custom setting log level.
        if (QNRTCEnv.getLogLevel() != null) {
            // Maps by ordinal. QNRTCEnv's level enum must list its levels in the same order as
            // Logging.Severity and have no more constants than it, or the lookup picks the wrong
            // level or goes out of range.
            setLogLevel(Logging.Severity.values()[QNRTCEnv.getLogLevel().ordinal()]);
        }
        return peerConnectionFactory;
    }

    private static void setLogLevel(Logging.Severity loggingSeverity) {
        Logging.enableLogToDebugOutput(loggingSeverity);
    }

    public static void shutdownTracing() {
        // Capture is stopped before the tracer is shut down; the tracer was left disabled at
        // initialization.
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }
}
