// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** The software encoder factory. No media is encoded here, so it makes no encoder. */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) { return null; }
}
