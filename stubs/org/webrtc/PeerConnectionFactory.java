// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes sources, tracks and peer connections. Each factory has one signaling thread, on which
 * every observer of its peer connections and data channels is called.
 */
public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Loggable loggable;
        final Logging.Severity severity;

        private InitializationOptions(Loggable loggable, Logging.Severity severity) {
            this.loggable = loggable;
            this.severity = severity;
        }

        public static Builder builder(Context applicationContext) { return new Builder(); }

        public static class Builder {
            private Loggable loggable;
            private Logging.Severity severity = Logging.Severity.LS_INFO;

            Builder() {}

            /** Sends the library's log lines of at least the given severity to the loggable. */
            public Builder setInjectableLogger(Loggable injectableLogger, Logging.Severity minimumSeverity) {
                loggable = injectableLogger;
                severity = minimumSeverity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(loggable, severity);
            }
        }
    }

    public static class Builder {
        Builder() {}

        /** Kept for the API's shape: no audio is recorded or played, so the module is never used. */
        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) { return this; }

        /** Kept for the API's shape: no media is encoded, so the encoders are never asked for. */
        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) { return this; }

        /** Kept for the API's shape: no media is decoded, so the decoders are never asked for. */
        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private static volatile boolean initialized;

    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    /** Runs tasks on the signaling thread in order. */
    private final Executor signaling = signalingThread::execute;
    private int connectionCount;

    private PeerConnectionFactory() {}

    public static void initialize(InitializationOptions options) {
        Logging.inject(options.loggable, options.severity);
        initialized = true;
    }

    public static Builder builder() { return new Builder(); }

    public synchronized PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        String name = "pc" + connectionCount++;
        Logging.log(Logging.Severity.LS_INFO, "PeerConnectionFactory", "Created peer connection " + name + " with " + rtcConfig);
        return new PeerConnection(name, signaling, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }

    /** Whether it is a screencast only tunes encoding in the real library; no media is encoded here. */
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
}
