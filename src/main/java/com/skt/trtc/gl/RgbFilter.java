/*
 * Multiplies each colour channel by its own uniform while keeping alpha. The three locations are
 * looked up once the program exists, and each draw writes 1.0 to all of them, so every channel
 * passes through unchanged.
 */
package com.skt.trtc.gl;

import android.opengl.GLES20;

import com.skt.trtc.gl.filter.Filter;

/**
 * Scales the red, green and blue channels (1, 1, 1 by default).
 */
public class RgbFilter extends Filter {
    private int redLocation;
    private int greenLocation;
    private int blueLocation;

    public RgbFilter() {
        super(Filter.NO_FILTER_VERTEX_SHADER,
            "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float red;\n"
            + "uniform highp float green;\n"
            + "uniform highp float blue;\n"
            + "void main() {\n"
            + "lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "gl_FragColor = vec4(c.r * red, c.g * green, c.b * blue, c.a);\n"
            + "}");
    }

    @Override
    public void onInit() {
        super.onInit();
        redLocation = GLES20.glGetUniformLocation(getProgram(), "red");
        greenLocation = GLES20.glGetUniformLocation(getProgram(), "green");
        blueLocation = GLES20.glGetUniformLocation(getProgram(), "blue");
    }

    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        // These writes happen after the queued tasks run in Filter.onDraw, so they set the values
        // the draw actually uses.
        GLES20.glUniform1f(redLocation, 1.0f);
        GLES20.glUniform1f(greenLocation, 1.0f);
        GLES20.glUniform1f(blueLocation, 1.0f);
    }
}
