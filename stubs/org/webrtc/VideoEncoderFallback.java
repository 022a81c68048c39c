// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** An encoder that would move from the primary encoder to the fallback one; no media is encoded here. */
public class VideoEncoderFallback implements VideoEncoder {
    public VideoEncoderFallback(VideoEncoder fallback, VideoEncoder primary) {}
}
