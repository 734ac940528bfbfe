package com.skt.trtc.gfx;

import android.opengl.GLES20;

import org.webrtc.GlUtil;

/**
 * Describes the layout of vertex data in a VBO (Vertex Buffer Object), as
 * passed to glVertexAttribPointer.
 * 
 * The information can be applied to a vertex shader attribute with the
 * bind() function.
 */
public abstract class VertexAttribute {
    protected int type = GLES20.GL_FLOAT;
    protected int size;
    protected int stride;
    protected int offset = 0;

    /**
     * Here, ptr is the id of the VBO that is bound as GL_ARRAY_BUFFER.
     */
    public static VertexAttribute create(final int ptr, int size, int stride) {
        // Reports any GL error left by earlier calls before the attribute is built.
        GlUtil.checkNoGLES2Error("ptr: " + ptr + ", size: " + size + ", stride: " + stride);
        VertexAttribute attr = new VertexBufferAttribute(ptr);
        attr.setStride(stride);
        attr.setSize(size);
        return attr;
    }

    /**
     * ptr is the shader attribute location, not a buffer id.
     */
    public abstract void bind(int ptr);

    public abstract void release();

    public void setOffset(int value) {
        offset = value;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setStride(int stride) {
        this.stride = stride;
    }

    /**
     * VertexAttribute backed by a VBO. The offset is given in floats.
     */
    private static class VertexBufferAttribute extends VertexAttribute {
        private int bufferId;

        private VertexBufferAttribute(int bufferId) {
            super();
            this.bufferId = bufferId;
        }

        @Override
        public void bind(int ptr) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
            // offset counts floats and is turned into bytes, e.g. offset 3 becomes byte 12. stride
            // is passed in bytes as given.
            GLES20.glVertexAttribPointer(ptr, size, type, false, stride, offset * 4);
            // Unbinding here is fine, because the attribute keeps the buffer that was bound when
            // glVertexAttribPointer ran.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GlUtil.checkNoGLES2Error("glBindBuffer target: " + ptr);
        }

        @Override
        public void release() {
            // Zero marks a released buffer, so a second release does nothing.
            if (bufferId != 0) {
                GLES20.glDeleteBuffers(1, new int[] {bufferId}, 0);
                GlUtil.checkNoGLES2Error("mBuffer: " + bufferId);
                bufferId = 0;
            }
        }
    }
}
