// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  public AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
}
