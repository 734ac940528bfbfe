/*
 * Draws a texture through the inherited AnimatedTexture path using the "segmentation" GL program,
 * then gives that program an outline width, an outline RGBA color and an optional mask texture on
 * unit 1. initLocations must run first to resolve the uniform handles, which stay 0 until then.
 * Each setter stores its value for the next draw and also uploads it at once when its handle is
 * above 0.
 */
package com.skt.trtc.gfx;

import android.opengl.GLES20;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.ar.SceneParser;

import java.util.ArrayList;

public class SegmentationShader extends AnimatedTexture {
    /**
     * GL texture name of the mask; 0 means draw binds no mask.
     */
    private int textureId = 0;
    private int maskLocation = 0;
    private int lineSizeLocation = 0;
    private int lineColorLocation = 0;
    private float lineSize = 0.f;
    private float lineColor[] = {0.f,0.f,0.f,0.0f};

    public SegmentationShader(GlProgram program, boolean useUv, boolean disableOptimization, ArrayList<SceneParser.SoundItem> packagedSounds){
        super(program, useUv, disableOptimization, packagedSounds);
    }

    @Override
    public void initLocations(GlProgram program) {
        try {
            int programId = program.getProgramId("segmentation");
            setProgramId(programId);
            //Texture Shader Specific
            mvpMatrixLocation = GLES20.glGetUniformLocation(programId, "uMvpMatrix");
            textureSamplerLocation = GLES20.glGetUniformLocation(programId, "uTextureSampler");
            maskLocation = GLES20.glGetUniformLocation(programId, "uTextureMask");
            alphaLocation = GLES20.glGetUniformLocation(programId, "uAlpha");
            lineSizeLocation = GLES20.glGetUniformLocation(programId, "uLineSize");
            lineColorLocation = GLES20.glGetUniformLocation(programId, "uLineColor");

            bindAttribLocation(2, "aVertexTexCoord");

            bindAttribLocation(0, "aVertexPosition_modelspace");

            } catch(GfxException ex) {
            TrtcLog.error("TextureSegmentedShader", ex.getMessage());
        }
    }

    @Override
    public void draw(GfxContext ctx) {
        super.draw(ctx);
        // Line size and color are uploaded before the mask check, so they are set even when no
        // mask texture is given.
        GLES20.glUniform1f(lineSizeLocation, lineSize);
        GLES20.glUniform4fv(lineColorLocation, 1, lineColor, 0);
        if( textureId == 0){
            return;
        }
        // The mask goes to texture unit 1, and the mask sampler uniform is pointed at that same
        // unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(maskLocation, 1 ); //unit of maskTexture
    }

    public void setTextureId(int id){
        textureId = id;
    }

    public void setLineColor(float []color){
        // Keeps the caller's array itself, so later edits to it reach the next draw.
        lineColor = color;
        if(lineColorLocation > 0){
            GLES20.glUniform4fv(lineColorLocation, 1, lineColor, 0);
        }

    }

    public void setLineSize(float size){
        lineSize = size;
        if(lineSizeLocation > 0){
            GLES20.glUniform1f(lineSizeLocation, lineSize);
        }
    }
}
