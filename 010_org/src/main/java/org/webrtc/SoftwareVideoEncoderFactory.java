/*
 * Maps codec names to software encoders and advertises the matching codec list. createEncoder
 * compares the name case-insensitively, and for every codec but VP8 it also needs the native
 * library to report support. supportedCodecs applies the same checks, so each listed codec can be
 * created.
 */
package org.webrtc;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Factory for Software VideoEncoders.
 * This includes VP8, and VP9, H264 and H265 where the build supports them.
 */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {

  @Override
  public @Nullable VideoEncoder createEncoder(VideoCodecInfo info) {
    if (info.name.equalsIgnoreCase("H264") && LibH264Encoder.nativeIsSupported()) {
      // Only the H264 encoder receives the codec info, so only its parameters reach the encoder.
      return new LibH264Encoder(info);
    }
    if (info.name.equalsIgnoreCase("H265") && LibH265Encoder.nativeIsSupported()) {
      return new LibH265Encoder();
    }
    if (info.name.equalsIgnoreCase("VP8")) {
      return new LibvpxVp8Encoder();
    }
    if (info.name.equalsIgnoreCase("VP9") && LibvpxVp9Encoder.nativeIsSupported()) {
      return new LibvpxVp9Encoder();
    }
    // Reached for an unknown name such as "AV1", or for "H265" when nativeIsSupported returns
    // false.
    return null;
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return supportedCodecs();
  }

  static VideoCodecInfo[] supportedCodecs() {
    List<VideoCodecInfo> codecs = new ArrayList<>();

    // VP8 is added without a support check, matching createEncoder.
    codecs.add(new VideoCodecInfo("VP8", new HashMap<>()));

    if (LibvpxVp9Encoder.nativeIsSupported()) {
      codecs.add(new VideoCodecInfo("VP9", new HashMap<>()));
    }

    if (LibH264Encoder.nativeIsSupported()) {
      // H264 appears twice, once for each argument of getDefaultH264Params, so callers see two
      // entries with different parameter maps.
      codecs.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(true)));
      codecs.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params(false)));
    }

    if (LibH265Encoder.nativeIsSupported()) {
      codecs.add(new VideoCodecInfo("H265", new HashMap<>()));
    }

    return codecs.toArray(new VideoCodecInfo[codecs.size()]);
  }
}
