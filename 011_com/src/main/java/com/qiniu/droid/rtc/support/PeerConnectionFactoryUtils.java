/*
 * Builds a WebRTC PeerConnectionFactory from the SDK setting and the remote config in
 * RTCConfigHelper. It first assembles a field-trial string from those flags, then calls
 * PeerConnectionFactory.initialize with it and the logger, and only after that builds the factory,
 * adding hardware codec factories when allowed and always the given audio device module.
 * shutdownTracing stops and shuts down WebRTC's internal tracer.
 */
package com.qiniu.droid.rtc.support;

import android.content.Context;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.utils.Logger;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactoryUtils {

    private static final String TAG = "PeerConnectionFactoryUtils";

    public static PeerConnectionFactory createPeerConnectionFactory(Context context,
                                                                    Loggable loggable, AudioDeviceModule adm,
                                                                    EglBase.Context eglContext, QNRTCSetting setting) {
        Logger.debug(TAG, "Peer connection factory creating...");
        // Each trial is written as "Name/Enabled/", so plain concatenation keeps the format; with
        // only maintain-resolution on, the result is the three fixed trials followed by
        // "WebRTC-Video-MaintainResolutionDegradation/Enabled/". The setting's own string is
        // appended last and raw, so it must follow the same format.
        String fieldTrials = "";
        fieldTrials += "VideoFrameEmit/Enabled/";
        fieldTrials += "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/";
        fieldTrials += "QNRTC-DisableApmMultiBand/Enabled/";
        if (setting.isMaintainResolution()) {
            fieldTrials += "WebRTC-Video-MaintainResolutionDegradation/Enabled/";
        }

        // Quality mode is turned on by either the setting or a remote OpenH264 mode of 2, and it
        // also switches the MediaCodec encoder into its quality mode.
        if (setting.isEncoderQualityMode() ||
                RTCConfigHelper.getInstance().getOpenH264Mode() == RTCConfigHelper.OPEN_H264_QUALITY_MODE) {
            Logger.debug(TAG, "Encoder Quality mode");
            fieldTrials += "QNRTC-Encoder-RC-QUALITY-MODE/Enabled/";
            MediaCodecVideoEncoder.setEncodeQualityMode();
        }

        if (setting.isAEC3Enabled()) {
            fieldTrials += "WebRTC-Aec3Enable/Enabled/";
        }

        // getResolutionAlignment only returns 16 or 32, so with the hardware codec enabled exactly
        // one alignment trial is always added.
        if (setting.isHWCodecEnabled() && RTCConfigHelper.getInstance().getResolutionAlignment() == 16) {
            fieldTrials += "QNRTC-ForceSimulcastALignment16/Enabled/";
        } else if (setting.isHWCodecEnabled() && RTCConfigHelper.getInstance().getResolutionAlignment() == 32) {
            fieldTrials += "QNRTC-ForceSimulcastALignment32/Enabled/";
        }

        if (!TextUtils.isEmpty(setting.getFieldTrials())) {
            fieldTrials += setting.getFieldTrials();
        }

        // The SDK log level is mapped by ordinal into Logging.Severity.values(), so both enums
        // must list levels in the same order; a null level gives LS_NONE.
        PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory
                .InitializationOptions.builder(context)
                .setInjectableLogger(loggable,
                        setting.getLogLevel() != null ? Logging.Severity.values()[setting.getLogLevel().ordinal()] : Logging.Severity.LS_NONE)
                .setEnableInternalTracer(false)
                .setFieldTrials(fieldTrials)
                .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);

        PeerConnectionFactory.Options options = null;

        PeerConnectionFactory.Builder factoryBuilder = PeerConnectionFactory.builder();
        // Hardware codec factories are set only when the hardware codec is enabled and the
        // OpenH264 mode is 0; the encoder factory is built with the Intel VP8 encoder and H.264
        // High profile both off.
        if (setting.isHWCodecEnabled() && RTCConfigHelper.getInstance().getOpenH264Mode() == RTCConfigHelper.OPEN_H264_DISABLED) {
            factoryBuilder.setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglContext));
            factoryBuilder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglContext, false, false));
        }
        factoryBuilder.setOptions(options);
        factoryBuilder.setAudioDeviceModule(adm);

        PeerConnectionFactory factory = factoryBuilder.createPeerConnectionFactory();
        Logger.debug(TAG, "Peer connection factory created.");
        // Without an injected logger, WebRTC logs go to debug output at the setting's level.
        if (loggable == null && setting.getLogLevel() != null) {
            setLogSeverity(Logging.Severity.values()[setting.getLogLevel().ordinal()]);
        }
        return factory;
    }

    private static void setLogSeverity(Logging.Severity severity) {
        Logging.enableLogToDebugOutput(severity);
    }

    public static void shutdownTracing() {
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }
}
