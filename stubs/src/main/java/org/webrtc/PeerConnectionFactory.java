// Stands in for WebRTC's Java API class org.webrtc.PeerConnectionFactory (no native factory
// here).
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

/**
 * initialize applies the process-wide options (the injected logger goes to Logging); the
 * builder makes a factory object holding what it was given. There is no native factory, so
 * getNativeOwnedFactoryAndThreads answers 0, and there is no internal tracer to stop.
 */
public class PeerConnectionFactory {
    private static volatile InitializationOptions initializationOptions;

    /** Process-wide options for initialize. */
    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableInternalTracer;
        final Loggable injectableLogger;
        final Logging.Severity loggableSeverity;

        private InitializationOptions(Context applicationContext, String fieldTrials,
                                      boolean enableInternalTracer, Loggable injectableLogger,
                                      Logging.Severity loggableSeverity) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
            this.enableInternalTracer = enableInternalTracer;
            this.injectableLogger = injectableLogger;
            this.loggableSeverity = loggableSeverity;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer;
            private Loggable injectableLogger;
            private Logging.Severity loggableSeverity;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public Builder setInjectableLogger(Loggable injectableLogger, Logging.Severity severity) {
                this.injectableLogger = injectableLogger;
                this.loggableSeverity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, fieldTrials, enableInternalTracer,
                        injectableLogger, loggableSeverity);
            }
        }
    }

    /** Factory options; the program passes none. */
    public static class Options {
    }

    public static class Builder {
        private Options options;
        private AudioDeviceModule audioDeviceModule;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initializationOptions == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before "
                        + "creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(options, audioDeviceModule, videoEncoderFactory,
                    videoDecoderFactory);
        }
    }

    private final Options options;
    private final AudioDeviceModule audioDeviceModule;
    private final VideoEncoderFactory videoEncoderFactory;
    private final VideoDecoderFactory videoDecoderFactory;
    private boolean disposed;

    private PeerConnectionFactory(Options options, AudioDeviceModule audioDeviceModule,
                                  VideoEncoderFactory videoEncoderFactory,
                                  VideoDecoderFactory videoDecoderFactory) {
        this.options = options;
        this.audioDeviceModule = audioDeviceModule;
        this.videoEncoderFactory = videoEncoderFactory;
        this.videoDecoderFactory = videoDecoderFactory;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Applies the options: the injected logger (if any) receives Logging's lines from now on. */
    public static void initialize(InitializationOptions options) {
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
