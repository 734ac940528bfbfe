/*
 * Gives a cartoon look: each colour channel is rounded to a fixed number of levels, and pixels
 * where a four-neighbour luminance gradient reaches 0.2 are painted black. quantizationLevels is
 * written before each draw, and the texel size is queued when the output size changes.
 */
package com.skt.trtc.gl;

import android.opengl.GLES20;

import com.skt.trtc.gl.filter.Filter;

/**
 * Cartoon look: colours quantized to a few levels, with dark outlines where edges are strong.
 */
public class SmoothToonFilter extends Filter {
    /**
     * With 10 levels, 0.37 becomes floor(4.2)/10 = 0.4. Differences of 0.15 both across and down
     * give an edge length of about 0.21, which is at least 0.2, so that pixel turns black while
     * its alpha stays.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform highp float quantizationLevels;\n"
                + "uniform highp vec2 texelSize;\n"
                + "void main() {\n"
                + "vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
                + "float l = dot(texture2D(inputImageTexture, textureCoordinate - vec2(texelSize.x, 0.0)).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "float r = dot(texture2D(inputImageTexture, textureCoordinate + vec2(texelSize.x, 0.0)).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "float t = dot(texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelSize.y)).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "float b = dot(texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelSize.y)).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "float edge = length(vec2(r - l, b - t));\n"
                + "vec3 q = floor(c.rgb * quantizationLevels + 0.5) / quantizationLevels;\n"
                + "gl_FragColor = vec4(q * (1.0 - step(0.2, edge)), c.a);\n"
                + "}";

    /**
     * The number of steps per channel; it must be above zero, since the shader divides by it.
     */
    private float quantizationLevels = 10.0f;
    private int quantizationLevelsLocation;
    private int texelSizeLocation;

    public SmoothToonFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }

    @Override
    public void onInit() {
        super.onInit();
        quantizationLevelsLocation = GLES20.glGetUniformLocation(getProgram(), "quantizationLevels");
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(quantizationLevelsLocation, quantizationLevels);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Neighbour steps are one output pixel, and Math.max avoids division by zero.
        setFloatVec2(texelSizeLocation, new float[] {1.0f / Math.max(1, width), 1.0f / Math.max(1, height)});
    }
}
