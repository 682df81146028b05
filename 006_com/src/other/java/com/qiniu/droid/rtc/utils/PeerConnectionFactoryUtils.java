/*
 * Builds the WebRTC PeerConnectionFactory from an Android context, a QNRTCSetting and an
 * RTCSdkConfig, and hands its native pointer back through getPeerConnectionFactory. The Builder
 * setters and create, along with the pointer, updateConfig and dispose methods, are marked for
 * native callers. The constructor first does global WebRTC initialization, then picks encoder and
 * decoder factories from the config. It then applies the config to WebRtcEngine and takes the
 * audio device module from that engine's audio manager.
 */
package com.qiniu.droid.rtc.utils;

import android.content.Context;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.core.WebRtcEngine;

import org.webrtc.CalledByNative;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnectionFactory;

public class PeerConnectionFactoryUtils {
    private PeerConnectionFactory factory;

    public static class Builder {
        private Context         context;
        private RTCSdkConfig config;
        private QNRTCSetting    setting;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setSetting(QNRTCSetting setting) {
            this.setting = setting;
            return this;
        }

        @CalledByNative("Builder")
        public Builder setConfig(RTCSdkConfig config) {
            this.config = config;
            return this;
        }

        @CalledByNative("Builder")
        PeerConnectionFactoryUtils create() {
            // Context, setting and config must all be set before this, since the constructor
            // dereferences each of them.
            return new PeerConnectionFactoryUtils(context, setting, config);
        }
    }

    PeerConnectionFactoryUtils(Context context, QNRTCSetting setting, RTCSdkConfig config) {
        RtcLogger.info("PeerConnectionFactoryUtils", "config: " + config.toString());
        // PeerConnectionFactory.initialize has to run before the builder creates a factory, so it
        // comes ahead of every builder step.
        initializeFactory(context, setting, config);

        PeerConnectionFactory.Options options = null;
        PeerConnectionFactory.Builder factoryBuilder = PeerConnectionFactory.builder();
        factoryBuilder.setPlatformPath(context.getFilesDir().getPath());

        // This is a static field, so the choice applies to every HardwareVideoEncoderFactory in
        // the process, not only this factory.
        HardwareVideoEncoderFactory.FORCE_USE_NV12_COLOR_FORMAT = config.hardwareEncoderUseNV12;
        RtcLogger.info("PeerConnectionFactoryUtils", "config encoder: " + config.encoderType + ", decoder: " + config.decoderType
                + ", settingHwEnabled:" + setting.isHWCodecEnabled());

        // Invalid defers to the setting: with hardware codecs enabled the last argument is false,
        // as for HardwareH264, and otherwise true, as for SoftwareH264WithFallback. SoftwareH264
        // matches no branch and leaves the encoder factory unset.
        if (config.encoderType == RTCSdkConfig.VideoEncoderType.Invalid) {
            factoryBuilder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(
                    WebRtcEngine.getEglContext(), false, true, !setting.isHWCodecEnabled()));
        } else if (config.encoderType == RTCSdkConfig.VideoEncoderType.HardwareH264 ||
                config.encoderType == RTCSdkConfig.VideoEncoderType.SoftwareH264WithFallback) {
            factoryBuilder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(
                    WebRtcEngine.getEglContext(), false, true,
                    config.encoderType == RTCSdkConfig.VideoEncoderType.SoftwareH264WithFallback));
        }
        // SoftwareH264 is the one decoder type that leaves the decoder factory unset.
        if (config.decoderType == RTCSdkConfig.VideoDecoderType.Invalid ||
                config.decoderType == RTCSdkConfig.VideoDecoderType.HardwareH264) {
            factoryBuilder.setVideoDecoderFactory(new DefaultVideoDecoderFactory(WebRtcEngine.getEglContext()));
        }

        WebRtcEngine.applyConfig(config);

        factoryBuilder.setOptions(options);
        factoryBuilder.setAudioDeviceModule(WebRtcEngine.getAudioManager().getAudioDeviceModule());
        factory = factoryBuilder.createPeerConnectionFactory();
        RtcLogger.info("PeerConnectionFactoryUtils", "Peer connection factory created.");
    }

    @CalledByNative
    long getPeerConnectionFactory() {
        // Returns 0 when no factory exists, as after dispose.
        long factoryPointer = 0;
        if (factory != null) {
            factoryPointer = factory.getNativeOwnedFactoryAndThreads();
        }

        return factoryPointer;
    }

    private void initializeFactory(Context context, QNRTCSetting setting, RTCSdkConfig config) {

        // Quality mode is switched on in MediaCodecVideoEncoder before the global WebRTC
        // initialization below.
        if (setting.isEncoderQualityMode()) {
            RtcLogger.info("PeerConnectionFactoryUtils", "Encoder Quality mode");
            MediaCodecVideoEncoder.setEncodeQualityMode();
        }

        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .setEnableInternalTracer(false)
                        .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);
    }

    @CalledByNative
    void updateConfig(RTCSdkConfig config) {
        WebRtcEngine.updateConfig(config);
    }

    @CalledByNative
    void dispose() {

        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();

        // Clearing the field makes a second dispose skip this block and makes
        // getPeerConnectionFactory return 0 afterwards.
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }
}
