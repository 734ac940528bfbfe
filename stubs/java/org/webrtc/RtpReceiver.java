// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  private final long createdMs = System.currentTimeMillis();

  public RtpReceiver(MediaStreamTrack track) { this.track = track; }

  /** Milliseconds since the last RTP packet: none ever comes, so since the receiver was made. */
  public int getIntervalLastReceivedTime() { return (int) (System.currentTimeMillis() - createdMs); }
  public String id() { return track.id(); }
  public MediaStreamTrack track() { return track; }
}
