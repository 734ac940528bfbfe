/*
 * Builds GPU meshes: createMesh interleaves a MeshData's positions and its optional normals,
 * texture coordinates and colors into one vertex buffer object, packs the indices into a short or
 * int buffer, and describes each attribute by its stride and offset within that buffer. createQuad
 * produces MeshData for a textured rectangle and can transform it through transformVertices, which
 * applies MatrixUtils.multiplyMV to every vertex in place. createMesh issues GL calls, so it needs
 * a current GL context on the calling thread.
 */
package com.skt.trtc.gfx.math;

import android.opengl.GLES20;

import com.skt.trtc.gfx.VertexAttribute;
import com.skt.trtc.gfx.scene.Mesh;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import org.webrtc.GlUtil;

public class MeshFactory
{
    public static Mesh createMesh(MeshData meshData)
    {
        int normalsOffset = 0;
        int texCoordsOffset = 0;
        int colorsOffset = 0;

        // Stride and offsets count floats per vertex; positions, normals, texture coordinates and
        // colors add 3, 3, 2 and 3 in that order, so positions plus texture coordinates give
        // stride 5 and texCoordsOffset 3.
        int stride = 3;
        if(meshData.normals != null)
        {
            normalsOffset = stride;
            stride = stride + 3;
        }
        if(meshData.texCoords != null)
        {
            texCoordsOffset = stride;
            stride = stride + 2;
        }
        if(meshData.colors != null)
        {
            colorsOffset = stride;
            stride = stride + 3;
        }
 
        // The vertex count comes from the positions alone, and each optional array is read at the
        // same per-vertex rate, so each must hold at least that many entries.
        int vertexCount = meshData.vertices.length / 3;

        // Concatenate all the buffers together into one, with strides
        FloatBuffer vboArray = BufferUtils.allocateFloatBuffer(vertexCount * stride);
        int vi = 0, ni = 0, ti = 0, ci = 0;
        for(int i = 0; i < vertexCount; i++)
        {
            vboArray.put(meshData.vertices, vi, 3);
            vi = vi + 3;

            if(meshData.normals != null)
            {
                vboArray.put(meshData.normals, ni, 3);
                ni = ni + 3;
            }
            if(meshData.texCoords != null)
            {
                vboArray.put(meshData.texCoords, ti, 2);
                ti = ti + 2;
            }

            if(meshData.colors != null)
            {
                vboArray.put(meshData.colors, ci, 3);
                ci = ci + 3;
            }
        }
        vboArray.rewind();

        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, ids[0]);
        // The size in bytes is capacity times 4; unbinding afterwards keeps later buffer calls
        // from touching this object.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vboArray.capacity() * 4, vboArray, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        Buffer indices;
        // Fewer than 65536 vertices means every valid index fits in 16 bits; the short cast keeps
        // the low 16 bits, so an index such as 40000 keeps the bit pattern of the unsigned value.
        if(meshData.vertices.length / 3 < 65536)
        {
            ShortBuffer shortBuffer = BufferUtils.allocateShortBuffer(meshData.indices.length);
            for(int i = 0; i < meshData.indices.length; i++)
            {
                shortBuffer.put((short) meshData.indices[i]);
            }
            shortBuffer.rewind();
            indices = shortBuffer;
        }
        else
        {
            IntBuffer intBuffer = BufferUtils.wrapIntBuffer(meshData.indices);
            indices = intBuffer;
        }

        GlUtil.checkNoGLES2Error("");

        // The byte stride is 4 times the float stride; every attribute shares the one buffer id
        // and differs only by its offset.
        VertexAttribute attVertices = VertexAttribute.create(ids[0], 3, 4 * stride);
        VertexAttribute attNormals = null;
        if(meshData.normals != null)
        {
            attNormals = VertexAttribute.create(ids[0], 3, 4 * stride);
            attNormals.setOffset(normalsOffset);
        }
        VertexAttribute attTexCoords = null;
        if(meshData.texCoords != null)
        {
            attTexCoords = VertexAttribute.create(ids[0], 2, 4 * stride);
            attTexCoords.setOffset(texCoordsOffset);
        }
        VertexAttribute attColors = null;
        if(meshData.colors != null)
        {
            attColors = VertexAttribute.create(ids[0], 3, 4 * stride);
            attColors.setOffset(colorsOffset);
        }

        return new Mesh(indices, attVertices, attNormals, attTexCoords, attColors);
    }


    /**
     * width and height are half-extents: the quad spans -width to width and -height to height at z
     * 0, so width 1 gives a quad 2 units wide.
     */
    public static MeshData createQuad(float width, float height, float mat[], boolean flipped)
    {
        MeshData meshData = new MeshData();

        meshData.vertices = new float[]{
                -width, height, 0,        // Top Left
                -width, -height, 0,        // Bottom Left
                width, -height, 0,        // Bottom Right
                width, height, 0        // Top Right
        };
        if(flipped)
        {
            meshData.texCoords = new float[]{
                    0, 0,                    // Top Left
                    0, 1,                    // Bottom Left
                    1, 1,                    // Bottom Right
                    1, 0                    // Top Right
            };
        }
        else
        {
            // These coordinates reverse u compared with the flipped set, which mirrors the texture
            // horizontally.
            meshData.texCoords = new float[]{
                    1, 0,                    // Top Left
                    1, 1,                    // Bottom Left
                    0, 1,                    // Bottom Right
                    0, 0                    // Top Right
            };
        }
        // The indices determine the order that the vertices are drawn
        meshData.indices = new int[]{
                0, 1, 2,
                0, 2, 3
        };

        // Optionally multiply all vertices by a transform - set it to identity to have no effect
        if(mat != null)
        {
            // A homogeneous coordinate of 1 lets the translation column of the matrix move the
            // vertices.
            transformVertices(mat, meshData.vertices, 1);
        }

        return meshData;
    }

    public static void transformVertices(float[] transformMatrix, float[] vertexData, float homogeneousCoord)
    {
        // Vertex data is read as packed xyz triples and overwritten in place; any trailing floats
        // past a multiple of 3 are left untouched.
        int numVertices = vertexData.length / 3;
        int i = 0;
        for(int j = 0; j < numVertices; j++)
        {
            MatrixUtils.multiplyMV(vertexData, i, homogeneousCoord, transformMatrix, 0);
            i = i + 3;
        }
    }

    /**
     * Holds parallel per-vertex arrays; createMesh reads vertices and indices, while normals,
     * texCoords and colors may be null to leave that attribute out.
     */
    public static class MeshData
    {
        public float[] vertices;
        public float[] normals;
        public float[] texCoords;
        public float[] colors;
        public int[] indices;

    }
}
