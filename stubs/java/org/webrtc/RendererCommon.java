// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import android.opengl.Matrix;

public class RendererCommon {
  public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

  public interface RendererEvents {
    void onFirstFrameRendered();
    void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
  }

  public static float[] identityMatrix() {
    return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
  }

  public static float[] verticalFlipMatrix() {
    return new float[] {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1};
  }

  public static float[] horizontalFlipMatrix() {
    return new float[] {-1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1};
  }

  /** Rotates a texture matrix about the centre of the unit square by rotationDegree. */
  public static float[] rotateTextureMatrix(float[] textureMatrix, float rotationDegree) {
    float[] rotation = new float[16];
    Matrix.setRotateM(rotation, 0, rotationDegree, 0, 0, 1);
    adjustOrigin(rotation);
    return multiplyMatrices(textureMatrix, rotation);
  }

  public static float[] multiplyMatrices(float[] a, float[] b) {
    float[] result = new float[16];
    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        float sum = 0;
        for (int k = 0; k < 4; k++) sum += a[k * 4 + j] * b[i * 4 + k];
        result[i * 4 + j] = sum;
      }
    }
    return result;
  }

  private static void adjustOrigin(float[] matrix) {
    matrix[12] -= 0.5f * (matrix[0] + matrix[4]);
    matrix[13] -= 0.5f * (matrix[1] + matrix[5]);
    matrix[12] += 0.5f;
    matrix[13] += 0.5f;
  }
}
