/*
 * Draws one textured full-viewport quad with a shared vertex shader and one of two fragment
 * shaders. Each shader program is compiled on its first use and kept until release. All entry
 * points end in draw, which combines the matrices, binds the texture to unit 0, sets the viewport
 * and draws a four-vertex strip. drawBuffer keeps one private 2D texture that it reuploads on
 * every call. Calls need a current GL context, and the programs and texture belong to that
 * context.
 */
package com.skt.trtc.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.skt.trtc.gl.filter.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Draws a video frame over a viewport: from an OES camera texture (drawFrame, drawTexture), a
 * 2D texture (drawFrameTransformed) or ARGB pixels (drawBuffer, drawTextures). texMatrix
 * transforms the texture coordinates; the second matrix, when given, is applied after it.
 */
public class FrameDrawer {
    private static final String VERTEX = ""
            + "uniform mat4 texMatrix;\n"
            + "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "varying vec2 interp_tc;\n"
            + "void main() {\n"
            + "  gl_Position = in_pos;\n"
            + "  interp_tc = (texMatrix * in_tc).xy;\n"
            + "}\n";
    private static final String FRAGMENT_2D = ""
            + "precision mediump float;\n"
            + "varying vec2 interp_tc;\n"
            + "uniform sampler2D tex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(tex, interp_tc);\n"
            + "}\n";
    private static final String FRAGMENT_OES = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 interp_tc;\n"
            + "uniform samplerExternalOES tex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(tex, interp_tc);\n"
            + "}\n";
    /**
     * Vertex corners in strip order, paired by index with TEX, so (-1, -1) samples (0, 0) and (1,
     * 1) samples (1, 1).
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * Direct buffers in native order, as glVertexAttribPointer needs for client-side arrays; they
     * are built once and never moved.
     */
    private final FloatBuffer quad = floatBuffer(QUAD);
    private final FloatBuffer tex = floatBuffer(TEX);
    private int program2d;
    private int programOes;
    private int uploadTexture = OpenGlUtils.NO_TEXTURE;

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding to 0 lets GL read from the first vertex.
        b.put(values).position(0);
        return b;
    }

    public void drawFrame(int oesTextureId, float[] texMatrix, float[] extraMatrix, int x, int y, int width, int height) {
        // Also retried on every call after a failed build, since a failure leaves the field at 0.
        if (programOes == 0) {
            programOes = OpenGlUtils.loadProgram(VERTEX, FRAGMENT_OES);
        }
        draw(programOes, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId, texMatrix, extraMatrix, x, y, width, height);
    }

    public void drawTexture(int oesTextureId, float[] texMatrix, float[] extraMatrix, int x, int y, int width, int height) {
        drawFrame(oesTextureId, texMatrix, extraMatrix, x, y, width, height);
    }

    public void drawFrameTransformed(int textureId, float[] texMatrix, float[] extraMatrix, int x, int y, int width, int height) {
        if (program2d == 0) {
            program2d = OpenGlUtils.loadProgram(VERTEX, FRAGMENT_2D);
        }
        draw(program2d, GLES20.GL_TEXTURE_2D, textureId, texMatrix, extraMatrix, x, y, width, height);
    }

    /** Uploads width x height ARGB pixels into the drawer's own texture and draws it. */
    public void drawBuffer(int[] argb, float[] texMatrix, float[] extraMatrix, int x, int y, int width, int height) {
        // argb must hold at least width × height pixels, since the viewport size doubles as the
        // texture size.
        int[] id = {uploadTexture};
        if (uploadTexture == OpenGlUtils.NO_TEXTURE) {
            GLES20.glGenTextures(1, id, 0);
            uploadTexture = id[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uploadTexture);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        // GL wants RGBA bytes: swap ARGB ints' red and blue for a little-endian upload.
        int[] rgba = new int[argb.length];
        // For example, 0xFF112233 (red 11, green 22, blue 33) becomes 0xFF332211, whose
        // little-endian bytes read 11 22 33 FF: red, green, blue, alpha.
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            rgba[i] = (p & 0xff00ff00) | ((p & 0xff) << 16) | ((p >> 16) & 0xff);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uploadTexture);
        // Storage is reallocated at width × height on every call, so frames of different sizes
        // need no extra handling.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(rgba));
        drawFrameTransformed(uploadTexture, texMatrix, extraMatrix, x, y, width, height);
    }

    /** The converted frame (ImageConverter's ARGB pixels) drawn like drawBuffer. */
    public void drawTextures(int[] convertedFrame, float[] texMatrix, float[] extraMatrix, int x, int y, int width, int height) {
        drawBuffer(convertedFrame, texMatrix, extraMatrix, x, y, width, height);
    }

    private void draw(int program, int target, int textureId, float[] texMatrix, float[] extraMatrix, int x, int y,
                      int width, int height) {
        float[] matrix = texMatrix;
        // multiplyMM(extra, tex) gives extra × tex, so texture coordinates go through texMatrix
        // first; with no extra matrix, texMatrix is used as it is.
        if (extraMatrix != null) {
            matrix = new float[16];
            android.opengl.Matrix.multiplyMM(matrix, 0, extraMatrix, 0, texMatrix, 0);
        }
        GLES20.glUseProgram(program);
        // Locations are looked up on every draw rather than cached.
        int pos = GLES20.glGetAttribLocation(program, "in_pos");
        int tc = GLES20.glGetAttribLocation(program, "in_tc");
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(tc);
        GLES20.glVertexAttribPointer(tc, 2, GLES20.GL_FLOAT, false, 0, tex);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "texMatrix"), 1, false, matrix, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);
        // The viewport is left as set here for whatever draws next.
        GLES20.glViewport(x, y, width, height);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Unbinding the texture and disabling the arrays keep this draw from leaking state into
        // other GL code on the same context.
        GLES20.glBindTexture(target, 0);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tc);
    }

    /**
     * Each handle is reset after deletion, so a later draw rebuilds what it needs and a second
     * release does nothing.
     */
    public void release() {
        if (program2d != 0) {
            GLES20.glDeleteProgram(program2d);
            program2d = 0;
        }
        if (programOes != 0) {
            GLES20.glDeleteProgram(programOes);
            programOes = 0;
        }
        if (uploadTexture != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[] {uploadTexture}, 0);
            uploadTexture = OpenGlUtils.NO_TEXTURE;
        }
    }
}
