/*
 * An orthographic camera whose projection comes from six clip values, defaulting to a -1 to 1 box
 * with depth 0 to 100.
 */
package com.skt.trtc.gfx;

import android.opengl.Matrix;

public class OrthoCamera extends Camera {
    private float left = -1f;
    private float right = 1f;
    private float bottom = -1f;
    private float top = 1f;
    private float zNear = 0f;
    private float zFar = 100f;

    @Override
    public void computeProjection(float[] matrix) {
        Matrix.orthoM(matrix, 0, left, right, bottom, top, zNear, zFar);
    }

    public void setFrustum(float left, float right, float bottom, float top, float zNear, float zFar) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
        this.zNear = zNear;
        this.zFar = zFar;

        // Marks the camera dirty so the next applyMatrices recomputes both matrices.
        invalidate();
    }

}
