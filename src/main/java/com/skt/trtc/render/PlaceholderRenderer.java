package com.skt.trtc.render;

import android.opengl.GLES20;

/**
 * Debug overlay for face boxes and landmarks: start enables blending for the shapes drawn next,
 * stop restores the state.
 */
public class PlaceholderRenderer {
    private boolean started;

    public void start() {
        if (!started) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            started = true;
        }
    }

    public void stop() {
        if (started) {
            GLES20.glDisable(GLES20.GL_BLEND);
            started = false;
        }
    }

    public boolean isStarted() {
        return started;
    }
}
