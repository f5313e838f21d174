package org.webrtc;

import android.content.Context;

/**
 * Stand-in for WebRTC's PeerConnectionFactory. initialize sets the field trials and the injected
 * logger for the whole process, as the real one does; the factory makes stub PeerConnections that
 * offer the codecs of its decoder factory.
 */
public class PeerConnectionFactory {
    private static volatile String fieldTrials = "";

    public static class InitializationOptions {
        final String fieldTrials;
        final Logging.Loggable loggable;
        final Logging.Severity loggableSeverity;

        private InitializationOptions(Builder builder) {
            fieldTrials = builder.fieldTrials;
            loggable = builder.loggable;
            loggableSeverity = builder.loggableSeverity;
        }

        /**
         * The application context is ignored here, unlike WebRTC, which keeps it for loading and
         * initializing the native library.
         */
        public static Builder builder(Context applicationContext) {
            return new Builder();
        }

        public static class Builder {
            private String fieldTrials = "";
            private Logging.Loggable loggable;
            private Logging.Severity loggableSeverity;

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setInjectableLogger(Logging.Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.loggableSeverity = severity;
                return this;
            }

            /** No tracer here. */
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    /** Nothing is encrypted here, so the options change nothing. */
    public static class Options {
        public boolean disableEncryption;
    }

    public static class Builder {
        private VideoDecoderFactory decoderFactory;

        /** Receive-only: nothing is encoded. */
        public Builder setVideoEncoderFactory(VideoEncoderFactory encoderFactory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory decoderFactory) {
            this.decoderFactory = decoderFactory;
            return this;
        }

        public Builder setOptions(Options options) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(decoderFactory, fieldTrials);
        }
    }

    private final VideoDecoderFactory decoderFactory;
    private final String trials;

    private PeerConnectionFactory(VideoDecoderFactory decoderFactory, String trials) {
        this.decoderFactory = decoderFactory;
        this.trials = trials;
    }

    /**
     * Only the field trials and logger are set; WebRTC also loads and initializes its native
     * library here.
     */
    public static void initialize(InitializationOptions options) {
        fieldTrials = options.fieldTrials;
        Logging.injectLoggable(options.loggable, options.loggableSeverity);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The configuration is ignored; each factory passes on the field trials it copied when it was
     * built.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(observer, decoderFactory, trials);
    }

    /**
     * Empty here; WebRTC frees the native factory.
     */
    public void dispose() {
    }
}
