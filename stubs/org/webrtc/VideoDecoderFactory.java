// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** Makes video decoders; no media is decoded here. */
public interface VideoDecoderFactory {}
