// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public class VideoSource {
  private final VideoCapturer capturer;
  private boolean disposed;

  public VideoSource(VideoCapturer capturer) { this.capturer = capturer; }
  public VideoCapturer getCapturer() { return capturer; }
  public void dispose() { disposed = true; }
  public boolean isDisposed() { return disposed; }
}
