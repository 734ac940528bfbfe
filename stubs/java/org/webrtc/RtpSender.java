// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public class RtpSender {
  private final String id;
  private final MediaStreamTrack track;

  public RtpSender(String id, MediaStreamTrack track) {
    this.id = id;
    this.track = track;
  }
  public String id() { return id; }
  public MediaStreamTrack track() { return track; }
}
