// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public class MediaCodecVideoDecoder {
  private static int hardCodedColorFormat = -1;

  public static void setHardCodedColorFormat(int colorFormat) { hardCodedColorFormat = colorFormat; }
  public static int getHardCodedColorFormat() { return hardCodedColorFormat; }
  /** No hardware codec is there. */
  public static boolean isH265HwSupported() { return false; }
  public static boolean isH264HwSupported() { return false; }
}
