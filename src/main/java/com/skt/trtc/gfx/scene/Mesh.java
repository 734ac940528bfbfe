/*
 * A scene node drawn with indexed triangles. draw returns early unless a valid content shader is
 * set. It then binds the shader's program and uniforms, lets the shader enable this mesh's vertex
 * attributes, draws from the client-side index buffer and disables the attributes again. release
 * frees the four attributes and the content shader.
 */
package com.skt.trtc.gfx.scene;

import android.opengl.GLES20;

import com.skt.trtc.gfx.GfxContext;
import com.skt.trtc.gfx.TextureShader;
import com.skt.trtc.gfx.VertexAttribute;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * A mesh in the scene: indexed triangles over the vertex attributes MeshFactory built, drawn with
 * its content shader.
 */
public class Mesh extends Node {
    private final Buffer indices;
    private final VertexAttribute positions;
    private final VertexAttribute normals;
    private final VertexAttribute uvs;
    private final VertexAttribute colors;
    private TextureShader content;

    public Mesh(Buffer indices, VertexAttribute positions, VertexAttribute normals, VertexAttribute uvs,
                     VertexAttribute colors) {
        this.indices = indices;
        this.positions = positions;
        this.normals = normals;
        this.uvs = uvs;
        this.colors = colors;
    }

    public VertexAttribute getPositionAttribute() {
        return positions;
    }

    public VertexAttribute getNormalAttribute() {
        return normals;
    }

    public VertexAttribute getUvAttribute() {
        return uvs;
    }

    public VertexAttribute getColorAttribute() {
        return colors;
    }

    public void setContent(TextureShader content) {
        this.content = content;
    }

    public TextureShader getContent() {
        return content;
    }

    @Override
    public void update() {
    }

    @Override
    public void draw(GfxContext ctx) {
        if (content == null || !content.isValid()) {
            return;
        }
        // The program and uniforms are set first, then attributes are enabled from this mesh's
        // getters.
        content.draw(ctx);
        content.enableAttributes(this);
        // GL reads indices from the buffer's current position, and remaining() gives the count.
        // Rewinding stops an earlier read from shortening the draw. For example, 6 shorts draw two
        // triangles.
        indices.position(0);
        // Any buffer other than a ShortBuffer is drawn as 32-bit indices. GLES 2.0 accepts these
        // only with the OES_element_index_uint extension.
        int type = indices instanceof ShortBuffer ? GLES20.GL_UNSIGNED_SHORT : GLES20.GL_UNSIGNED_INT;
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.remaining(), type, indices);
        content.disableAttributes();
    }

    public void release() {
        if (positions != null) positions.release();
        if (normals != null) normals.release();
        if (uvs != null) uvs.release();
        if (colors != null) colors.release();
        if (content != null) content.release();
    }
}
