/*
 * Wraps a GL framebuffer whose colour attachment is a texture, plus an optional 16-bit depth
 * renderbuffer, and copies its contents into an array of direct ByteBuffers. createTargets must
 * run before setSize, because setSize binds the objects it generates. allocateBuffers may run
 * before or after setSize, since setSize remakes existing buffers at the new size. Drawing goes
 * between bindFramebuffer and unbind, then readPixels(i) fills the buffer returned by
 * getBuffer(i). After release, createTargets must run again.
 */
package com.skt.trtc.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An offscreen render target (a texture in a framebuffer) that can read its pixels back into
 * CPU buffers. setSize gives the frame size; a rotation of 90 or 270 swaps the target's width and
 * height. allocateBuffers makes the read-back buffers, readPixels(i) fills buffer i.
 */
public class PixelBufferReader {
    public enum PixelFormat {
        RGBA(GLES20.GL_RGBA, 4);

        private final int glFormat;
        private final int bytesPerPixel;

        PixelFormat(int glFormat, int bytesPerPixel) {
            this.glFormat = glFormat;
            this.bytesPerPixel = bytesPerPixel;
        }

        /** The value the native detectors take for this format. */
        public int getValue() {
            // Returns the declaration position, so RGBA gives 0; inserting or reordering constants
            // changes the number passed on.
            return ordinal();
        }

        public int getBytesPerPixel() {
            return bytesPerPixel;
        }
    }

    private final PixelFormat pixelFormat;
    /**
     * One-element arrays because glGen* and glDelete* fill and read int arrays; 0 in a slot means
     * nothing allocated.
     */
    private final int[] framebuffer = new int[1];
    private final int[] texture = new int[1];
    private final int[] depthBuffer = new int[1];
    private boolean withDepth;
    private int width;
    private int height;
    /**
     * Empty until allocateBuffers; setSize reuses its length to remake the buffers at the new
     * size.
     */
    private ByteBuffer[] buffers = new ByteBuffer[0];
    /**
     * Only a tag for the frame held in the buffers; setTimestamp is its only writer.
     */
    private long timestamp;

    public PixelBufferReader() {
        this(PixelFormat.RGBA);
    }

    public PixelBufferReader(PixelFormat pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    /** Creates the framebuffer and its colour texture (and a depth buffer when asked). */
    public void createTargets(boolean withDepth) {
        this.withDepth = withDepth;
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        if (withDepth) {
            GLES20.glGenRenderbuffers(1, depthBuffer, 0);
        }
    }

    /** Sizes the target; 90 and 270 degrees swap width and height. Read-back buffers are dropped. */
    public void setSize(int width, int height, int rotation) {
        // rotation % 180 is nonzero for 90, 270 and -90, so 1280x720 at 90 gives a 720x1280
        // target; any value that is not a multiple of 180 also swaps.
        boolean swap = rotation % 180 != 0;
        int w = swap ? height : width;
        int h = swap ? width : height;
        // An unchanged size keeps the texture and buffers. The fields start at 0, so the first
        // nonzero size always allocates.
        if (w == this.width && h == this.height) {
            return;
        }
        this.width = w;
        this.height = h;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // Null data only reserves storage; the contents stay undefined until something is drawn.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, pixelFormat.glFormat, w, h, 0, pixelFormat.glFormat,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0);
        if (withDepth) {
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthBuffer[0]);
            // The depth storage is resized with the colour texture because GLES 2.0 needs every
            // attachment of a complete framebuffer to have the same size.
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, w, h);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthBuffer[0]);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // New buffers replace the old ones at the same count; references taken earlier from
        // getBuffer still point to the old, smaller buffers.
        if (buffers.length > 0) {
            allocateBuffers(buffers.length);
        }
    }

    public void allocateBuffers(int count) {
        buffers = new ByteBuffer[count];
        for (int i = 0; i < count; i++) {
            // Capacity is width*height*bytesPerPixel after rotation, e.g. 720*1280*4 = 3,686,400
            // bytes; before setSize it is 0.
            buffers[i] = ByteBuffer.allocateDirect(width * height * pixelFormat.bytesPerPixel).order(ByteOrder.nativeOrder());
        }
    }

    public void bindFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glViewport(0, 0, width, height);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** Reads the target's pixels into buffer index (which allocateBuffers must have made). */
    public void readPixels(int index) {
        ByteBuffer buffer = buffers[index];
        // Rewind first so glReadPixels writes from offset 0, and again afterwards so a consumer
        // reads from the start.
        buffer.rewind();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glReadPixels(0, 0, width, height, pixelFormat.glFormat, GLES20.GL_UNSIGNED_BYTE, buffer);
        // Binds 0 afterwards, so a framebuffer bound before the call is not restored.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        buffer.rewind();
    }

    public ByteBuffer getBuffer(int index) {
        return buffers[index];
    }

    public PixelFormat getPixelFormat() {
        return pixelFormat;
    }

    public int getFramebufferId() {
        return framebuffer[0];
    }

    public int getTextureId() {
        return texture[0];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void release() {
        GLES20.glDeleteTextures(1, texture, 0);
        GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        if (withDepth) {
            GLES20.glDeleteRenderbuffers(1, depthBuffer, 0);
        }
        // Ids and size return to 0 so the next setSize sees a change and reallocates.
        texture[0] = 0;
        framebuffer[0] = 0;
        buffers = new ByteBuffer[0];
        width = 0;
        height = 0;
    }
}
