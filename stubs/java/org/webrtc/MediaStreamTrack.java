// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public class MediaStreamTrack {
  public enum State { LIVE, ENDED }

  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  private final String id;
  private final String kind;
  private boolean enabled = true;
  private State state = State.LIVE;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }
  public String id() { return id; }
  public String kind() { return kind; }
  public boolean enabled() { return enabled; }
  public boolean setEnabled(boolean enable) { enabled = enable; return true; }
  public State state() { return state; }
  public void dispose() { state = State.ENDED; }
}
