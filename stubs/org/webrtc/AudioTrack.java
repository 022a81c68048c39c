// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** An audio track; no sound is played. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }

    /** Sets the playout volume, from 0 to 10; no sound is played here, so it changes nothing. */
    public void setVolume(double volume) {}
}
