// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** A rendering context holder; there is no GPU here, so its context is a plain handle to share. */
public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    private EglBase() {}
    public static EglBase create() { return new EglBase(); }
    public Context getEglBaseContext() { return context; }
}
