// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public class AudioSource {
  private boolean disposed;
  public void dispose() { disposed = true; }
  public boolean isDisposed() { return disposed; }
}
