// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** Makes software encoders for VP8, VP9 and H264. */
public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) { return CodecEncoder.create(info, "software"); }
}
