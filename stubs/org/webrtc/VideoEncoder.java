// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** A video encoder. No media is encoded here. */
public interface VideoEncoder {}
