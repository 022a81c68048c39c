// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** A microphone source; no sound is captured, so it has nothing to hold. */
public class AudioSource extends MediaSource {
    AudioSource() {}
}
