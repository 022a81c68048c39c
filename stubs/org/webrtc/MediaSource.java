// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** Where a track's media comes from. */
public class MediaSource {
    MediaSource() {}
    public void dispose() {}
}
