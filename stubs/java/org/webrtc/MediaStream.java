// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
  public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
  public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
  private final String label;

  public MediaStream(String label) { this.label = label; }
  public String label() { return label; }
  public String getId() { return label; }

  public boolean addTrack(AudioTrack track) { return audioTracks.add(track); }
  public boolean addTrack(VideoTrack track) { return videoTracks.add(track); }
  public boolean removeTrack(AudioTrack track) { return audioTracks.remove(track); }
  public boolean removeTrack(VideoTrack track) { return videoTracks.remove(track); }
  public void dispose() {
    audioTracks.clear();
    videoTracks.clear();
  }
  @Override public String toString() {
    return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
  }
}
