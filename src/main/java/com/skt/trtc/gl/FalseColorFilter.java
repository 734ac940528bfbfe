/*
 * Maps Rec. 709 luminance from dark blue (0,0,0.5) at black to red at white and keeps alpha. For
 * example, luminance 0.5 gives (0.5,0,0.25).
 */
package com.skt.trtc.gl;

import com.skt.trtc.gl.filter.Filter;

/**
 * Maps luminance onto a ramp from dark blue to red.
 */
public class FalseColorFilter extends Filter {

    public FalseColorFilter() {
        super(Filter.NO_FILTER_VERTEX_SHADER,
            "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "float l = dot(c.rgb, vec3(0.2125, 0.7154, 0.0721));\n"
            + "gl_FragColor = vec4(mix(vec3(0.0, 0.0, 0.5), vec3(1.0, 0.0, 0.0), l), c.a);\n"
            + "}");
    }
}
