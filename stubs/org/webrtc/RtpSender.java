// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/**
 * Sends one local track on a transceiver. getParameters returns a copy; changes apply only once
 * given back to setParameters.
 */
public class RtpSender {
    private volatile MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();

    RtpSender(MediaStreamTrack track) {
        this.track = track;
        parameters.encodings.add(new RtpParameters.Encoding(null, true, null));
    }

    public MediaStreamTrack track() { return track; }
    public synchronized RtpParameters getParameters() { return parameters.copy(); }

    public synchronized boolean setParameters(RtpParameters newParameters) {
        parameters = newParameters.copy();
        return true;
    }

    void setTrack(MediaStreamTrack newTrack) { track = newTrack; }
}
