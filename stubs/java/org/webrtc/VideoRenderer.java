// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

public class VideoRenderer {
  public static class I420Frame {
    public final int width;
    public final int height;
    public final int rotationDegree;
    public final boolean yuvFrame;
    public final float[] samplingMatrix;
    public int textureId;
    public long timestampNs;

    public I420Frame(int width, int height, int rotationDegree, int textureId, float[] samplingMatrix) {
      this.width = width;
      this.height = height;
      this.rotationDegree = rotationDegree;
      this.textureId = textureId;
      this.samplingMatrix = samplingMatrix;
      this.yuvFrame = false;
    }
    public I420Frame(int width, int height, int rotationDegree, int textureId, float[] samplingMatrix, long timestampNs) {
      this(width, height, rotationDegree, textureId, samplingMatrix);
      this.timestampNs = timestampNs;
    }
    public int rotatedWidth() { return rotationDegree % 180 == 0 ? width : height; }
    public int rotatedHeight() { return rotationDegree % 180 == 0 ? height : width; }
  }

  public interface Callbacks {
    void renderFrame(I420Frame frame);
    void setMirror(boolean mirror);
  }

  public static void renderFrameDone(I420Frame frame) {}

  /**
   * A 2D texture id travels as -(id + 2) so it is told apart from an OES id; this gives the id
   * back (-7 -> 5).
   */
  public static int decode2DTextureId(int encoded) {
    return -encoded - 2;
  }

  private Callbacks callbacks;

  public VideoRenderer(Callbacks callbacks) { this.callbacks = callbacks; }
  public Callbacks getCallbacks() { return callbacks; }
  public void dispose() { callbacks = null; }
}
