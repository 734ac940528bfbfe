// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public interface DtmfObserver {
  void onPostDialWait(String remainingPostDialSequence);
  void onRequestBeepTone(String toneLocation, int durationMs);
}
