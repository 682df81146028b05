// Stands in for WebRTC's Java API class org.webrtc.DefaultVideoEncoderFactory (no MediaCodec or
// native encoders here).
package org.webrtc;

/**
 * Hardware encoders first, software ones as fallback. With neither MediaCodec encoders nor the
 * native library here, it offers no codec and makes no encoder.
 */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {

    /**
     * All three arguments are ignored, while WebRTC's class hands them to its hardware encoder
     * factory.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return null;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
