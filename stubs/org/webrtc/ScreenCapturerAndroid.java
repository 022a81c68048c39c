// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Device stand-in for screen capture: while started it delivers blank frames. There is no
 * projection service here, so the permission result is not used and the projection callback is
 * never called.
 */
public class ScreenCapturerAndroid extends BlankFrameDelivery {
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
        super("ScreenCapturer");
    }
}
