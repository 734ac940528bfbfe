package com.skt.trtc.gfx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.skt.trtc.TrtcLog;

import java.util.ArrayList;

/**
 * Owns the engine's textures: creates them from bitmaps or image files, binds them to texture
 * units and forgets them all when the surface is recreated.
 */
public class TextureManager {
    private final Context context;
    private final ArrayList<Texture> textures = new ArrayList<>();

    public TextureManager(Context context) {
        this.context = context;
    }

    /** The GL context was lost: the old handles mean nothing any more. */
    public synchronized void reset() {
        textures.clear();
    }

    synchronized void remove(Texture texture) {
        textures.remove(texture);
    }

    public void bind(Texture texture, int unit) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
    }

    /** Binds the texture to unit 0, the one the texture shaders sample. */
    public void activate(Texture texture) {
        bind(texture, 0);
    }

    public Texture createTexture(Bitmap bitmap) {
        Texture texture = new Texture(this);
        bind(texture, 0);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        texture.setWidth(bitmap.getWidth());
        texture.setHeight(bitmap.getHeight());
        texture.configure(new TextureParams(), 0);
        synchronized (this) {
            textures.add(texture);
        }
        return texture;
    }

    /** A texture from an image file; null when the file can't be decoded. */
    public Texture loadTexture(String path, boolean mipmap) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            TrtcLog.error("TextureManager", "cannot decode " + path);
            return null;
        }
        Texture texture = createTexture(bitmap);
        if (mipmap) {
            TextureParams params = new TextureParams();
            params.minFilter = TextureParams.FilterMode.TRILINEAR;
            texture.configure(params, 0);
        }
        bitmap.recycle();
        return texture;
    }
}
