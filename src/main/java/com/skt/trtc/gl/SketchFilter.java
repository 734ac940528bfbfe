/*
 * Draws edges as dark pencil lines on white. The shader reads the luminance of the eight
 * neighbours one texel away and combines them with Sobel-style weights into two gradients. It then
 * subtracts the scaled gradient length from 1. The texel size comes from the output size through a
 * queued uniform, and edgeStrength is written before each draw.
 */
package com.skt.trtc.gl;

import android.opengl.GLES20;

import com.skt.trtc.gl.filter.Filter;

/**
 * Pencil sketch: the inverted Sobel edge strength on white.
 */
public class SketchFilter extends Filter {
    /**
     * Flat areas give h = v = 0 and white. A step from luminance 0 in the row at y − 1 to 1 in the
     * row at y + 1, with equal left and right values, gives h = 1 + 2 + 1 = 4 and v = 0, so 1 − 4
     * clamps to black.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform highp float edgeStrength;\n"
                + "uniform highp vec2 texelSize;\n"
                + "void main() {\n"
                + "float tl = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(-1.0, -1.0)).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "float t = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(0.0, -1.0)).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "float tr = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(1.0, -1.0)).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "float l = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(-1.0, 0.0)).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "float r = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(1.0, 0.0)).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "float bl = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(-1.0, 1.0)).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "float b = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(0.0, 1.0)).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "float br = dot(texture2D(inputImageTexture, textureCoordinate + texelSize * vec2(1.0, 1.0)).rgb, vec3(0.2125, 0.7154, 0.0721));\n"
                + "float h = -tl - 2.0 * t - tr + bl + 2.0 * b + br;\n"
                + "float v = -bl - 2.0 * l - tl + br + 2.0 * r + tr;\n"
                + "gl_FragColor = vec4(vec3(1.0 - length(vec2(h, v)) * edgeStrength), 1.0);\n"
                + "}";

    /**
     * Scales the gradient length, so larger values darken weaker edges; 0 would make every pixel
     * white.
     */
    private float edgeStrength = 1.0f;
    private int edgeStrengthLocation;
    private int texelSizeLocation;

    public SketchFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }

    @Override
    public void onInit() {
        super.onInit();
        edgeStrengthLocation = GLES20.glGetUniformLocation(getProgram(), "edgeStrength");
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(edgeStrengthLocation, edgeStrength);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Neighbour offsets are one output pixel, and Math.max keeps a zero size from dividing by
        // zero.
        setFloatVec2(texelSizeLocation, new float[] {1.0f / Math.max(1, width), 1.0f / Math.max(1, height)});
    }
}
