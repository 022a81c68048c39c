// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** Receives one remote track. */
public class RtpReceiver {
    private final String id;
    private final MediaStreamTrack track;
    final long ssrc;
    final long createdAtNs = System.nanoTime();
    /** Packets counted lost so far; guarded by the owning PeerConnection. */
    int packetsLost;

    RtpReceiver(String id, MediaStreamTrack track, long ssrc) {
        this.id = id;
        this.track = track;
        this.ssrc = ssrc;
    }

    public String id() { return id; }
    public MediaStreamTrack track() { return track; }
}
