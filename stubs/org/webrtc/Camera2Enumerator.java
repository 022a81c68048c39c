// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Cameras as the context's CameraManager knows them (under Robolectric, the ones registered with
 * ShadowCameraManager). Its capturers are device stand-ins that deliver blank frames.
 */
public class Camera2Enumerator implements CameraEnumerator {
    private final Context context;

    public Camera2Enumerator(Context context) { this.context = context; }

    @Override
    public String[] getDeviceNames() {
        CameraManager manager = cameraManager();
        if (manager == null) { return new String[0]; }
        try {
            return manager.getCameraIdList();
        } catch (CameraAccessException e) {
            Logging.log(Logging.Severity.LS_ERROR, "Camera2Enumerator", "Camera list not available: " + e.getMessage());
            return new String[0];
        }
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Integer facing = lensFacing(deviceName);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        Integer facing = lensFacing(deviceName);
        return facing != null && facing == CameraCharacteristics.LENS_FACING_BACK;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(this, deviceName, eventsHandler);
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
