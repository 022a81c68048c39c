// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** Encodes with the primary encoder and would move to the fallback one if the primary failed. */
public class VideoEncoderFallback implements VideoEncoder {
    private final VideoEncoder fallback;
    private final VideoEncoder primary;

    public VideoEncoderFallback(VideoEncoder fallback, VideoEncoder primary) {
        this.fallback = fallback;
        this.primary = primary;
    }

    @Override
    public String toString() { return primary + " (fallback: " + fallback + ")"; }
}
