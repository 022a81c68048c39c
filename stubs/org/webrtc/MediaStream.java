// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** The stream a remote track arrived in, known by the stream id of its msid. */
public class MediaStream {
    public final String id;

    MediaStream(String id) { this.id = id; }
}
