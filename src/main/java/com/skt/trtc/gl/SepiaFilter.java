/*
 * Blends each pixel toward a sepia colour matrix by the intensity uniform, which is taken from the
 * constructor and written before every draw. Alpha is kept.
 */
package com.skt.trtc.gl;

import android.opengl.GLES20;

import com.skt.trtc.gl.filter.Filter;

/**
 * Sepia tone: the colour matrix mixed in by intensity (0 keeps the picture, 1 full sepia).
 */
public class SepiaFilter extends Filter {
    /**
     * The matrix rows sum to 1.2, 1.0 and 0.8, so white becomes (1.2, 1.0, 0.8), with red clamped
     * to 1 in a normalized colour buffer. Intensity 0.5 lands halfway between the input and that
     * tone.
     */
    private static final String FRAGMENT = "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform highp float intensity;\n"
                + "void main() {\n"
                + "lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
                + "vec3 s = vec3(dot(c.rgb, vec3(0.3588, 0.7044, 0.1368)), dot(c.rgb, vec3(0.2990, 0.5870, 0.1140)), dot(c.rgb, vec3(0.2392, 0.4696, 0.0912)));\n"
                + "gl_FragColor = vec4(mix(c.rgb, s, intensity), c.a);\n"
                + "}";

    private float intensity = 1.0f;
    private int intensityLocation;

    public SepiaFilter() {
        this(1.0f);
    }

    public SepiaFilter(float intensity) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT);
        this.intensity = intensity;
    }

    @Override
    public void onInit() {
        super.onInit();
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(intensityLocation, intensity);
    }
}
