// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/**
 * Sends one local track on a transceiver. getParameters returns a copy; changes apply only once
 * given back to setParameters.
 */
public class RtpSender {
    private final String id;
    private volatile MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();
    final long ssrc;
    final long createdAtNs = System.nanoTime();

    RtpSender(String id, MediaStreamTrack track, long ssrc) {
        this.id = id;
        this.track = track;
        this.ssrc = ssrc;
        parameters.encodings.add(new RtpParameters.Encoding(null, true, null));
    }

    public String id() { return id; }
    public MediaStreamTrack track() { return track; }
    public synchronized RtpParameters getParameters() { return parameters.copy(); }

    public synchronized boolean setParameters(RtpParameters newParameters) {
        parameters = newParameters.copy();
        return true;
    }

    void setTrack(MediaStreamTrack newTrack) { track = newTrack; }

    /** The first encoding, whose limits bound what this sender is counted as sending. */
    synchronized RtpParameters.Encoding encoding() {
        return parameters.encodings.isEmpty() ? null : parameters.encodings.get(0).copy();
    }
}
