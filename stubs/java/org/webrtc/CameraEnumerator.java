// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import java.util.List;

public interface CameraEnumerator {
  String[] getDeviceNames();
  boolean isFrontFacing(String deviceName);
  boolean isBackFacing(String deviceName);
  boolean isWideAngle(String deviceName);
  List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName,
      List<CameraEnumerationAndroid.CaptureFormat.FramerateRange> framerateRanges);
  CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
