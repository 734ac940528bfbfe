/*
 * Draws a texture onto a full-screen quad through a Filter. The constructor initializes the filter
 * at the given size and fills two direct, native-order float buffers once: the quad corners and
 * the texture coordinates chosen for the rotation and flips. draw reuses both buffers on every
 * call, and after release the filter is gone, so draw and setRotation can no longer be used.
 */
package com.skt.trtc.ar;

import com.skt.trtc.gl.filter.Filter;
import com.skt.trtc.gl.filter.Rotation;
import com.skt.trtc.filter.texture.TextureCoords;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OverlayRenderer {

    /**
     * Four x, y, z corners in clip space, in the order bottom-left, bottom-right, top-left,
     * top-right, all at z 0.
     */
    static final float[] QUAD_VERTICES = { -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f };

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texCoordBuffer;
    private Filter program;

    public OverlayRenderer(Filter renderer, int width, int height, Rotation rotation, boolean flipHorz, boolean flipVert) {
        this.program = renderer;
        this.program.init();
        this.program.setSize(width, height);

        this.vertexBuffer = ByteBuffer.allocateDirect(QUAD_VERTICES.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        this.texCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.NO_ROTATION.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        // initialize vertex byte buffer for shape coordinates
        ((Buffer) this.vertexBuffer).clear();
        ((Buffer) this.vertexBuffer.put(QUAD_VERTICES)).position(0);
        ((Buffer) this.texCoordBuffer).clear();
        ((Buffer) this.texCoordBuffer.put(TextureCoords.getRotation(rotation, flipHorz, flipVert))).position(0);
    }
    
    public void draw(int texId) {
        this.program.draw(texId, this.vertexBuffer, this.texCoordBuffer);
    }

    public void release() {
        this.program.release();
        this.program = null;
    }

    public void setRotation(int angle) {
        this.program.setRotation(angle);
    }
}
