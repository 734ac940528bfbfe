package com.skt.trtc.gfx.scene;

import android.opengl.Matrix;

import com.skt.trtc.gfx.GfxContext;
import com.skt.trtc.gfx.MatrixStack;

public class TransformNode extends GroupNode {
  /** For matrix manipulation **/
  protected final float[] matrix;
  protected final float[] unitMatrix;
  private final float[] tempMatrix;

  public TransformNode(){
    super();
    matrix = new float[16];
    unitMatrix = new float[16];
    tempMatrix = new float[16];
    reset();
  }

  @Override
  public void draw(GfxContext ctx){
    // Push and pop keep this node's transform confined to its own subtree.
    ctx.getMatrices().pushMatrix();
    applyTo(ctx.getMatrices());
    super.draw(ctx);
    ctx.getMatrices().popMatrix();
  }

  /**
   * The model becomes parent times own matrix, so this node's transform acts on vertices before
   * the parent's.
   */
  public void applyTo(MatrixStack matrices) {
      // multiply the current model matrix by this node's own transformation
      Matrix.multiplyMM(tempMatrix, 0, matrices.getModelMatrix(), 0, matrix, 0);

      // set it as the current model matrix
      matrices.setModelMatrix(tempMatrix);
  }

  /** Resets the transformation. */
  public void reset() {
      Matrix.setIdentityM(matrix, 0);//resets applied transformation
      Matrix.setIdentityM(unitMatrix, 0);
  }

  /** Applies rotation. */
  public void rotate(float angle, float x, float y, float z) {
      // Each call post-multiplies through a copy, so the last call acts first on vertices:
      // translate then scale scales first.
      System.arraycopy(matrix, 0, tempMatrix, 0, 16);
      Matrix.rotateM(matrix, 0, tempMatrix, 0, angle, x, y, z);
  }

  /** Applies scaling. */
  public void scale(float sx, float sy, float sz) {
      System.arraycopy(matrix, 0, tempMatrix, 0, 16);
      Matrix.scaleM(matrix, 0, tempMatrix, 0, sx, sy, sz);
  }

  /** Applies translation. */
  public void translate(float x, float y, float z) {
      System.arraycopy(matrix, 0, tempMatrix, 0, 16);
      Matrix.translateM(matrix, 0, tempMatrix, 0, x, y, z);
  }

}
