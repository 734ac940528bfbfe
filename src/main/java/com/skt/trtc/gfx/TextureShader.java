/*
 * Draws with the cached "texture" program. initialize calls initLocations, which fetches the
 * program id and the uniform and attribute locations. attach stores the texture to show. use makes
 * the program current, records it in GlProgram, uploads the MVP matrix and alpha, and binds the
 * texture to unit 0. drawFrame is attach followed by draw.
 */
package com.skt.trtc.gfx;

import android.opengl.GLES20;

import com.skt.trtc.TrtcLog;

/**
 * Draws a textured drawable with the "texture" program: MVP matrix, one sampler on unit 0 and an
 * alpha. Subclasses pick another program in initLocations and bind their own textures.
 */
public class TextureShader extends ShaderProgram {
    protected float alpha = 1.0f;
    /**
     * Stays -1 until initLocations succeeds. GL ignores uniform uploads at location -1.
     */
    protected int alphaLocation = -1;
    protected int textureLocation = -1;
    protected int mvpMatrixLocation = -1;
    protected int textureSamplerLocation = -1;
    private Texture texture;

    public TextureShader(GlProgram resources) {
        super(resources);
    }

    @Override
    public void initialize(GlProgram resources) {
        initLocations(resources);
    }

    public void initLocations(GlProgram program) {
        try {
            int programId = program.getProgramId("texture");
            setProgramId(programId);
            mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "uMvpMatrix");
            textureSamplerLocation = GLES20.glGetUniformLocation(programId, "uTextureSampler");
            // Both fields hold the same sampler location.
            textureLocation = textureSamplerLocation;
            alphaLocation = GLES20.glGetUniformLocation(programId, "uAlpha");
            bindAttribLocation(ATTR_UV, "aVertexTexCoord");
            bindAttribLocation(ATTR_POS, "aVertexPosition_modelspace");
        } catch (GfxException ex) {
            TrtcLog.error("TextureShader", ex.getMessage());
        }
    }

    protected void setProgramId(int programId) {
        setHandle(programId);
    }

    protected void bindAttribLocation(int attribute, String name) {
        locateAttribute(attribute, name);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /** Shows one texture: a still sprite. */
    public void attach(GfxContext context, Texture texture) {
        this.texture = texture;
    }

    @Override
    public void uploadMatrices(MatrixStack matrices) {
        if (mvpMatrixLocation >= 0) {
            GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, matrices.getMvpMatrix(), 0);
        }
    }

    /** Makes this the current program and uploads its uniforms. */
    public void use(GfxContext context) {
        GLES20.glUseProgram(getHandle());
        // Lets GlProgram.getShader report the program now bound.
        context.getResources().setShader(this);
        bind(context);
    }

    @Override
    protected void bind(GfxContext context) {
        uploadMatrices(context.getMatrices());
        GLES20.glUniform1f(alphaLocation, alpha);
        // Without an attached texture, whatever is already bound on unit 0 stays in use.
        if (texture != null) {
            context.getTextures().activate(texture);
            // Sampler value 0 matches the unit that activate binds to.
            GLES20.glUniform1i(textureSamplerLocation, 0);
        }
    }

    public void draw(GfxContext ctx) {
        use(ctx);
    }

    public void drawFrame(GfxContext context, Texture value) {
        attach(context, value);
        draw(context);
    }

    @Override
    public void release() {
        // Only the reference is dropped; the Texture itself is not released here.
        texture = null;
        super.release();
    }
}
