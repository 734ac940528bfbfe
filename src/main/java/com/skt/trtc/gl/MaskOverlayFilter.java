/*
 * Cuts out one labelled region of a part-id mask. The shader rounds the red channel back to an
 * integer id and zeroes alpha wherever it differs from the maskPartId uniform, which is written
 * from the field before each draw.
 */
package com.skt.trtc.gl;

import android.opengl.GLES20;

import com.skt.trtc.gl.filter.Filter;

/**
 * Keeps the pixels whose mask part id (red channel, in 1/255 steps) matches maskPartId and clears the rest.
 */
public class MaskOverlayFilter extends Filter {
    /**
     * Red 3/255 rounds to part 3. An id off by 0.5 or more gives step 1 and alpha 0, so only an
     * exact match keeps c.a.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform highp float maskPartId;\n"
                + "void main() {\n"
                + "lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
                + "float part = floor(c.r * 255.0 + 0.5);\n"
                + "gl_FragColor = vec4(c.rgb, c.a * (1.0 - step(0.5, abs(part - maskPartId))));\n"
                + "}";

    private float maskPartId = 0.0f;
    private int maskPartIdLocation;

    public MaskOverlayFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
    }

    @Override
    public void onInit() {
        super.onInit();
        maskPartIdLocation = GLES20.glGetUniformLocation(getProgram(), "maskPartId");
    }

    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(maskPartIdLocation, maskPartId);
    }

    public void setMaskPartId(int maskPartId) {
        this.maskPartId = maskPartId;
    }
}
