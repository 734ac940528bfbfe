// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public class Camera1Enumerator extends StandInCameraEnumerator {
  private final boolean captureToTexture;

  public Camera1Enumerator() { this(true, false); }
  public Camera1Enumerator(boolean captureToTexture, boolean useGroupOfPictures) {
    this.captureToTexture = captureToTexture;
  }
}
