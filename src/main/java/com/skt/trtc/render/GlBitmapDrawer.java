/*
 * Draws a textured quad at each requested point of a frame, cycling through uploaded images by
 * wall-clock time. loadTextures uploads the images once. Each frame then calls beginDraw, which
 * builds the shader program on first use, fixes the animation start time, stores the viewport size
 * and enables alpha blending. draw is called once per position, then endDraw. All calls need the
 * GL context that owns the textures current.
 */
package com.skt.trtc.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.gl.filter.OpenGlUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Draws a small animated sprite (the face contour images) at points of a frame: the frames are
 * loaded from image files and advance every frameDuration milliseconds.
 */
public class GlBitmapDrawer {
    /**
     * Positions pass through unchanged, so the quad is given directly in normalized device
     * coordinates (-1..1).
     */
    private static final String VERTEX = ""
            + "attribute vec2 in_pos;\n"
            + "attribute vec2 in_tc;\n"
            + "varying vec2 interp_tc;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(in_pos, 0.0, 1.0);\n"
            + "  interp_tc = in_tc;\n"
            + "}\n";
    private static final String FRAGMENT = ""
            + "precision mediump float;\n"
            + "varying vec2 interp_tc;\n"
            + "uniform sampler2D tex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(tex, interp_tc);\n"
            + "}\n";
    /**
     * Coordinates for the strip corners bottom-left, bottom-right, top-left, top-right: v is 1 at
     * the bottom and 0 at the top, so texture row 0 lands at the top of the quad.
     */
    private static final float[] TEX = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /**
     * One entry per loaded image, in file order: {texture id, width px, height px}; the animation
     * steps through this order.
     */
    private final ArrayList<int[]> frames = new ArrayList<>();
    /**
     * Four corners of two floats each (8 floats, 32 bytes), rewritten by every draw.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final FloatBuffer tex;
    private int program;
    /**
     * Milliseconds per animation frame; zero or negative keeps frame 0.
     */
    private float frameDuration;
    /**
     * Zero means not started; set once by the first beginDraw and not reset by release.
     */
    private long startTime;
    private int viewWidth;
    private int viewHeight;

    /**
     * The texture coordinates never change, so they are written once into a direct native-order
     * buffer; position(0) makes GL read from the first float.
     */
    public GlBitmapDrawer() {
        tex = ByteBuffer.allocateDirect(TEX.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        tex.put(TEX).position(0);
    }

    /** Loads every decodable image; false when none could be loaded. */
    public boolean loadTextures(File[] files, float frameDuration) {
        // frameDuration is replaced on each call while frames is only appended to, so a second
        // call adds its images after the first set, and the return value counts both.
        this.frameDuration = frameDuration;
        for (File file : files) {
            // decodeFile gives null for unreadable files; such a file is logged and skipped, so
            // the remaining files still load.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) {
                TrtcLog.error("GlBitmapDrawer", "cannot decode " + file);
                continue;
            }
            int id = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
            frames.add(new int[] {id, bitmap.getWidth(), bitmap.getHeight()});
            bitmap.recycle();
        }
        return !frames.isEmpty();
    }

    public void beginDraw(int width, int height) {
        if (program == 0) {
            program = OpenGlUtils.loadProgram(VERTEX, FRAGMENT);
        }
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        viewWidth = width;
        viewHeight = height;
        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /** Draws the current frame centred on (x, y) of a width x height picture. */
    public void draw(float x, float y, int width, int height) {
        if (frames.isEmpty()) {
            return;
        }
        // With frameDuration 100 ms, 1050 ms elapsed and 4 frames: 1050/100 = 10.5, cast to 10,
        // and 10 % 4 = 2.
        int index = frameDuration > 0 ? (int) ((System.currentTimeMillis() - startTime) / frameDuration) % frames.size() : 0;
        int[] frame = frames.get(index);
        // The picture spans 2 NDC units, so an image frame[1] px wide spans 2*frame[1]/width, with
        // half of that as the half-width: 64 px on a 640 px picture gives 0.1. Math.max(1, …)
        // avoids division by zero.
        float halfW = frame[1] / (float) Math.max(1, width);
        float halfH = frame[2] / (float) Math.max(1, height);
        // Pixel to NDC: x = 320 of 640 gives cx = 0. y is flipped because picture rows grow
        // downward while NDC y grows upward, so y = 0 gives cy = 1, the top.
        float cx = x / Math.max(1, width) * 2f - 1f;
        float cy = 1f - y / Math.max(1, height) * 2f;
        quad.position(0);
        quad.put(new float[] {cx - halfW, cy - halfH, cx + halfW, cy - halfH, cx - halfW, cy + halfH, cx + halfW, cy + halfH});
        // Rewind so glVertexAttribPointer reads from the first vertex, not from after the eight
        // floats just written.
        quad.position(0);
        int pos = GLES20.glGetAttribLocation(program, "in_pos");
        int tc = GLES20.glGetAttribLocation(program, "in_tc");
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnableVertexAttribArray(tc);
        GLES20.glVertexAttribPointer(tc, 2, GLES20.GL_FLOAT, false, 0, tex);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frame[0]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);
        // The quad was placed relative to width x height but is drawn into the viewport from
        // beginDraw; when the sizes differ, positions scale to the viewport.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(pos);
        GLES20.glDisableVertexAttribArray(tc);
    }

    public void endDraw() {
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * program returns to 0 so a later beginDraw rebuilds it.
     */
    public void release() {
        for (int[] frame : frames) {
            GLES20.glDeleteTextures(1, new int[] {frame[0]}, 0);
        }
        frames.clear();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
