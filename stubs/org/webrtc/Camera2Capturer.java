// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

/**
 * Device stand-in for a camera: while started it delivers blank frames, and it switches among the
 * names its enumerator lists.
 */
class Camera2Capturer extends BlankFrameDelivery implements CameraVideoCapturer {
    private final Camera2Enumerator enumerator;
    private volatile String cameraName;

    Camera2Capturer(Camera2Enumerator enumerator, String cameraName) {
        super("CameraCapturer");
        this.enumerator = enumerator;
        this.cameraName = cameraName;
    }

    /**
     * These switches call the handler at once, on the caller's thread, even when capture is not
     * started. The WebRTC camera capturer switches on its camera thread and reports an error when
     * the camera is not running.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        List<String> names = Arrays.asList(enumerator.getDeviceNames());
        if (names.size() < 2) {
            switchFailed(switchEventsHandler, "No camera to switch to.");
            return;
        }
        switchTo(names.get((names.indexOf(cameraName) + 1) % names.size()), switchEventsHandler);
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String name) {
        if (!Arrays.asList(enumerator.getDeviceNames()).contains(name)) {
            switchFailed(switchEventsHandler, "Camera " + name + " does not exist.");
            return;
        }
        switchTo(name, switchEventsHandler);
    }

    private void switchTo(String name, CameraSwitchHandler switchEventsHandler) {
        cameraName = name;
        Logging.log(Logging.Severity.LS_INFO, "CameraCapturer", "Switched to camera " + name);
        if (switchEventsHandler != null) { switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(name)); }
    }

    private static void switchFailed(CameraSwitchHandler switchEventsHandler, String error) {
        if (switchEventsHandler != null) { switchEventsHandler.onCameraSwitchError(error); }
    }
}
