/*
 * Fills a column-major perspective matrix for OpenGL and transforms 3-component vectors in place
 * by a 4x4 column-major matrix with a w supplied by the caller.
 */
package com.skt.trtc.gfx.math;

import android.opengl.Matrix;

public class MatrixUtils
{
    public static void setPerspectiveM(float[] matrix, float fovyDegrees, float aspect, float zNear, float zFar)
    {
        Matrix.setIdentityM(matrix, 0);

        // The field of view is halved because the cotangent uses the half angle: fovy 90 gives 45
        // degrees and cot 1, and aspect 2 then gives matrix[0] = 0.5.
        double fovyRadians = Math.toRadians(fovyDegrees/2);

        final float cot = (float) (1.0f / Math.tan(fovyRadians));
        final float clip = zFar - zNear;

        matrix[0] = cot / aspect;
        matrix[5] = cot;
        // With zNear 1 and zFar 3, clip is 2, so matrix[10] = -2 and matrix[14] = -3; matrix[11] =
        // -1 copies -z into w.
        matrix[10] = -(zFar + zNear) / clip;
        matrix[11] = -1f;
        matrix[14] = -(2f * zNear * zFar) / clip;
        matrix[15] = 0f;
    }

    public static void multiplyMV(float[] resultVec, int resultVecOffset, float lhsw, float[] rhsMat, int rhsMatOffset)
    {
        // All three results go to temporaries first, because writing rx back before computing ry
        // and rz would feed the new x into them; the fourth output component is never computed, so
        // there is no perspective division.
        float rx = resultVec[resultVecOffset] * rhsMat[rhsMatOffset]
                + resultVec[resultVecOffset + 1] * rhsMat[rhsMatOffset + 4]
                + resultVec[resultVecOffset + 2] * rhsMat[rhsMatOffset + 8]
                + lhsw *rhsMat[rhsMatOffset + 12];
        float ry = resultVec[resultVecOffset] * rhsMat[rhsMatOffset + 1]
                + resultVec[resultVecOffset + 1] * rhsMat[rhsMatOffset + 5]
                + resultVec[resultVecOffset + 2] * rhsMat[rhsMatOffset + 9]
                + lhsw *rhsMat[rhsMatOffset + 13];
        float rz = resultVec[resultVecOffset] * rhsMat[rhsMatOffset + 2]
                + resultVec[resultVecOffset + 1] * rhsMat[rhsMatOffset + 6]
                + resultVec[resultVecOffset + 2] * rhsMat[rhsMatOffset + 10]
                + lhsw *rhsMat[rhsMatOffset + 14];
        resultVec[resultVecOffset] = rx;
        resultVec[resultVecOffset + 1] = ry;
        resultVec[resultVecOffset + 2] = rz;
    }
}
