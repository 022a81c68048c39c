// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Device stand-in for screen capture: while started it delivers blank frames. There is no
 * projection service here, so the permission result is not used and the projection callback is
 * never called.
 */
public class ScreenCapturerAndroid implements VideoCapturer {
    private final BlankFrameDelivery delivery = new BlankFrameDelivery("ScreenCapturer");
    private volatile CapturerObserver observer;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {}

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (observer == null) { throw new IllegalStateException("Capturer not initialized"); }
        delivery.start(observer, width, height, framerate);
    }

    @Override
    public void stopCapture() throws InterruptedException { delivery.stop(); }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) { delivery.change(width, height, framerate); }

    @Override
    public void dispose() { delivery.stopQuietly(); }
}
