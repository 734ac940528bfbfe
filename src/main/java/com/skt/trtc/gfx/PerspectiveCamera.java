/*
 * A perspective camera with a 60° vertical field of view and depth 0.1 to 100, copying its aspect
 * from the stack's viewport each time matrices are applied.
 */
package com.skt.trtc.gfx;

import com.skt.trtc.gfx.math.MatrixUtils;

public class PerspectiveCamera extends Camera {
    private float fovy = 60f;
    private float zNear = 0.1f;
    private float zFar = 100f;
    private float aspect = 1f;

    @Override
    public void computeProjection(float[] matrix) {
        MatrixUtils.setPerspectiveM(matrix, fovy, aspect, zNear, zFar);
    }

    @Override
    public void applyMatrices(MatrixStack matrices) {
        aspect = matrices.getAspectRatio();

        super.applyMatrices(matrices);
    }
}
