/*
 * Wraps a GL texture name generated at construction, with an image size set by its creator and a
 * link to its TextureManager. release deletes the name, zeroes the handle and removes the texture
 * from the manager, and a second call does nothing.
 */
package com.skt.trtc.gfx;

import android.opengl.GLES20;

/**
 * OpenGL texture handle together with the size of its image.
 */
public class Texture extends GlHandle {
    private int width;
    private int height;
    private TextureManager manager;

    protected Texture(TextureManager manager) {
        super();

        this.manager = manager;
        // Needs a current GL context, since the name is generated here.
        GLES20.glGenTextures(1, this.handle, 0);
    }

    public void release() {
        if (isValid()) {
            GLES20.glDeleteTextures(1, this.handle, 0);
            this.handle[0] = 0;
        }
        if (manager != null) {
            manager.remove(this);
            manager = null;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    protected void setWidth(int width) {
        this.width = width;
    }

    public void configure(TextureParams params, int unit) {
        manager.bind(this, unit);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, params.minFilter.getGlValue());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, params.magFilter.getGlValue());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, params.wrapS.getGlValue());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, params.wrapT.getGlValue());

        // Mipmaps are built from the level-0 image already uploaded, so configure must follow the
        // upload for TRILINEAR.
        if (params.minFilter == TextureParams.FilterMode.TRILINEAR) {
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }
    }

    protected void setHeight(int height) {
        this.height = height;
    }

}
