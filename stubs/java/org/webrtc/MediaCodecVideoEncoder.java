// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public class MediaCodecVideoEncoder {
  private static int hardCodedColorFormat = -1;
  private static int h265Alignment = 0;

  public static void setHardCodedColorFormat(int colorFormat) { hardCodedColorFormat = colorFormat; }
  public static int getHardCodedColorFormat() { return hardCodedColorFormat; }
  public static void enableCodecWidthHeightAlignmentForH265(int alignment) { h265Alignment = alignment; }
  public static int getCodecWidthHeightAlignmentForH265() { return h265Alignment; }
  /** No hardware codec is there. */
  public static boolean isH265HwSupportedUsingTextures() { return false; }
  public static boolean isH264HwSupportedUsingTextures() { return false; }
}
