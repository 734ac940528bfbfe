/*
 * Drives GL drawing for one surface: it owns the texture manager, GL program registry, matrix
 * stack, camera and scene renderer, and hands them to drawing code through one GfxContext.
 * onSurfaceCreated resets the managers and sets depth state, onSurfaceChanged stores the size, and
 * drawFrame then sets the viewport, starts the program frame, applies the camera matrices, renders
 * the scene and checks for a GL error. drawFrame before any onSurfaceChanged uses a 0 by 0
 * viewport.
 */
package com.skt.trtc.gfx;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLU;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.gfx.scene.Node;

import java.util.ArrayList;

/**
 * GL rendering / drawing engine.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class GfxEngine {
    private final TextureManager textures;
    private final GlProgram resources;
    private final MatrixStack matrices;
    private SurfaceCreatedListener surfaceListener;
    private final boolean orthographic;

    private Camera camera;
    private Renderer renderer;
    private Node scene;
    private GfxContext context;
    private int width;
    private int height;
    private boolean clearEnabled = false;
    private final boolean depthTest;

    public GfxEngine(Context context, boolean orthographic, boolean depthTest) {
        super();

        new ArrayList<>();

        Context appContext = context.getApplicationContext();

        resources = new GlProgram(appContext);
        textures = new TextureManager(appContext);
        matrices = new MatrixStack(resources);

        renderer = new SceneRenderer();

        this.orthographic = orthographic;
        // The orthographic flag picks the camera type once; setOrthoClip depends on it being an
        // OrthoCamera.
        if (orthographic) {
            camera = new OrthoCamera();
        } else {
            camera = new PerspectiveCamera();
        }

        this.depthTest = depthTest;

        // Built last because GfxContext reads the resources, textures and matrices from this
        // engine, which must already be assigned.
        attachContext(new GfxContext(this));
    }

    public Camera getCamera() {
        return camera;
    }

    public Node getScene() {
        return scene;
    }

    public GlProgram getResources() {
        return resources;
    }

    public MatrixStack getMatrices() {
        return matrices;
    }

    public TextureManager getTextures() {
        return textures;
    }

    public void drawFrame() {
        GLES20.glViewport(0, 0, width, height);

        if (clearEnabled) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }

        if (resources != null) {
            resources.beginFrame(context);
        }

        if (renderer != null) {
            if (camera != null) {
                // The camera writes projection and view into the shared stack before the scene
                // draws, so every node starts from the current camera.
                camera.applyMatrices(matrices);
            }

            renderer.render(context);
        }

        int error = GLES20.glGetError();
        // Any GL error left by the frame is logged with its GLU text and then aborts the frame by
        // throwing.
        if (error != GLES20.GL_NO_ERROR) {
            TrtcLog.error("TRTCGfxEngine", "glError " + error + ": " + GLU.gluErrorString(error));
            throw new RuntimeException("");
        }
    }

    public void onSurfaceChanged(int width, int height) {
        TrtcLog.info("TRTCGfxEngine", "onSurfaceChanged: w:" + width + ", h:" + height);
        this.width = width;
        this.height = height;
        matrices.setViewport(0, 0, width, height);
    }

    public void onSurfaceCreated(int seqId) {
        TrtcLog.info("TRTCGfxEngine", "onSurfaceCreated");

        textures.reset();
        resources.reset();

        if (depthTest) {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        }

        // Read once into a local so the null check and the call see the same listener.
        SurfaceCreatedListener listener = surfaceListener;
        if (listener != null) {
            listener.onSurfaceCreated(context, seqId);
        }
    }

    /**
     * Camera setters(Only OrthoCamera mode)
     */
    public void setOrthoClip(float left, float right, float bottom, float top, float zNear, float zFar) {
        // The cast below is only valid for the camera built in orthographic mode.
        if (!orthographic) {
            throw new RuntimeException("Only OrthograpicCamera mode can set clip size");
        }

        ((OrthoCamera)getCamera()).setFrustum(left, right, bottom, top, zNear, zFar);
    }

    public void attachContext(GfxContext context) {
        // Rejects a context built for another engine, since it would carry that engine's managers.
        if (context.getEngine() != this) {
            throw new IllegalArgumentException("Context was created for another " +
                    "instance of GfxEngine");
        }

        this.context = context;
    }

    public void setSurfaceListener(SurfaceCreatedListener surfaceListener) {
        this.surfaceListener = surfaceListener;
    }

    /**
     * Scene setter
     */
    public void setScene(Node node) {
        scene = node;
    }
}
