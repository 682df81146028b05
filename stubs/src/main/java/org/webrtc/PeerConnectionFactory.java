// Stands in for WebRTC's Java API class org.webrtc.PeerConnectionFactory (no native factory
// here).
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

/**
 * initialize applies the process-wide options (the injected logger goes to Logging); the
 * builder makes a factory object, once initialize has run. There is no native factory, so what
 * the builder is given goes nowhere, getNativeOwnedFactoryAndThreads answers 0, and there is no
 * internal tracer to stop.
 */
public class PeerConnectionFactory {
    private static volatile InitializationOptions initializationOptions;

    /** Process-wide options for initialize. */
    public static class InitializationOptions {
        final Loggable injectableLogger;
        final Logging.Severity loggableSeverity;

        private InitializationOptions(Loggable injectableLogger, Logging.Severity loggableSeverity) {
            this.injectableLogger = injectableLogger;
            this.loggableSeverity = loggableSeverity;
        }

        public static Builder builder(Context applicationContext) {
            // The context is dropped here; WebRTC keeps it for initialize, which also loads the
            // native library and applies the field trials.
            return new Builder();
        }

        public static class Builder {
            private Loggable injectableLogger;
            private Logging.Severity loggableSeverity;

            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public Builder setInjectableLogger(Loggable injectableLogger, Logging.Severity severity) {
                this.injectableLogger = injectableLogger;
                this.loggableSeverity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(injectableLogger, loggableSeverity);
            }
        }
    }

    /** Factory options; the program passes none. */
    public static class Options {
    }

    public static class Builder {

        private Builder() {
        }

        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initializationOptions == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before "
                        + "creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private boolean disposed;

    public static Builder builder() {
        return new Builder();
    }

    /** Applies the options: the injected logger (if any) receives Logging's lines from now on. */
    public static void initialize(InitializationOptions options) {
        // With no logger given, WebRTC removes any logger already injected; here the earlier one
        // stays.
        if (options.injectableLogger != null) {
            Logging.injectLoggable(options.injectableLogger, options.loggableSeverity);
        }
        initializationOptions = options;
    }

    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
    }

    /** No native factory exists, so there is no handle. */
    public long getNativeOwnedFactoryAndThreads() {
        checkNotDisposed();
        return 0;
    }

    public void dispose() {
        checkNotDisposed();
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
