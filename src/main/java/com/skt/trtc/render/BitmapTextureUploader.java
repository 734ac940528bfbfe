package com.skt.trtc.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.skt.trtc.gl.filter.OpenGlUtils;

/**
 * Keeps one texture and uploads bitmaps into it (the segmentation background).
 */
public class BitmapTextureUploader {
    private int textureId = OpenGlUtils.NO_TEXTURE;
    private int width;
    private int height;

    public void upload(Bitmap bitmap) {
        // A different size needs a fresh texture; the same size is updated in place.
        if (textureId != OpenGlUtils.NO_TEXTURE && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            release();
        }
        textureId = OpenGlUtils.loadTexture(bitmap, textureId, false);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    public int getTextureId() {
        return textureId;
    }

    public void release() {
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = OpenGlUtils.NO_TEXTURE;
        }
    }
}
