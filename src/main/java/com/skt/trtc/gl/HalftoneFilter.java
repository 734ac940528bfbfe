/*
 * Replaces each cell of the picture with a black disc on white. The fragment shader finds the
 * cell's centre, samples the luminance there, and blackens pixels nearer the centre than a radius
 * that grows as the cell darkens. The cell width is sent as a uniform on every draw. The texel
 * size is queued when the output size changes, and it makes cells square in pixels.
 */
package com.skt.trtc.gl;

import android.opengl.GLES20;

import com.skt.trtc.gl.filter.Filter;

/**
 * Black dots on white whose size follows the darkness of each cell.
 */
public class HalftoneFilter extends Filter {
    /**
     * For 1280x720 output and width 0.01, cell = (0.01, 0.01 × 1280/720 ≈ 0.0178), which is 12.8
     * pixels each way. Luminance 1 gives radius 0 and pure white, and luminance 0 gives a disc one
     * cell across.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform highp float fractionalWidthOfPixel;\n"
                + "uniform highp vec2 texelSize;\n"
                + "void main() {\n"
                + "highp vec2 cell = vec2(fractionalWidthOfPixel, fractionalWidthOfPixel * texelSize.y / texelSize.x);\n"
                + "highp vec2 centre = cell * (floor(textureCoordinate / cell) + 0.5);\n"
                + "float l = dot(texture2D(inputImageTexture, centre).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "highp vec2 d = (textureCoordinate - centre) / cell;\n"
                + "float r = 0.5 * (1.0 - l);\n"
                + "gl_FragColor = vec4(vec3(step(r, length(d))), 1.0);\n"
                + "}";

    private float fractionalWidthOfPixel = 0.01f;
    private int fractionalWidthOfPixelLocation;
    private int texelSizeLocation;

    public HalftoneFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }

    @Override
    public void onInit() {
        super.onInit();
        fractionalWidthOfPixelLocation = GLES20.glGetUniformLocation(getProgram(), "fractionalWidthOfPixel");
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(fractionalWidthOfPixelLocation, fractionalWidthOfPixel);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(texelSizeLocation, new float[] {1.0f / Math.max(1, width), 1.0f / Math.max(1, height)});
    }
}
