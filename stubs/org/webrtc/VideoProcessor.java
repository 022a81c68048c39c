// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** Sits between a capturer and a VideoSource's tracks; what it gives its sink reaches the tracks. */
public interface VideoProcessor extends CapturerObserver {
    void setSink(VideoSink sink);
}
