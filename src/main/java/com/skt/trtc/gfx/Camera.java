package com.skt.trtc.gfx;

import android.opengl.Matrix;

/**
 * Basic implementation of a 3D rendering camera. Holds the eye position, the
 * look-at point and the up direction, and calculates the camera view /
 * projection matrices for GL rendering.
 */
public abstract class Camera {
    /** 위치 */
    private final Vector3 eye = new Vector3(0, 0, 10);
    /** 바라보는 시선 */
    private final Vector3 center = new Vector3(0, 0, 0);
    /** 업 방향 */
    private final Vector3 up = new Vector3(0, 1, 0);

    /** 카메라의 성질 중 시야, 시점, 또는 시작점이나 종료점중 하나가 변경되었는지 여부. */
    protected boolean dirty = true;

    /** View 행렬 */
    protected final float[] viewMatrix = new float[16];
    /** Projection 행렬 */
    protected final float[] projectionMatrix = new float[16];

    /**
     * Check whether the camera specification has been changed, and if so, calculate the view / projection matrix here.
     */
    private void updateIfDirty() {
        // Both matrices are cached and rebuilt only after a setter has called invalidate(), so
        // frames without camera changes skip this work.
        if (dirty) {
            dirty = false;

            computeProjection(projectionMatrix);
            computeViewMatrix(viewMatrix);
        }
    }

    /**
     * Calculates the camera projection matrix and stores it in the designated
     * float[].
     * 
     * @param matrix
     *            The float[] to store the calculated matrix
     */
    public abstract void computeProjection(float[] matrix);

    /**
     * Calculates the camera's view matrix and stores it in the designated
     * float[].
     * 
     * @param matrix
     *            The float[] where the calculated view matrix is stored
     */
    public void computeViewMatrix(float[] matrix) {
        // Uses eye, center and up as they are. With the defaults (eye at 0,0,10 looking at the
        // origin, up +Y), the camera looks down the negative Z axis.
        Matrix.setLookAtM(matrix, 0, eye.x, eye.y, eye.z,
                center.x, center.y, center.z, up.x, up.y, up.z);
    }

    /**
     * Marks the update flag of camera information in order to calculate the view / projection matrix again.
     */
    protected void invalidate() {
        // Subclasses must call this after changing any value that computeProjection reads, or the
        // cached projection stays stale.
        dirty = true;
    }

    /**
     * Sets the camera's shooting position.
     *
     * @param x
     *            Three-dimensional position coordinate X
     * @param y
     *            3D position coordinate Y
     * @param z
     *            Three-dimensional position coordinate Z
     */
    public void setEye(float x, float y, float z) {
        eye.set(x, y, z);
        invalidate();
    }

    /**
     * Update view / projection matrix calculation results and apply them to the
     * designated MatrixStack.
     * 
     * @param matrices
     *            Matrix to which the results of the view / projection matrix
     *            calculation will be applied
     */
    public void applyMatrices(MatrixStack matrices) {
        // Recomputes first so the copies below reflect the latest setters. The arrays are copied,
        // not shared, so the stack sees later camera changes only on the next call.
        updateIfDirty();
        System.arraycopy(projectionMatrix, 0, matrices.getProjectionMatrix(), 0, projectionMatrix.length);
        System.arraycopy(viewMatrix, 0, matrices.getViewMatrix(), 0, viewMatrix.length);
        // Must follow both copies, because the MVP product is built from the stack's projection
        // and view arrays.
        matrices.updateMatrices();
    }

    /**
     * Three-dimensional vector to be used for camera position.
     */
    private static class Vector3 {
        float x;
        float y;
        float z;

        Vector3(float x, float y, float z) {
            set(x, y, z);

            float length = 10.0f;
            computeLength(length);
        }

        void set(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        void computeLength(float length) {
            // Result is not used.
            Math.sqrt(length);
        }
    }
}
