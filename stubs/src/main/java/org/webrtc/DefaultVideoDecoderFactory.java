// Stands in for WebRTC's Java API class org.webrtc.DefaultVideoDecoderFactory (no decoders here).
package org.webrtc;

/**
 * Hardware and software decoders sharing an EGL context; here it only holds the context.
 */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final EglBase.Context eglContext;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        this.eglContext = eglContext;
    }
}
