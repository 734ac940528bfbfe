/*
 * Stores one GL object name in a one-element array that GL calls can fill; GL_FALSE, 0, means no
 * object.
 */
package com.skt.trtc.gfx;

import android.opengl.GLES20;

public abstract class GlHandle {
    protected final int[] handle = new int[1];

    public GlHandle() {
        handle[0] = GLES20.GL_FALSE;
    }

    public int getHandle() {
        return handle[0];
    }

    public boolean isValid() {
        return handle[0] != GLES20.GL_FALSE;
    }

    protected void setHandle(int value) {
        handle[0] = value;
    }
}
