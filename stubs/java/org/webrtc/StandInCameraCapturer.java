// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

/**
 * A camera that opens and closes as asked, reporting through the events handler on its own
 * thread, and delivers no frames.
 */
class StandInCameraCapturer implements CameraVideoCapturer {
  private final StandInCameraEnumerator enumerator;
  private final CameraEventsHandler events;
  private final SurfaceTextureHelper surfaceTextureHelper;
  private String deviceName;
  private boolean capturing;
  private int framerate;
  private boolean disposed;

  StandInCameraCapturer(StandInCameraEnumerator enumerator, String deviceName, CameraEventsHandler events) {
    this.enumerator = enumerator;
    this.deviceName = deviceName;
    this.events = events;
    this.surfaceTextureHelper = SurfaceTextureHelper.create("CameraThread", null);
  }

  private void post(Runnable r) { surfaceTextureHelper.getHandler().post(r); }

  @Override public void startCapture(int width, int height, int framerate) {
    startCapture(width, height, framerate, isFrontFacing(), false);
  }

  /**
   * Width and height are never stored and preferWideAngle is ignored, so the camera is picked only
   * by preferFrontCamera. The opening, opened and started events are then posted at once, whereas
   * the library's camera capturer opens a device in a format close to the size asked for.
   */
  @Override public synchronized void startCapture(int width, int height, int framerate, boolean preferFrontCamera,
      boolean preferWideAngle) {
    if (disposed) throw new IllegalStateException("capturer is disposed");
    deviceName = preferFrontCamera ? StandInCameraEnumerator.FRONT : StandInCameraEnumerator.BACK;
    this.framerate = framerate;
    capturing = true;
    final String name = deviceName;
    if (events != null) {
      post(() -> {
        events.onCameraOpening(name);
        events.onCameraOpened(name);
        events.onCameraStarted(name);
      });
    }
  }

  @Override public synchronized void stopCapture() {
    if (!capturing) return;
    capturing = false;
    if (events != null) {
      post(() -> {
        events.onSurfaceTextureStopped();
        events.onCameraClosed();
      });
    }
  }

  @Override public void switchCamera(CameraSwitchHandler handler) {
    switchCamera(!isFrontFacing(), false, handler);
  }

  @Override public synchronized void switchCamera(final boolean preferFrontCamera, boolean preferWideAngle,
      final CameraSwitchHandler handler) {
    if (!capturing) {
      if (handler != null) post(() -> handler.onCameraSwitchError("Camera is not running."));
      return;
    }
    deviceName = preferFrontCamera ? StandInCameraEnumerator.FRONT : StandInCameraEnumerator.BACK;
    if (handler != null) post(() -> handler.onCameraSwitchDone(preferFrontCamera, false));
  }

  @Override public synchronized boolean isFrontFacing() { return enumerator.isFrontFacing(deviceName); }
  /**
   * The rate is only stored, and nothing reads it, since no frames are ever produced.
   */
  @Override public synchronized void adjustFrameRate(int framerate) { this.framerate = framerate; }
  @Override public SurfaceTextureHelper getSurfaceTextureHelper() { return disposed ? null : surfaceTextureHelper; }

  @Override public synchronized void dispose() {
    stopCapture();
    disposed = true;
    surfaceTextureHelper.dispose();
  }
}
