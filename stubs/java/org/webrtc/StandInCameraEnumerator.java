// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import java.util.Arrays;
import java.util.List;

/** Two stand-in cameras, one front and one back; no frames come from them. */
abstract class StandInCameraEnumerator implements CameraEnumerator {
  static final String FRONT = "Camera 1, Facing front, Orientation 270";
  static final String BACK = "Camera 0, Facing back, Orientation 90";

  @Override public String[] getDeviceNames() { return new String[] {BACK, FRONT}; }

  private static void check(String deviceName) {
    if (!Arrays.asList(BACK, FRONT).contains(deviceName)) {
      throw new IllegalArgumentException("No such camera: " + deviceName);
    }
  }
  @Override public boolean isFrontFacing(String deviceName) { check(deviceName); return FRONT.equals(deviceName); }
  @Override public boolean isBackFacing(String deviceName) { check(deviceName); return BACK.equals(deviceName); }
  @Override public boolean isWideAngle(String deviceName) { check(deviceName); return false; }

  @Override public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName,
      List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> framerateRanges) {
    check(deviceName);
    return CameraEnumerationAndroid.standardFormats(framerateRanges);
  }

  @Override public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    check(deviceName);
    return new StandInCameraCapturer(this, deviceName, eventsHandler);
  }
}
