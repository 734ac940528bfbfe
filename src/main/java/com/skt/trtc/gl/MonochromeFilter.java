/*
 * Reduces each pixel to its luminance and overlay-blends it with the fixed colour (0.6, 0.45,
 * 0.3), keeping alpha. Below 0.5 the result is 2·l·f, else 1 − 2(1 − l)(1 − f), so l = 0.25 gives
 * red 0.3 and l = 0.75 gives red 0.8.
 */
package com.skt.trtc.gl;

import com.skt.trtc.gl.filter.Filter;

/**
 * Tints the luminance with one warm colour, overlay-blended.
 */
public class MonochromeFilter extends Filter {

    public MonochromeFilter() {
        super(Filter.NO_FILTER_VERTEX_SHADER,
            "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "lowp vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "float l = dot(c.rgb, vec3(0.2125, 0.7154, 0.0721));\n"
            + "vec3 f = vec3(0.6, 0.45, 0.3);\n"
            + "vec3 d = vec3(l < 0.5 ? 2.0 * l * f.r : 1.0 - 2.0 * (1.0 - l) * (1.0 - f.r), l < 0.5 ? 2.0 * l * f.g : 1.0 - 2.0 * (1.0 - l) * (1.0 - f.g), l < 0.5 ? 2.0 * l * f.b : 1.0 - 2.0 * (1.0 - l) * (1.0 - f.b));\n"
            + "gl_FragColor = vec4(d, c.a);\n"
            + "}");
    }
}
