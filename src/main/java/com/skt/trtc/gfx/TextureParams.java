/*
 * Holds the sampling settings that Texture.configure applies. Each enum value carries its GLES20
 * constant through getGlValue. The defaults are linear filtering and clamp-to-edge wrapping on
 * both axes.
 */
package com.skt.trtc.gfx;

import android.opengl.GLES20;

/**
 * Sampling of a texture: filters and wrap modes, as Texture.configure applies them.
 */
public class TextureParams {
    public enum FilterMode {
        NEAREST(GLES20.GL_NEAREST),
        LINEAR(GLES20.GL_LINEAR),
        /**
         * Mipmapped filtering. GL accepts it only as a minification filter; the magnification
         * filter must be NEAREST or LINEAR.
         */
        TRILINEAR(GLES20.GL_LINEAR_MIPMAP_LINEAR);

        private final int glValue;

        FilterMode(int glValue) {
            this.glValue = glValue;
        }

        public int getGlValue() {
            return glValue;
        }
    }

    public enum WrapMode {
        CLAMP(GLES20.GL_CLAMP_TO_EDGE),
        REPEAT(GLES20.GL_REPEAT),
        MIRRORED_REPEAT(GLES20.GL_MIRRORED_REPEAT);

        private final int glValue;

        WrapMode(int glValue) {
            this.glValue = glValue;
        }

        public int getGlValue() {
            return glValue;
        }
    }

    public FilterMode minFilter = FilterMode.LINEAR;
    public FilterMode magFilter = FilterMode.LINEAR;
    public WrapMode wrapS = WrapMode.CLAMP;
    public WrapMode wrapT = WrapMode.CLAMP;
}
