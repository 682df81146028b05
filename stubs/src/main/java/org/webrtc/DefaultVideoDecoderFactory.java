// Stands in for WebRTC's Java API class org.webrtc.DefaultVideoDecoderFactory (no decoders here).
package org.webrtc;

/**
 * Hardware and software decoders sharing an EGL context; here it makes none.
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    /**
     * The context is ignored here, while WebRTC passes it to its hardware decoder factory.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
