/*
 * Filter that samples a second texture alongside the main input. It binds texture unit 3 to the
 * uniform inputImageTexture2 and feeds its own coordinates through the attribute
 * inputTextureCoordinate2. The texture comes either from setBitmap, which queues an upload through
 * runOnDraw, or from setTextureId. The coordinate buffer is built once in the constructor from a
 * Rotation and flip flags. onInit looks up the shader locations and re-queues any retained bitmap,
 * and destroy deletes whichever texture id is held.
 */
package com.skt.trtc.gl.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.skt.trtc.filter.texture.TextureCoords;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SecondTextureFilter extends Filter {
    /**
     * NO_TEXTURE means no texture is held. onDraw skips all second-texture binding while it has
     * this value.
     */
    public int textureId = OpenGlUtils.NO_TEXTURE;
    public int textureCoordLocation;
    public int textureSamplerLocation;

    /**
     * Holds 8 floats, which is 4 vertices with 2 coordinates each, in native byte order.
     */
    private ByteBuffer texCoordBuffer;
    /**
     * Kept so onInit can queue the upload again once the program exists.
     */
    private Bitmap bitmap;

    public SecondTextureFilter(String vertexShader, String fragmentShader, Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        super(vertexShader, fragmentShader);
        createTextureCoords(rotation,
                flipHorizontal,
                flipVertical);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Deletes whatever id is held, including one given through setTextureId. Resetting to
        // NO_TEXTURE makes a second destroy do nothing.
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1,
                    new int[]{textureId},
                    0);
            textureId = OpenGlUtils.NO_TEXTURE;
        }
    }

    @Override
    protected void onDraw() {
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            // Draw texture
            GLES20.glEnableVertexAttribArray(textureCoordLocation);

            // Unit 3 has to match the value 3 written to the sampler uniform just below. Changing
            // one without the other samples the wrong texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                    textureId);
            GLES20.glUniform1i(textureSamplerLocation,
                    3);
            ((Buffer) texCoordBuffer).position(0);
            // The position is reset to 0 just before this call so the attribute reads from the
            // first float. A stride of 0 means the buffer holds packed (s, t) pairs.
            GLES20.glVertexAttribPointer(textureCoordLocation,
                    2,
                    GLES20.GL_FLOAT,
                    false,
                    0,
                    texCoordBuffer);
        }
    }

    @Override
    public void onInit() {
        super.onInit();
        textureCoordLocation = GLES20.glGetAttribLocation(
                getProgram(), "inputTextureCoordinate2");
        textureSamplerLocation = GLES20.glGetUniformLocation(
                getProgram(), "inputImageTexture2");
        // Enabled here once, and enabled again on every draw that has a texture.
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        // Re-queues the upload for a bitmap set earlier, unless it has been recycled since.
        if (bitmap != null && !bitmap.isRecycled()) {
            setBitmap(bitmap);
        }
    }

    public void setBitmap(final Bitmap bitmap) {
        // A recycled bitmap is ignored and the previous one is kept. A null clears the retained
        // bitmap but leaves any uploaded texture in place.
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }
        this.bitmap = bitmap;

        if (this.bitmap == null) {
            return;
        }

        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // Uploads only while no texture is held, so a later setBitmap with a different
                // bitmap does not replace an already loaded texture.
                if (textureId == OpenGlUtils.NO_TEXTURE && bitmap != null && !bitmap.isRecycled()) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    textureId = OpenGlUtils.loadTexture(bitmap,
                            OpenGlUtils.NO_TEXTURE,
                            false);
                }
            }
        });
    }

    public void createTextureCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] textureCords = TextureCoords.getRotation(rotation,
                flipHorizontal,
                flipVertical);

        for (int i = 0; i < textureCords.length; i++) {
            // Snaps every coordinate to 0 or 1. A value of exactly 1.0 stays 1.0, and anything
            // else, such as 0.5 or -1.0, becomes 0.0.
            if (textureCords[i] == 1.0f) {
                textureCords[i] = 1.0f;
            } else {
                textureCords[i] = 0.0f;
            }
        }

        // 4 bytes per float times 8 floats gives 32 bytes. If getRotation returned more than 8
        // values, put would throw BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 8);
        // Native order is required because OpenGL reads the raw bytes as floats on this device.
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer textureBuffer = byteBuffer.asFloatBuffer();
        textureBuffer.put(textureCords);
        ((Buffer) textureBuffer).flip();
        // Stores the ByteBuffer, not the FloatBuffer view. Writes made through the view are
        // already in its bytes, and onDraw resets the position before use.
        this.texCoordBuffer = byteBuffer;
    }

    /**
     * Replaces the held id without deleting the previous texture. The new id is the one destroy
     * will later delete.
     */
    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }
}
