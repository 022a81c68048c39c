// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** Receives the library's log messages once injected through PeerConnectionFactory.initialize. */
public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
