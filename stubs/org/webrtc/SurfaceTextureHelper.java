// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/**
 * Helper that capturers draw camera textures through. The stand-in capturers deliver frames in
 * memory from their own threads, so the helper has no texture and no thread of its own.
 */
public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {}

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {}
}
