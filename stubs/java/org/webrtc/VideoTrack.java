// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere; a received track hands its renderers blank frames.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VideoTrack extends MediaStreamTrack {
  /** Frames of received tracks come from one thread, at 15 fps as a camera gives them. */
  private static final ScheduledExecutorService FRAMES = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "ReceivedVideo");
    t.setDaemon(true);
    return t;
  });
  private final List<VideoRenderer> renderers = new ArrayList<>();
  private ScheduledFuture<?> receiving;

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
  /** On while the connection receives this track's stream: each renderer gets a blank 640x480 frame. */
  synchronized void setReceiving(boolean on) {
    if (on == (receiving != null)) return;
    if (on) {
      receiving = FRAMES.scheduleAtFixedRate(() -> {
        for (VideoRenderer r : getRenderers()) {
          VideoRenderer.Callbacks c = r.getCallbacks();
          if (c != null) c.renderFrame(new VideoRenderer.I420Frame(640, 480, 0, 0, null));
        }
      }, 0, 1000 / 15, TimeUnit.MILLISECONDS);
    } else {
      receiving.cancel(false);
      receiving = null;
    }
  }

  @Override public void dispose() {
    setReceiving(false);
    synchronized (renderers) {
      for (VideoRenderer r : renderers) r.dispose();
      renderers.clear();
    }
    super.dispose();
  }
}
