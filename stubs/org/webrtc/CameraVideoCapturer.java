// Stand-in for WebRTC's Android library (org.webrtc), whose native code cannot load on this JVM.
package org.webrtc;

/** A camera capturer that can move to another camera while capturing. */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraEventsHandler {}

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    /** Moves to the next camera of the enumerator's list. */
    void switchCamera(CameraSwitchHandler switchEventsHandler);

    /** Moves to the named camera. */
    void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName);
}
