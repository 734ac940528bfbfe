/*
 * Holds the projection, view and a 20-level model matrix stack, combines them into an MVP matrix
 * and uploads it to the program's current shader. Getters return the live arrays, so callers such
 * as Camera write into them and then call updateMatrices. pushMatrix copies the top level without
 * recomputing, because the MVP is unchanged until the model matrix is edited or popped.
 */
package com.skt.trtc.gfx;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.skt.trtc.gfx.math.BufferUtils;

public class MatrixStack {
    private final GlProgram resources;
    private final int[] viewport = new int[4*4];
    private final float[] projection = new float[4*4];
    private final float[] view = new float[4*4];
    /**
     * Levels 0 to 19; stackDepth selects the top, so at most 19 pushes fit.
     */
    private final float[][] modelStack = new float[20][16];
    private int stackDepth = 0;
    private final float[] mvpMatrix = new float[4*4];
    private final float[] tempMatrix = new float[4*4];

    protected MatrixStack(GlProgram resources) {
        // The allocated buffers are not kept.
        BufferUtils.allocateIntBuffer(4);
        BufferUtils.allocateFloatBuffer(16);
        BufferUtils.allocateFloatBuffer(16);
        BufferUtils.allocateFloatBuffer(16);
        BufferUtils.allocateFloatBuffer(16);

        this.resources = resources;

        Matrix.setIdentityM(projection, 0);
        Matrix.setIdentityM(view, 0);
        Matrix.setIdentityM(modelStack[0], 0);
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    public float getAspectRatio() {
        if (viewport[2] > 0) {
            // Width over height, e.g. 1920 by 1080 gives about 1.78; 1 before any viewport width
            // is set.
            return viewport[2] / (float)viewport[3];
        }

        return 1f;
    }

    public float[] getModelMatrix() {
        return modelStack[stackDepth];
    }

    public float[] getMvpMatrix() {
        return mvpMatrix;
    }

    public float[] getProjectionMatrix() {
        return projection;
    }

    public float[] getViewMatrix() {
        return view;
    }

    public void updateMatrices() {
        // MVP = projection × view × model; the temporary array is needed because multiplyMM's
        // result must not overlap its inputs.
        Matrix.multiplyMM(tempMatrix, 0, view, 0, modelStack[stackDepth], 0);
        Matrix.multiplyMM(mvpMatrix, 0, projection, 0, tempMatrix, 0);

        ShaderProgram shader = resources.getShader();
        if(shader != null){
            shader.uploadMatrices(this);
        }
    }

    public void popMatrix() {
        if (stackDepth <= 0) {
            throw new RuntimeException("Model matrix stack underflow");
        }

        stackDepth--;
        updateMatrices();
    }

    public void pushMatrix() {
        if (stackDepth >= modelStack.length - 1) {
            throw new RuntimeException("Model matrix stack overflow");
        }

        System.arraycopy(modelStack[stackDepth], 0, modelStack[stackDepth + 1], 0, modelStack[0].length);
        stackDepth++;
    }

    public void setModelMatrix(float[] matrix) {
        // Copies exactly 16 floats into the top level and refreshes the MVP right away.
        System.arraycopy(matrix, 0, modelStack[stackDepth], 0, 16);
        updateMatrices();
    }

    public void setViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;

        GLES20.glViewport(x, y, width, height);
    }
}
