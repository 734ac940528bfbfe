/*
 * Pixelates by sampling the input once per block, at the block's centre. pixelSize is sent on each
 * draw and the texel size is queued on output-size changes, so each block measures pixelSize
 * output pixels on a side.
 */
package com.skt.trtc.gl;

import android.opengl.GLES20;

import com.skt.trtc.gl.filter.Filter;

/**
 * Pixelates the picture into square blocks pixelSize pixels wide.
 */
public class MosaicFilter extends Filter {
    /**
     * max(pixelSize, 1.0) keeps blocks at least one pixel wide. At 1000 pixels wide and pixelSize
     * 10 the block is 0.01, so x = 0.037 maps to 0.01 × (3 + 0.5) = 0.035.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform highp float pixelSize;\n"
                + "uniform highp vec2 texelSize;\n"
                + "void main() {\n"
                + "highp vec2 block = texelSize * max(pixelSize, 1.0);\n"
                + "highp vec2 uv = block * (floor(textureCoordinate / block) + 0.5);\n"
                + "gl_FragColor = texture2D(inputImageTexture, uv);\n"
                + "}";

    private float pixelSize = 10.0f;
    private int pixelSizeLocation;
    private int texelSizeLocation;

    public MosaicFilter() {
        this(10.0f);
    }

    public MosaicFilter(float pixelSize) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
        this.pixelSize = pixelSize;
    }

    @Override
    public void onInit() {
        super.onInit();
        pixelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "pixelSize");
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(pixelSizeLocation, pixelSize);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Math.max keeps a zero width or height from dividing by zero.
        setFloatVec2(texelSizeLocation, new float[] {1.0f / Math.max(1, width), 1.0f / Math.max(1, height)});
    }
}
