/*
 * Raises each colour channel to the uniform gamma and leaves alpha untouched. The default of 1.2
 * darkens midtones: 0.5 becomes about 0.435.
 */
package com.skt.trtc.gl;

import android.opengl.GLES20;

import com.skt.trtc.gl.filter.Filter;

/**
 * Raises each channel to the power gamma (1 keeps the picture).
 */
public class GammaFilter extends Filter {
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform highp float gamma;\n"
                + "void main() {\n"
                + "lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
                + "gl_FragColor = vec4(pow(c.rgb, vec3(gamma)), c.a);\n"
                + "}";

    private float gamma = 1.2f;
    /**
     * Looked up once in onInit. The gamma value is then uploaded before every draw in
     * onDrawArraysPre.
     */
    private int gammaLocation;

    public GammaFilter() {
        this(1.2f);
    }

    public GammaFilter(float gamma) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
        // Overrides the field initializer. There is no setter, so gamma is fixed per instance.
        this.gamma = gamma;
    }

    @Override
    public void onInit() {
        super.onInit();
        gammaLocation = GLES20.glGetUniformLocation(getProgram(), "gamma");
    }

    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(gammaLocation, gamma);
    }
}
