// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc.audio;

import android.content.Context;

/** Records and plays the audio of the peer connections; no audio is recorded or played here. */
public class JavaAudioDeviceModule {
    private JavaAudioDeviceModule() {}

    public static Builder builder(Context context) { return new Builder(); }

    public static class Builder {
        Builder() {}

        /** Kept for the API's shape: no audio is recorded, so there is no echo to cancel. */
        public Builder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) { return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }
}
