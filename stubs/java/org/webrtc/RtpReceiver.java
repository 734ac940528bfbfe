// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  public RtpReceiver(MediaStreamTrack track) { this.track = track; }
  public String id() { return track.id(); }
  public MediaStreamTrack track() { return track; }
}
