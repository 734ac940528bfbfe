/*
 * Keeps a name-to-id cache of GL programs and builds "texture" or "segmentation" on first request
 * by compiling the shared vertex shader with the matching fragment shader. Registered
 * ShaderPrograms also enter a pending list. beginFrame drains that list and calls initialize on
 * each one. reset drops every cached id, re-queues all registered shaders and clears the current
 * shader, so the next frame rebuilds everything. TextureShader.use records itself here through
 * setShader. The GLES20 calls need a current GL context on the calling thread.
 */
package com.skt.trtc.gfx;

import android.content.Context;
import android.opengl.GLES20;

import com.skt.trtc.TrtcLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The engine's GL programs and shaders: the named built-in programs ("texture", "segmentation")
 * are compiled on first use and cached until the surface is recreated (reset); registered
 * shaders are initialized on the next frame; getShader is the one bound last.
 */
public class GlProgram {
    /**
     * Shared by both programs. TextureShader looks up these uniform and attribute names.
     */
    private static final String VERTEX =
            "uniform mat4 uMvpMatrix;\n"
            + "attribute vec4 aVertexPosition_modelspace;\n"
            + "attribute vec2 aVertexTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMvpMatrix * aVertexPosition_modelspace;\n"
            + "  vTexCoord = aVertexTexCoord;\n"
            + "}\n";
    /**
     * uAlpha scales only the alpha channel; colour is passed through unchanged.
     */
    private static final String TEXTURE_FRAGMENT =
            "precision mediump float;\n"
            + "uniform sampler2D uTextureSampler;\n"
            + "uniform float uAlpha;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(uTextureSampler, vTexCoord);\n"
            + "  gl_FragColor = vec4(c.rgb, c.a * uAlpha);\n"
            + "}\n";
    /**
     * The mask's red channel scales alpha. Where the mask lies within uLineSize*0.01 of 0.5,
     * uLineColor is blended over the pixel by its own alpha. For example, uLineSize 5 draws the
     * line where m is between 0.45 and 0.55.
     */
    private static final String SEGMENTATION_FRAGMENT =
            "precision mediump float;\n"
            + "uniform sampler2D uTextureSampler;\n"
            + "uniform sampler2D uTextureMask;\n"
            + "uniform float uAlpha;\n"
            + "uniform float uLineSize;\n"
            + "uniform vec4 uLineColor;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vec4 c = texture2D(uTextureSampler, vTexCoord);\n"
            + "  float m = texture2D(uTextureMask, vTexCoord).r;\n"
            + "  float edge = step(abs(m - 0.5), uLineSize * 0.01);\n"
            + "  gl_FragColor = mix(vec4(c.rgb, c.a * m * uAlpha), uLineColor, edge * uLineColor.a);\n"
            + "}\n";

    private final Context context;
    /**
     * Program ids by name. They are valid only for the GL context that built them.
     */
    private final HashMap<String, Integer> programs = new HashMap<>();
    private final ArrayList<ShaderProgram> shaders = new ArrayList<>();
    /**
     * Shaders registered or re-queued but not yet initialized. It is always a subset of shaders.
     */
    private final ArrayList<ShaderProgram> pending = new ArrayList<>();
    /**
     * The shader whose use() ran last. It is read without the lock.
     */
    private TextureShader current;

    public GlProgram(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Initialization waits for the next beginFrame. Registering the same shader twice adds it
     * twice, so it is initialized twice.
     */
    public synchronized void register(ShaderProgram shader) {
        shaders.add(shader);
        pending.add(shader);
    }

    /**
     * ArrayList.remove drops only the first occurrence. Clearing current stops getShader from
     * returning an unregistered shader.
     */
    public synchronized void unregister(ShaderProgram shader) {
        shaders.remove(shader);
        pending.remove(shader);
        if (current == shader) {
            current = null;
        }
    }

    public TextureShader getShader() {
        return current;
    }

    void setShader(TextureShader shader) {
        current = shader;
    }

    /** Initializes the shaders registered since the last frame. */
    public void beginFrame(GfxContext context) {
        ArrayList<ShaderProgram> toInit;
        synchronized (this) {
            // The list is copied and cleared under the lock, and initialization runs outside it. A
            // shader registered while this is running waits for the following frame.
            toInit = new ArrayList<>(pending);
            pending.clear();
        }
        for (ShaderProgram shader : toInit) {
            shader.initialize(this);
        }
    }

    /** The surface was recreated: every program and shader must be built again. */
    public synchronized void reset() {
        // Ids are dropped, not deleted, because their context is gone. The next getProgramId
        // rebuilds each program.
        programs.clear();
        pending.clear();
        pending.addAll(shaders);
        current = null;
    }

    /**
     * Failures are not cached, so each later call for the same name retries the compile and link.
     */
    public synchronized int getProgramId(String name) throws GfxException {
        Integer id = programs.get(name);
        if (id != null) {
            return id;
        }
        String fragment;
        if ("texture".equals(name)) {
            fragment = TEXTURE_FRAGMENT;
        } else if ("segmentation".equals(name)) {
            fragment = SEGMENTATION_FRAGMENT;
        } else {
            throw new GfxException("Unknown program " + name);
        }
        // Arguments are evaluated left to right, so the vertex shader is compiled before the
        // fragment shader.
        int program = link(compile(GLES20.GL_VERTEX_SHADER, VERTEX), compile(GLES20.GL_FRAGMENT_SHADER, fragment));
        programs.put(name, program);
        return program;
    }

    static int compile(int type, String source) throws GfxException {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // On failure the shader is deleted, and the log is both written and carried in the
        // exception.
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            TrtcLog.error("GlProgram", "compile failed: " + log);
            throw new GfxException("Shader compile failed: " + log);
        }
        return shader;
    }

    static int link(int vertexShader, int fragmentShader) throws GfxException {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // The shaders are deleted whether the link succeeded or not. GL keeps attached shaders
        // alive until their program is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new GfxException("Program link failed: " + log);
        }
        return program;
    }
}
