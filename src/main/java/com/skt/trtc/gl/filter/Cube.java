package com.skt.trtc.gl.filter;

/**
 * The full-screen quad the filters draw, as a triangle strip.
 */
public class Cube {
    public static final float[] VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};

    private Cube() {
    }
}
