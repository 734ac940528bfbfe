// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public class DataChannel {
  private final String label;

  public DataChannel(String label) { this.label = label; }
  public String label() { return label; }
}
