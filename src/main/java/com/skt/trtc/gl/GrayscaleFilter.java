/*
 * Replaces RGB with its Rec. 709 luminance and keeps alpha. For example, pure green becomes grey
 * 0.7154.
 */
package com.skt.trtc.gl;

import com.skt.trtc.gl.filter.Filter;

/**
 * Shows the picture in shades of grey (Rec. 709 luminance).
 */
public class GrayscaleFilter extends Filter {

    public GrayscaleFilter() {
        super(Filter.NO_FILTER_VERTEX_SHADER,
            "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "float l = dot(c.rgb, vec3(0.2125, 0.7154, 0.0721));\n"
            + "gl_FragColor = vec4(vec3(l), c.a);\n"
            + "}");
    }
}
