// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
  private final List<VideoRenderer> renderers = new ArrayList<>();

  public VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }

  public void addRenderer(VideoRenderer renderer) {
    synchronized (renderers) { renderers.add(renderer); }
  }
  public void removeRenderer(VideoRenderer renderer) {
    synchronized (renderers) {
      if (renderers.remove(renderer)) renderer.dispose();
    }
  }
  public List<VideoRenderer> getRenderers() {
    synchronized (renderers) { return new ArrayList<>(renderers); }
  }
  @Override public void dispose() {
    synchronized (renderers) {
      for (VideoRenderer r : renderers) r.dispose();
      renderers.clear();
    }
    super.dispose();
  }
}
