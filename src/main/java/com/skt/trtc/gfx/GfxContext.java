package com.skt.trtc.gfx;

/**
 * GL context used when rendering / drawing. Gives access to the engine and its matrices, programs and textures.
 */
public class GfxContext {
    protected final GfxEngine engine;
    protected final MatrixStack matrices;
    protected final GlProgram resources;
    protected final TextureManager textures;

    /**
     * Captures the engine's matrices, programs and textures once at construction, so the engine
     * must have built them beforehand.
     */
    public GfxContext(GfxEngine engine) {
        this.engine = engine;
        matrices = engine.getMatrices();
        resources = engine.getResources();
        textures = engine.getTextures();
    }

    public final GfxEngine getEngine() {
        return engine;
    }

    public final GlProgram getResources() {
        return resources;
    }

    public final MatrixStack getMatrices() {
        return matrices;
    }

    public final TextureManager getTextures() {
        return textures;
    }
}
