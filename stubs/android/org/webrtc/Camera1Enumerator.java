// Stand-in for org.webrtc.Camera1Enumerator (WebRTC camera): one front and one back camera whose
// capturers only keep their state.
package org.webrtc;

public class Camera1Enumerator {
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        return new String[]{"front", "back"};
    }

    public boolean isFrontFacing(String deviceName) {
        return "front".equals(deviceName);
    }

    /**
     * The capturer opens no camera; its switchCamera answers at once on the caller's thread, not
     * later on WebRTC's camera thread.
     */
    public CameraVideoCapturer createCapturer(String deviceName, Object eventsHandler) {
        return new CameraVideoCapturer() {
            boolean front = isFrontFacing(deviceName), capturing;

            public void startCapture(int width, int height, int framerate) {
                capturing = true;
            }

            public void stopCapture() {
                capturing = false;
            }

            public void dispose() {
                capturing = false;
            }

            public void switchCamera(CameraSwitchHandler handler) {
                front = !front;
                if (handler != null) handler.onCameraSwitchDone(front);
            }
        };
    }
}
