/*
 * Runs two passes that step across the image separately: the first program gets a horizontal texel
 * offset and the second a vertical one, written to each program's texelWidthOffset and
 * texelHeightOffset uniforms. The offsets divide by the output size, so they are recomputed after
 * init and after every output size change. The scales come from getTexelWidthScale and
 * getTexelHeightScale, which throw in this class, so any instance that is used must override both.
 */
package com.skt.trtc.gl.filter;

import android.opengl.GLES20;

public class TwoPassTextureFilter extends TwoStageFilterGroup {
    public TwoPassTextureFilter(String vertexShader1, String fragmentShader1, String vertexShader2, String fragmentShader2) {
        super(vertexShader1,
                fragmentShader1,
                vertexShader2,
                fragmentShader2);
    }

    protected void updateTexelOffsets() {
        float texelWidthScale = getTexelWidthScale();
        // Index 0 and index 1 are the two filters that TwoStageFilterGroup's constructor adds, in
        // that order.
        Filter firstFilter = filters.get(0);
        int texelWidthOffsetLocation = GLES20.glGetUniformLocation(
                firstFilter.getProgram(),
                "texelWidthOffset");
        int texelHeightOffsetLocation = GLES20.glGetUniformLocation(
                firstFilter.getProgram(),
                "texelHeightOffset");
        // With a width scale of 1.0 and outputWidth 640, the first pass steps 1/640 = 0.0015625
        // horizontally and 0 vertically.
        firstFilter.setFloat(texelWidthOffsetLocation,
                texelWidthScale / outputWidth);
        firstFilter.setFloat(texelHeightOffsetLocation,
                0.0f);

        float texelHeightScale = getTexelHeightScale();
        Filter secondFilter = filters.get(1);
        int texelWidthOffsetLocation2 = GLES20.glGetUniformLocation(
                secondFilter.getProgram(),
                "texelWidthOffset");
        int texelHeightOffsetLocation2 = GLES20.glGetUniformLocation(
                secondFilter.getProgram(),
                "texelHeightOffset");
        secondFilter.setFloat(texelWidthOffsetLocation2,
                0.0f);
        // With a height scale of 1.0 and outputHeight 480, the second pass steps 0 horizontally
        // and 1/480 ≈ 0.00208 vertically.
        secondFilter.setFloat(texelHeightOffsetLocation2,
                texelHeightScale / outputHeight);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The superclass runs first so both programs exist before their uniform locations are
        // looked up.
        updateTexelOffsets();
    }


    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Runs after the superclass handler, so the offsets use the outputWidth and outputHeight
        // that handler leaves behind.
        updateTexelOffsets();
    }

    public float getTexelWidthScale() {
        throw new NullPointerException();
    }

    public float getTexelHeightScale() {
        throw new NullPointerException();
    }
}
