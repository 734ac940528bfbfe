// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
  class VideoFrameResults {
    /** The processed 2D texture (encoded as -(id + 2)), or null when the OES frame is sent as is. */
    public Integer textureId;
    public long timestamp;

    public VideoFrameResults(Integer textureId, long timestamp) {
      this.textureId = textureId;
      this.timestamp = timestamp;
    }
  }

  interface CameraEventsHandler {
    void onCameraError(String errorDescription);
    void onCameraDisconnected();
    void onCameraFreezed(String errorDescription);
    void onCameraOpening(String cameraName);
    void onCameraOpened(String cameraName);
    void onCameraStarted(String cameraName);
    void onFirstFrameAvailable();
    void onCameraClosed();
    void onSurfaceTextureStopped();
    void onTextureFrameCaptured(int oesTextureId, float[] transformMatrix, int rotatedWidth, int rotatedHeight,
        int rotation, int corruption, int transformMatrixType, long timestampNs, VideoFrameResults results);
    void onByteBufferFrameCaptured(byte[] frame, int width, int height, int rotation, int corruption,
        int transformMatrixType, long timestampNs, VideoFrameResults results);
  }

  interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera, boolean isWideAngle);
    void onCameraSwitchError(String errorDescription);
  }

  void startCapture(int width, int height, int framerate, boolean preferFrontCamera, boolean preferWideAngle);
  void switchCamera(CameraSwitchHandler switchEventsHandler);
  void switchCamera(boolean preferFrontCamera, boolean preferWideAngle, CameraSwitchHandler switchEventsHandler);
  boolean isFrontFacing();
  void adjustFrameRate(int framerate);
  SurfaceTextureHelper getSurfaceTextureHelper();
}
