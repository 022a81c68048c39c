// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** A video encoder. No media is encoded here, so an encoder only stands for the choice made. */
public interface VideoEncoder {}
