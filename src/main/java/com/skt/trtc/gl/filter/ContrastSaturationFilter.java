/*
 * Applies per-channel saturation and then contrast to a texture in one fragment shader: each
 * channel is mixed between the pixel's weighted luminance and its own value, then scaled away from
 * 0.5 by the contrast factor, and alpha is kept. The values live in fields and are pushed to the
 * shader's uniforms before every draw.
 */
package com.skt.trtc.gl.filter;

import android.opengl.GLES20;

public class ContrastSaturationFilter extends Filter {
    private float contrast;
    private int contLocation;
    private float satR;
    private int satRLocation;
    private float satG;
    private int satGLocation;
    private float satB;
    private int satBLocation;

    public ContrastSaturationFilter(float contrast, float satR, float satG, float satB) {
        // Example: r 0.8 with luminance 0.5 and satR 0.5 mixes to 0.65, and contrast 2 then gives
        // (0.65 - 0.5) * 2 + 0.5 = 0.8. Saturation 0 yields grey, and 1 keeps the channel as it
        // was.
        super("attribute vec4 position;\nattribute vec4 inputTextureCoordinate;\n \nvarying vec2 textureCoordinate;\n \nvoid main()\n{\n    gl_Position = position;\n    textureCoordinate = inputTextureCoordinate.xy;\n}", "varying highp vec2 textureCoordinate;\n \n uniform sampler2D inputImageTexture;\n uniform lowp float cont;\n uniform lowp float satR;\n uniform lowp float satG;\n uniform lowp float satB;\n \n const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n \n void main()\n {\n     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n     lowp float luminance = dot(textureColor.rgb, luminanceWeighting);\n     lowp vec3 greyScaleColor = vec3(luminance);\n     gl_FragColor = vec4(((vec3(mix(luminance, textureColor.r, satR), mix(luminance, textureColor.g, satG), mix(luminance, textureColor.b, satB)) - vec3(0.5)) * cont + vec3(0.5)), textureColor.w);\n }");
        this.contrast = contrast;
        this.satR = satR;
        this.satG = satG;
        this.satB = satB;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Uniform locations need the program from getProgram, so they are looked up after
        // super.onInit.
        this.contLocation = GLES20.glGetUniformLocation(getProgram(), "cont");
        this.satRLocation = GLES20.glGetUniformLocation(getProgram(), "satR");
        this.satGLocation = GLES20.glGetUniformLocation(getProgram(), "satG");
        this.satBLocation = GLES20.glGetUniformLocation(getProgram(), "satB");
    }

    @Override
    public void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Reapplying the stored fields before each draw lets values from earlier setter calls
        // reach the shader on every draw.
        this.setContrast(contrast);
        this.setSaturation(satR, satG, satB);
    }


    public void setContrast(float contrast) {
        this.contrast = contrast;
        this.setFloat(contLocation, contrast);
    }

    public void setSaturation(float satR, float satG, float satB) {
        this.satR = satR;
        this.satG = satG;
        this.satB = satB;
        this.setFloat(satRLocation, satR);
        this.setFloat(satGLocation, satG);
        this.setFloat(satBLocation, satB);
    }
}
