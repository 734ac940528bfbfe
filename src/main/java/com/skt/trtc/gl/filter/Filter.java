/*
 * Wraps one shader program that draws an input texture over a four-vertex strip. init runs onInit,
 * which compiles the program and looks up the shared position, coordinate and sampler slots, then
 * calls onInitialized; the subclasses shown chain super.onInit before finding their own uniforms.
 * Uniform values set from any thread go into a synchronized queue, which onDraw drains right after
 * making the program current, so they land on the right program on the GL thread. draw optionally
 * wraps onDraw in a framebuffer bind. onDraw feeds the attributes, binds texture unit 0, calls the
 * two hooks and draws.
 */
package com.skt.trtc.gl.filter;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * One GL image pass: a program drawing the input texture over a quad, into the bound
 * framebuffer or into the one given by setRotation. Subclasses set their uniforms in onInit and
 * onDrawArraysPre; work that needs the GL thread is queued with runOnDraw.
 */
public class Filter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    /**
     * Pending GL tasks, guarded by the list's own monitor because setters may run off the GL
     * thread while onDraw drains it.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();
    private final String vertexShader;
    private final String fragmentShader;
    private int program;
    private int attribPosition;
    private int uniformTexture;
    private int attribTextureCoordinate;
    /**
     * Set by onInit and cleared by destroy; while false, onDraw draws nothing.
     */
    private boolean initialized;
    protected int outputWidth;
    protected int outputHeight;
    protected int targetFramebuffer = -1;

    public Filter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public Filter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public final void init() {
        onInit();
        onInitialized();
    }

    public void onInit() {
        // loadProgram yields 0 if compiling or linking fails, and initialized is still set to true
        // below.
        program = OpenGlUtils.loadProgram(vertexShader, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        initialized = true;
    }

    public void onInitialized() {
    }

    public void destroy() {
        // Cleared first so that a later onDraw returns before drawing with the deleted program.
        initialized = false;
        GLES20.glDeleteProgram(program);
        onDestroy();
    }

    public void onDestroy() {
    }

    public void release() {
        destroy();
    }

    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public void setSize(int width, int height) {
        onOutputSizeChanged(width, height);
    }

    /** The framebuffer the next draws go to; -1 draws into whatever is bound. */
    public void setRotation(int framebufferId) {
        targetFramebuffer = framebufferId;
    }

    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Instances of GroupFilter skip the bind and go straight to onDraw.
        if (targetFramebuffer != -1 && !(this instanceof GroupFilter)) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFramebuffer);
            onDraw(textureId, cubeBuffer, textureBuffer);
            // Afterwards framebuffer 0 is bound, not whatever was bound before the call.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        } else {
            onDraw(textureId, cubeBuffer, textureBuffer);
        }
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The program is made current before the queue runs because glUniform calls apply to the
        // current program. Queued tasks run even when the filter is not initialized.
        GLES20.glUseProgram(program);
        runPendingOnDrawTasks();
        if (!initialized) {
            return;
        }
        cubeBuffer.position(0);
        // Twelve floats mean four xyz vertices; anything else is read as xy pairs, as in the
        // eight-float Cube.VERTICES.
        int coordsPerVertex = cubeBuffer.capacity() == 12 ? 3 : 2;
        GLES20.glVertexAttribPointer(attribPosition, coordsPerVertex, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);
        // With NO_TEXTURE nothing is bound, and the sampler reads whatever unit 0 already holds.
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(uniformTexture, 0);
        }
        // The hooks run after the texture bind and the queued tasks, so values written in them
        // override queued ones for this draw.
        onDrawArraysPre();
        onDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Attribute arrays and the 2D binding are reset so the next pass starts from a known
        // state.
        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Per-draw hook before the quad is drawn. */
    public void onDrawArraysPre() {
    }

    /** Per-draw hook for extra textures, after onDrawArraysPre. */
    protected void onDraw() {
    }

    protected void runPendingOnDrawTasks() {
        synchronized (runOnDraw) {
            // The lock is reentrant, so a task that queues another on this thread adds it to the
            // same drain, and the new task runs before the loop ends.
            while (!runOnDraw.isEmpty()) {
                runOnDraw.removeFirst().run();
            }
        }
    }

    protected void runOnDraw(Runnable runnable) {
        synchronized (runOnDraw) {
            runOnDraw.addLast(runnable);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public int getProgram() {
        return program;
    }

    public int getAttribPosition() {
        return attribPosition;
    }

    public int getAttribTextureCoordinate() {
        return attribTextureCoordinate;
    }

    public int getUniformTexture() {
        return uniformTexture;
    }

    /**
     * The location is captured when the task is queued, so these setters need the location found
     * in onInit; the value takes effect on the next draw.
     */
    protected void setInteger(final int location, final int intValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1i(location, intValue);
            }
        });
    }

    public void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    protected void setFloatVec2(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // FloatBuffer.wrap shares the array rather than copying it, so changing arrayValue
                // before the draw changes the value sent.
                GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    protected void setFloatVec3(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform3fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    protected void setFloatVec4(final int location, final float[] arrayValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    protected void setUniformMatrix4f(final int location, final float[] matrix) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                // The matrix array is read when the task runs, not when it is queued.
                GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
            }
        });
    }
}
