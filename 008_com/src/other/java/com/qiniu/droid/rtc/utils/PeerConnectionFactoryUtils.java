/*
 * Builds and owns a WebRTC peer connection factory configured from the app context, the user's RTC
 * settings and an SDK config. It hands native code the factory's native pointer and the audio
 * device module pointer. Native code drives the builder through setConfig and create, reads the
 * pointers, and finally calls dispose. The constructor initializes the library, picks encoder and
 * decoder factories, applies the config to the shared EGL holder, and creates the factory with the
 * holder's audio device module.
 */
package com.qiniu.droid.rtc.utils;

import android.content.Context;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.core.EglContextHolder;

import org.webrtc.CalledByNative;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnectionFactory;

public class PeerConnectionFactoryUtils {
  private PeerConnectionFactory peerConnectionFactory;

  public static class Builder {
    private Context context;
    private QNRTCSetting setting;
    private RTCSdkConfig config;

    public Builder setContext(Context ctxt) {
      this.context = ctxt;
      return this;
    }

    public Builder setSetting(QNRTCSetting abc) {
      this.setting = abc;
      return this;
    }

    @CalledByNative("Builder")
    public Builder setConfig(RTCSdkConfig conf) {
      this.config = conf;
      return this;
    }

    @CalledByNative("Builder")
    PeerConnectionFactoryUtils create() {
      return new PeerConnectionFactoryUtils(context, setting, config);
    }
  }

  @CalledByNative
  long getPeerConnectionFactory() {
    // Returns 0 when no factory exists, as after dispose.
    return (peerConnectionFactory != null) ? peerConnectionFactory.getNativeOwnedFactoryAndThreads() : 0;
  }

  @CalledByNative
  void updateConfig(RTCSdkConfig config) {
    EglContextHolder.reloadConfig();
  }

  @CalledByNative
  long getNativeAudioDeviceModule() {
    return EglContextHolder.getAudioDeviceHolder().audioDeviceModule.getNativeAudioDeviceModulePointer();
  }

  PeerConnectionFactoryUtils(Context context, QNRTCSetting setting, RTCSdkConfig config) {
     // config and setting must be non-null, since both are dereferenced here at once.
     Logger.info("config: " + config.toString());
      // Quality mode is switched on through a static call on the encoder class before any factory
      // is built.
      if (setting.isEncoderQualityMode()) {
          Logger.info("Encoder Quality mode");
          MediaCodecVideoEncoder.setEncodeQualityMode();
      }

      // The library is initialized with internal tracing off before the builder is used.
      PeerConnectionFactory.initialize(PeerConnectionFactory
          .InitializationOptions.builder(context)
          .setEnableInternalTracer(false)
          .createInitializationOptions());

      PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
      builder.setPlatformPath(context.getFilesDir().getPath());

      // A static flag on the hardware encoder factory class, taken straight from the config.
      HardwareVideoEncoderFactory.FORCE_USE_NV12_COLOR_FORMAT = config.hardwareEncoderUseNV12;
      Logger.info("config encoder: " + config.encoderType + ", decoder: " + config.decoderType + ", settingHwEnabled:"
              + setting.isHWCodecEnabled());

      if (config.encoderType == RTCSdkConfig.VideoEncoderType.Invalid) {
          /**
           * If the encoder type is not set, the setting's hardware codec flag decides.
           */
          builder.setVideoEncoderFactory(
                  new DefaultVideoEncoderFactory(
                          EglContextHolder.getEglContext(),
                          false, true, !setting.isHWCodecEnabled()));
      } else if (config.encoderType == RTCSdkConfig.VideoEncoderType.HardwareH264 || config.encoderType == RTCSdkConfig.VideoEncoderType.SoftwareH264WithFallback) {
          // Example: HardwareH264 passes false as the last flag and SoftwareH264WithFallback
          // passes true. An encoder type other than these and Invalid leaves no encoder factory
          // set on the builder.
          builder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(EglContextHolder.getEglContext(),
                  false, true, config.encoderType == RTCSdkConfig.VideoEncoderType.SoftwareH264WithFallback));
      }

      // A decoder factory is set only for Invalid or HardwareH264; any other decoder type leaves
      // it unset on the builder.
      if (config.decoderType == RTCSdkConfig.VideoDecoderType.Invalid
          || config.decoderType == RTCSdkConfig.VideoDecoderType.HardwareH264) {
        builder.setVideoDecoderFactory(
                new DefaultVideoDecoderFactory(EglContextHolder.getEglContext()));
      }

      // The config is applied before the audio device module is fetched from the holder below.
      EglContextHolder.applyConfig(config);

      builder.setOptions(null);
      builder.setAudioDeviceModule(EglContextHolder.getAudioDeviceHolder().audioDeviceModule);
      peerConnectionFactory = builder.createPeerConnectionFactory();
      Logger.info("Peer connection factory created.");
  }

  @CalledByNative
  void dispose() {
    // Tracing is stopped and shut down before the factory is disposed. Nulling the field makes
    // getPeerConnectionFactory return 0 and lets a second dispose skip the factory.
    PeerConnectionFactory.stopInternalTracingCapture();
    PeerConnectionFactory.shutdownInternalTracer();
    if (peerConnectionFactory != null) {
      peerConnectionFactory.dispose();
      peerConnectionFactory = null;
    }
  }
}
