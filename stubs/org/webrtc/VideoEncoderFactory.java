// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** Makes an encoder for a codec, or null when it has none. */
public interface VideoEncoderFactory {
    VideoEncoder createEncoder(VideoCodecInfo info);
}
