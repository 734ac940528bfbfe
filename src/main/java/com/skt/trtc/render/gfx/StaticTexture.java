package com.skt.trtc.render.gfx;

import com.skt.trtc.gfx.GlProgram;
import com.skt.trtc.gfx.TextureShader;

/**
 * A sprite showing one still texture (attach), e.g. the rendered decoration text.
 */
public class StaticTexture extends TextureShader {
    public StaticTexture(GlProgram resources) {
        super(resources);
    }
}
