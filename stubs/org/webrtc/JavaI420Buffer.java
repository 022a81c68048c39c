// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** An I420 picture in heap memory (a Y plane, then U and V at half size), freed on its last release. */
public class JavaI420Buffer implements VideoFrame.Buffer {
    private final int width;
    private final int height;
    private final AtomicInteger references = new AtomicInteger(1);
    private volatile ByteBuffer data;

    private JavaI420Buffer(int width, int height, ByteBuffer data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    /** A blank buffer: every byte is zero. */
    public static JavaI420Buffer allocate(int width, int height) {
        int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
        return new JavaI420Buffer(width, height, ByteBuffer.allocate(width * height + 2 * chromaSize));
    }

    @Override
    public int getWidth() { return width; }

    @Override
    public int getHeight() { return height; }

    @Override
    public void retain() { references.incrementAndGet(); }

    @Override
    public void release() {
        if (references.decrementAndGet() == 0) { data = null; }
    }
}
