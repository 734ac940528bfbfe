/*
 * Sharpens with a four-neighbour Laplacian: the result is c + sharpness × (4c − sum of
 * neighbours), written as c(1 + 4s) − n·s. A flat area, where 4c equals the sum, passes unchanged.
 * For example, c = 0.5 with neighbours of 0.3 and s = 0.5 gives 1.5 − 0.6 = 0.9.
 */
package com.skt.trtc.gl.filter;

import android.opengl.GLES20;

/**
 * Sharpens by adding the difference from the four neighbours, scaled by sharpness (0 keeps the
 * picture).
 */
public class SharpenFilter extends Filter {
    private static final String FRAGMENT = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float sharpness;\n"
            + "uniform highp vec2 texelSize;\n"
            + "void main() {\n"
            + "  lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "  lowp vec3 n = texture2D(inputImageTexture, textureCoordinate - vec2(texelSize.x, 0.0)).rgb\n"
            + "      + texture2D(inputImageTexture, textureCoordinate + vec2(texelSize.x, 0.0)).rgb\n"
            + "      + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelSize.y)).rgb\n"
            + "      + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelSize.y)).rgb;\n"
            + "  gl_FragColor = vec4(c.rgb * (1.0 + 4.0 * sharpness) - n * sharpness, c.a);\n"
            + "}";

    /**
     * The default of 0 leaves every pixel as it is.
     */
    private float sharpness = 0.0f;
    private int sharpnessLocation;
    private int texelSizeLocation;

    public SharpenFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }

    @Override
    public void onInit() {
        super.onInit();
        sharpnessLocation = GLES20.glGetUniformLocation(getProgram(), "sharpness");
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Neighbours sit one output pixel away, and Math.max avoids dividing by zero.
        setFloatVec2(texelSizeLocation, new float[] {1.0f / Math.max(1, width), 1.0f / Math.max(1, height)});
    }

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
        // Queues the uniform too, but onDrawArraysPre writes the field after the queue drains, so
        // the field decides the value drawn.
        setFloat(sharpnessLocation, sharpness);
    }

    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(sharpnessLocation, sharpness);
    }
}
