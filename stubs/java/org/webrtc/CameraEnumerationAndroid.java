// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class CameraEnumerationAndroid {
  public static class CaptureFormat {
    public static class FramerateRange {
      public int min;
      public int max;

      public FramerateRange(int min, int max) {
        this.min = min;
        this.max = max;
      }
      @Override public String toString() { return "[" + (min / 1000.0f) + ":" + (max / 1000.0f) + "]"; }
      @Override public boolean equals(Object o) {
        return o instanceof FramerateRange && ((FramerateRange) o).min == min && ((FramerateRange) o).max == max;
      }
      @Override public int hashCode() { return 1 + 65537 * min + max; }
    }

    public final int width;
    public final int height;
    public final FramerateRange framerate;

    public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
      this(width, height, new FramerateRange(minFramerate, maxFramerate));
    }
    public CaptureFormat(int width, int height, FramerateRange framerate) {
      this.width = width;
      this.height = height;
      this.framerate = framerate;
    }
    @Override public String toString() { return width + "x" + height + "@" + framerate; }
  }

  /** The formats a stand-in camera offers (no camera is there: a fixed plain list). */
  static List<CaptureFormat> standardFormats(List<CaptureFormat.FramerateRange> framerateRanges) {
    CaptureFormat.FramerateRange range = new CaptureFormat.FramerateRange(15000, 30000);
    if (framerateRanges != null && !framerateRanges.contains(range)) framerateRanges.add(range);
    List<CaptureFormat> formats = new ArrayList<>();
    int[][] sizes = {{1920, 1080}, {1280, 720}, {960, 540}, {640, 480}, {640, 360}, {320, 240}};
    for (int[] s : sizes) formats.add(new CaptureFormat(s[0], s[1], range));
    return formats;
  }
}
