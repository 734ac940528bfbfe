package com.skt.trtc.gl;

import com.skt.trtc.gl.filter.Filter;

/**
 * Turns the segmentation mask into the alpha of the picture: white keeps, black clears.
 */
public class MaskFilter extends Filter {

    public MaskFilter() {
        super(Filter.NO_FILTER_VERTEX_SHADER,
            "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "gl_FragColor = vec4(c.rgb, c.r);\n"
            + "}");
    }
}
