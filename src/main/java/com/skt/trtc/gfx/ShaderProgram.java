/*
 * Base for GL shader program wrappers: each instance registers with the GlProgram registry when
 * built and keeps GL locations for up to four vertex attribute slots, -1 meaning unused. A
 * subclass fills the slots with locateAttribute once its program handle is set; before that every
 * slot is -1 and enableAttributes does nothing. enableAttributes points each located slot at the
 * mesh's matching buffer, and disableAttributes turns the same slots off after drawing.
 */
package com.skt.trtc.gfx;

import android.opengl.GLES20;

import com.skt.trtc.gfx.scene.Mesh;

import org.webrtc.GlUtil;

/**
 * Base class of shader programs used in 3D rendering
 */
public abstract class ShaderProgram extends GlHandle {
    /**
     * 버텍스 좌표 slot 위치.
     */
    public static final int ATTR_POS = 0;
    /**
     * 텍스쳐 slot 위치.
     */
    public static final int ATTR_UV = 1;
    /**
     * 버텍스 노멀 slot 위치.
     */
    public static final int ATTR_NORMAL = 2;
    /**
     * 텍스쳐 컬러 slot 위치.
     */
    public static final int ATTR_COLOR = 3;
    /**
     * Vertex shader에서 사용할 수 있는 slot 총 개수.
     */
    public static final int MAX_VERTEX_ATTRIBUTES = 4;

    private final GlProgram resources;

    /**
     * Indexed by the ATTR_ constants; each entry is the GL location in the linked program, not the
     * slot number.
     */
    protected final int[] attributeLocations;

    public ShaderProgram(GlProgram resources) {
        super();

        this.resources = resources;
        resources.register(this);

        this.attributeLocations = new int[MAX_VERTEX_ATTRIBUTES];
        for (int i = 0; i < attributeLocations.length; i++) {
            attributeLocations[i] = -1;
        }
    }

    /**
     * 쉐이더가 사용하는 attribute를 속해 있는 id에 맞게 enable시킨다.
     */
    public void enableAttributes(Mesh mesh) {
        ///////////////// POSITION /////////////////////
        VertexAttribute attr;

        // A slot is enabled only when the shader located it and the mesh supplies data for it; a
        // mesh without normals leaves that array off.
        int position = attributeLocations[ATTR_POS];
        if (position != -1) {
            attr = mesh.getPositionAttribute();

            if (attr != null) {
                // bind sets the buffer layout for this location before the array is enabled.
                attr.bind(position);
                GLES20.glEnableVertexAttribArray(position);
                GlUtil.checkNoGLES2Error("glEnableVertexAttribArray");
            }
        }

        ///////////////// UV ///////////////////////////
        int uv = attributeLocations[ATTR_UV];
        if (uv != -1) {
            attr = mesh.getUvAttribute();

            if (attr != null) {
                attr.bind(uv);
                GLES20.glEnableVertexAttribArray(uv);
                GlUtil.checkNoGLES2Error("glEnableVertexAttribArray");
            }
        }

        ///////////////// NORMAL ////////////////////////
        int normal = attributeLocations[ATTR_NORMAL];
        if (normal != -1) {
            attr = mesh.getNormalAttribute();

            if (attr != null) {
                attr.bind(normal);
                GLES20.glEnableVertexAttribArray(normal);
                GlUtil.checkNoGLES2Error("glEnableVertexAttribArray");
            }
        }

        ///////////////// COLOR INT4 ////////////////////
        int color = attributeLocations[ATTR_COLOR];
        if (color != -1) {
            attr = mesh.getColorAttribute();

            if (attr != null) {
                attr.bind(color);
                GLES20.glEnableVertexAttribArray(color);
                GlUtil.checkNoGLES2Error("glEnableVertexAttribArray");
            }
        }
    }

    public abstract void initialize(GlProgram resources);

    public void release() {
        // Unregisters only while the handle is nonzero.
        if (isValid()) {
            resources.unregister(this);
        }
    }

    protected abstract void bind(GfxContext context);

    /**
     * 쉐이더 변수명에 해당하는 attribute location을 조회하여 저장한다.
     *
     * @param attribute
     *            쉐이더 변수명과 연결시킬 디폴트 정의 location.
     * @param varName
     *            쉐이더와 연관된 변수명.
     */
    protected void locateAttribute(final int attribute, final String varName) {
        // Only slot indexes 0 to 3 are accepted, e.g. ATTR_UV stores into slot 1.
        if (attribute < 0 || attribute >= attributeLocations.length) {
            throw new IllegalArgumentException("Illegal vertex attribute specified");
        }

        int handle = getHandle();
        // glGetAttribLocation returns -1 for a name that is not an active attribute, so a
        // misspelled or unused name leaves the slot skipped.
        attributeLocations[attribute] = GLES20.glGetAttribLocation(handle, varName);
        GlUtil.checkNoGLES2Error("glGetAttribLocation handle: " + handle + ", Attribute: " + attributeLocations[attribute]);
    }

    /**
     * Subclasses send the stack's current matrices to their uniforms; MatrixStack calls this on
     * the current shader each time it recomputes.
     */
    public abstract void uploadMatrices(MatrixStack matrices);

    /**
     * 쉐이더가 사용하는 attribute를 속해 있는 id에 맞게 disable시킨다.
     */
    public void disableAttributes() {
        // Disables every located slot, including ones the last mesh did not supply.
        int position = attributeLocations[ATTR_POS];
        if (position != -1) {
            GLES20.glDisableVertexAttribArray(position);
        }

        int uv = attributeLocations[ATTR_UV];
        if (uv != -1) {
            GLES20.glDisableVertexAttribArray(uv);
        }

        int normal = attributeLocations[ATTR_NORMAL];
        if (normal != -1) {
            GLES20.glDisableVertexAttribArray(normal);
        }

        int color = attributeLocations[ATTR_COLOR];
        if (color != -1) {
            GLES20.glDisableVertexAttribArray(color);
        }
    }
}
