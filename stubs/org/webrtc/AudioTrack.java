// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** An audio track; no sound is played, so the volume is only kept. */
public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }

    /** Sets the playout volume, from 0 to 10. */
    public void setVolume(double volume) { this.volume = volume; }
}
