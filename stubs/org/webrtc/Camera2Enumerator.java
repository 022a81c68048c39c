// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Tells which way the context's CameraManager cameras face (under Robolectric, the ones registered
 * with ShadowCameraManager). It lists no camera names itself: a subclass lists them. Its capturers
 * are device stand-ins that deliver blank frames.
 */
public class Camera2Enumerator {
    private final Context context;

    public Camera2Enumerator(Context context) { this.context = context; }

    public String[] getDeviceNames() { return new String[0]; }

    public boolean isFrontFacing(String deviceName) {
        Integer facing = lensFacing(deviceName);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    public boolean isBackFacing(String deviceName) {
        Integer facing = lensFacing(deviceName);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(this, deviceName);
    }

    private Integer lensFacing(String deviceName) {
        CameraManager manager = cameraManager();
        if (manager == null || deviceName == null) { return null; }
        try {
            return manager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
        } catch (CameraAccessException | IllegalArgumentException e) {
            return null;
        }
    }

    private CameraManager cameraManager() {
        return context == null ? null : (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }
}
