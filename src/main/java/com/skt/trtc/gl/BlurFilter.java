/*
 * Blurs in two passes built from the same shader pair. Each pass samples nine taps along its step
 * vector and averages them with Gaussian weights. blurSize is returned by both texel-scale
 * getters, which feed the per-pass step offsets. blurSigma goes into each pass program's sigma
 * uniform at init and whenever it changes after init.
 */
package com.skt.trtc.gl;

import android.opengl.GLES20;

import com.skt.trtc.gl.filter.Filter;
import com.skt.trtc.gl.filter.TwoPassTextureFilter;

/**
 * Gaussian blur in two passes, horizontal then vertical, nine taps each. blurSize spreads the
 * taps (in texels), blurSigma shapes the weights.
 */
public class BlurFilter extends TwoPassTextureFilter {
    private static final String VERTEX = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "uniform float texelWidthOffset;\n"
            + "uniform float texelHeightOffset;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 stepOffset;\n"
            + "void main() {\n"
            + "  gl_Position = position;\n"
            + "  textureCoordinate = inputTextureCoordinate.xy;\n"
            + "  stepOffset = vec2(texelWidthOffset, texelHeightOffset);\n"
            + "}";
    /**
     * Tap i sits at x = i/4 in [-1,1], so sigma is measured against the tap span, not texels. With
     * sigma 0.5, the weights are 1 at the centre, about 0.61 at i=±2 and about 0.14 at i=±4.
     * Dividing by total normalizes them.
     */
    private static final String FRAGMENT = ""
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp float sigma;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "varying highp vec2 stepOffset;\n"
            + "void main() {\n"
            + "  lowp vec4 sum = vec4(0.0);\n"
            + "  highp float total = 0.0;\n"
            + "  for (int i = -4; i <= 4; i++) {\n"
            + "    highp float x = float(i) / 4.0;\n"
            + "    highp float w = exp(-(x * x) / (2.0 * sigma * sigma));\n"
            + "    sum += texture2D(inputImageTexture, textureCoordinate + stepOffset * float(i)) * w;\n"
            + "    total += w;\n"
            + "  }\n"
            + "  gl_FragColor = sum / total;\n"
            + "}";

    private float blurSize = 1.0f;
    private float blurSigma = 0.5f;

    public BlurFilter() {
        super(VERTEX, FRAGMENT, VERTEX, FRAGMENT);
    }

    /** intensity 0..10 as the effect sliders give it: the spread in texels. */
    public BlurFilter(long intensity) {
        this();
        // Values below 1, including 0, become 1. For example, intensity 5 gives blurSize 5.
        this.blurSize = Math.max(1.0f, intensity);
    }

    @Override
    public void onInit() {
        super.onInit();
        // This runs after super.onInit so that each pass program exists before its uniform is set.
        applySigma();
    }

    @Override
    public float getTexelWidthScale() {
        return blurSize;
    }

    @Override
    public float getTexelHeightScale() {
        return blurSize;
    }

    public void setBlurSize(float blurSize) {
        this.blurSize = blurSize;
        // Only an initialized filter has offsets to refresh; otherwise the stored value waits for
        // the getters.
        if (isInitialized()) {
            updateTexelOffsets();
        }
    }

    public void setBlurRadius(float radius) {
        setBlurSize(radius);
    }

    public void setBlurSigma(float blurSigma) {
        this.blurSigma = blurSigma;
        if (isInitialized()) {
            applySigma();
        }
    }

    private void applySigma() {
        for (Filter pass : filters) {
            // The sigma location is looked up by name on every call, once for each pass program in
            // the inherited filters list.
            pass.setFloat(GLES20.glGetUniformLocation(pass.getProgram(), "sigma"), blurSigma);
        }
    }
}
