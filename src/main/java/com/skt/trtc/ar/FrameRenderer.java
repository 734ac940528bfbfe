/*
 * Renders each incoming frame into a chain of GL render targets: a normalised copy of the frame,
 * two alternating output textures, scaled input and work textures, an optional overlay target and,
 * when TnnEngine reports support, RGBA scratch and last-frame targets. setSize must run before any
 * frame is set, because it fixes frameWidth/frameHeight, builds transformMatrix and sizes every
 * target. setFrame or setFrameData then record the frame texture and timestamp and call
 * outputFrame, which decides which targets are redrawn. Every target is drawn the same way: bind
 * its framebuffer, clear to transparent black, draw with FrameDrawer, unbind. Callers read results
 * through the getters and must call release to free the targets.
 */
package com.skt.trtc.ar;

import static android.opengl.GLES20.GL_COLOR_BUFFER_BIT;
import static android.opengl.GLES20.GL_DEPTH_BUFFER_BIT;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glClearColor;

import com.skt.trtc.render.FrameDrawer;
import com.skt.trtc.render.PixelBufferReader;
import com.skt.trtc.render.PixelBufferReader.PixelFormat;
import com.skt.trtc.tnn.TnnEngine;

import org.webrtc.RendererCommon;

public class FrameRenderer {

    private final FrameDrawer glDrawer;
    private final float[] identityMatrix = RendererCommon.identityMatrix();

    /**
     * Counter-rotation for the frame's rotation; it is null until the first setSize, and
     * drawInputTexture, drawOverlay and createSnapshot all draw with it.
     */
    private float[] transformMatrix;

    /**
     * Ratios of inputWidth and inputHeight to the frame's longer side, set by setSize; for
     * example, 320 over a 1280-pixel side gives 0.25.
     */
    private float scaleX, scaleY;

    private final int inputWidth;
    private final int inputHeight;
    /**
     * True when the requested input size is not square; only then does workTexture get framebuffer
     * targets and buffers, and only then is it redrawn.
     */
    private final boolean nonSquare;

    /**
     * An auxWidth of -1 means no overlay target is created, so getOverlayTexture returns null.
     */
    private final int auxWidth;
    private final int auxHeight;

    /**
     * These three are created only when TnnEngine.isSupported() is true and stay null otherwise,
     * so their getters may return null.
     */
    private PixelBufferReader tempRgbaA = null;
    private PixelBufferReader tempRgbaB = null;
    private PixelBufferReader lastFrame = null;
    /**
     * Two output targets used in turn; nextTexture moves currentTexture to the other one.
     */
    private PixelBufferReader[] textures;
    private PixelBufferReader currentTexture;
    private int textureIndex = 0;
    private final PixelBufferReader inputTexture;
    private final PixelBufferReader workTexture;
    private final PixelBufferReader overlayTexture;

    /**
     * These start at -1 so the first setSize call always counts as a change.
     */
    private int frameWidth, frameHeight;
    private int frameRotation;
    private int outputWidth, outputHeight;
    private long timestamp;
    /**
     * Id of the texture holding the current frame, -1 until a frame is set; for OES or raw-data
     * input it is the scratch target's texture.
     */
    private int frameTextureId;

    /**
     * Created lazily at the current frame size on the first OES or raw-data frame, and resized by
     * setSize once it exists.
     */
    private PixelBufferReader scratchTexture = null;

    FrameRenderer(int width, int height, PixelFormat pixelFormat,
                  int auxWidth, int auxHeight, PixelFormat auxFormat) {

        RendererCommon.verticalFlipMatrix();

        frameTextureId = -1;
        timestamp = 0;
        frameWidth = frameHeight = -1;
        frameRotation = -1;
        outputWidth = outputHeight = -1;

        this.inputWidth = width;
        this.inputHeight = height;
        this.nonSquare = width != height;

        this.auxWidth = auxWidth;
        this.auxHeight = auxHeight;

        // Both output targets exist from construction, so currentTexture is non-null until
        // release.
        textures = new PixelBufferReader[2];
        for (int i = 0; i < textures.length; ++i) {
            textures[i] = new PixelBufferReader();
            textures[i].createTargets(false);
        }
        currentTexture = textures[0];

        if (TnnEngine.isSupported()) {
            tempRgbaA = new PixelBufferReader(PixelFormat.RGBA);
            tempRgbaA.createTargets(false);

            tempRgbaB = new PixelBufferReader(PixelFormat.RGBA);
            tempRgbaB.createTargets(false);

            lastFrame = new PixelBufferReader(PixelFormat.RGBA);
            lastFrame.createTargets(false);
        }

        inputTexture = new PixelBufferReader(pixelFormat);
        inputTexture.createTargets(false);

        // workTexture is always constructed, but for square inputs it never gets framebuffer
        // targets or buffers.
        workTexture = new PixelBufferReader(pixelFormat);
        if (nonSquare) {
            workTexture.createTargets(false);
        }

        if (auxWidth != -1) {
            overlayTexture = new PixelBufferReader(auxFormat);
            overlayTexture.createTargets(false);

        } else {
            overlayTexture = null;
        }

        glDrawer = new FrameDrawer();
    }

    /**
     * Copies a texture at full frame size without rotation (identity matrix) into output and
     * stamps output with the given timestamp, so a copied older frame keeps its own time.
     */
    private void drawToTexture(int textureId, long timestamp, PixelBufferReader output) {

        output.bindFramebuffer();

        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        glDrawer.drawFrameTransformed(textureId, identityMatrix,
                null, 0, 0, frameWidth, frameHeight);

        output.unbind();

        output.setTimestamp(timestamp);
    }

    /**
     * The size is taken from the frame fields at creation time, so setSize must have run first;
     * later resizes go through setSize.
     */
    private void ensureScratchTexture() {

        if (null == scratchTexture) {

            scratchTexture = new PixelBufferReader();
            scratchTexture.createTargets(false);
            scratchTexture.setSize(frameWidth, frameHeight, frameRotation);
        }
    }

    /**
     * Draws the frame rotated by transformMatrix and scaled to the input target's size chosen in
     * setSize.
     */
    private void drawInputTexture(int textureId) {

        inputTexture.bindFramebuffer();

        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        glDrawer.drawFrameTransformed(textureId, transformMatrix,
                null, 0, 0, inputTexture.getWidth(), inputTexture.getHeight());

        inputTexture.unbind();
    }

    /**
     * Reads from the already rotated input texture, so it uses the identity matrix and only
     * rescales to the work size.
     */
    private void drawToWorkTexture(int textureId) {

        workTexture.bindFramebuffer();

        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        glDrawer.drawFrameTransformed(textureId, identityMatrix,
                null, 0, 0, workTexture.getWidth(), workTexture.getHeight());

        workTexture.unbind();
    }

    /**
     * The work texture is derived from the input texture, so the input draw must come first.
     */
    private void drawInputAndWork() {

        drawInputTexture(frameTextureId);

        if (nonSquare) {
            drawToWorkTexture(inputTexture.getTextureId());
        }
    }

    /**
     * A duplicate frame leaves currentTexture as it was; otherwise currentTexture gets either the
     * stored last frame or the new frame. With useLastFrame set but no lastFrame target (TnnEngine
     * unsupported), the new frame is used instead. The overlay target is refreshed only when
     * useLastFrame is set.
     */
    private void outputFrame(boolean duplicate, boolean setAux, boolean useLastFrame) {

        if (!duplicate) {
            if (useLastFrame) {

                if (null != lastFrame) {

                    drawToTexture(lastFrame.getTextureId(), lastFrame.getTimestamp(), currentTexture);

                } else {

                    drawToTexture(frameTextureId, timestamp, currentTexture);
                }

            } else {

                drawToTexture(frameTextureId, timestamp, currentTexture);
            }
        }

        if (setAux) {

            drawInputAndWork();
        }

        if (useLastFrame && (null != overlayTexture)) {

            drawOverlay();
        }
    }

    private void drawOverlay() {

        overlayTexture.bindFramebuffer();

        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        glDrawer.drawFrameTransformed(frameTextureId, transformMatrix,
                null, 0, 0, overlayTexture.getWidth(), overlayTexture.getHeight());

        overlayTexture.unbind();
    }

    /**
     * Snapshot at the orientation-normalised output size, for example 720 x 1280 for a 1280 x 720
     * frame.
     */
    PixelBufferReader getSnapshot() {
        return createSnapshot(outputWidth, outputHeight);
    }

    /**
     * Allocates a new RGBA target on every call, draws the rotated frame into it and reads its
     * pixels back into buffer 0; the renderer keeps no reference to it, so release does not free
     * it.
     */
    PixelBufferReader createSnapshot(int width, int height) {

        PixelBufferReader buffer = new PixelBufferReader(PixelFormat.RGBA);

        buffer.createTargets(false);
        buffer.setSize(width, height, 0);
        buffer.allocateBuffers(1);

        buffer.bindFramebuffer();

        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        glDrawer.drawFrameTransformed(frameTextureId, transformMatrix,
                null, 0, 0, buffer.getWidth(), buffer.getHeight());

        buffer.unbind();

        buffer.readPixels(0);
        return buffer;
    }

    void nextTexture() {

        // Cycles the index 0, 1, 0, ... over the two output targets.
        textureIndex = (++textureIndex) % textures.length;

        currentTexture = textures[textureIndex];
    }

    PixelBufferReader getTempRgbaA() {
        return tempRgbaA;
    }

    PixelBufferReader getTempRgbaB() {
        return tempRgbaB;
    }

    int getFrameTextureId() {
        return frameTextureId;
    }

    long getTimestamp() {
        return timestamp;
    }

    PixelBufferReader getInputTexture() {
        return inputTexture;
    }

    PixelBufferReader getWorkTexture() {
        return workTexture;
    }

    float getScaleX() {
        return scaleX;
    }

    float getScaleY() {
        return scaleY;
    }

    PixelBufferReader getCurrentTexture() {
        return currentTexture;
    }

    PixelBufferReader getOverlayTexture() {
        return overlayTexture;
    }

    PixelBufferReader getLastFrame() {
        return lastFrame;
    }

    void setFrame(int textureId, boolean oes, long timestamp,
                  boolean duplicate, boolean setAux, boolean useLastFrame) {

        // For OES input the frame is first drawn into the scratch target, and later draws read
        // that copy through frameTextureId instead of reading textureId.
        if (oes) {

            ensureScratchTexture();

            scratchTexture.bindFramebuffer();

            glClearColor(0f, 0f, 0f, 0f);
            glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

            glDrawer.drawFrame(textureId, identityMatrix,
                    null, 0, 0, frameWidth, frameHeight);

            scratchTexture.unbind();

            this.frameTextureId = scratchTexture.getTextureId();

        } else {

            this.frameTextureId = textureId;
        }

        this.timestamp = timestamp;

        outputFrame(duplicate, setAux, useLastFrame);
    }

    /**
     * Uploads raw pixel data into the scratch target in the same way as an OES frame, then follows
     * the same output path.
     */
    void setFrameData(int[] data, long timestamp,
                      boolean duplicate, boolean setAux, boolean useLastFrame) {

        ensureScratchTexture();

        scratchTexture.bindFramebuffer();

        glClearColor(0f, 0f, 0f, 0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        glDrawer.drawBuffer(data, identityMatrix, null, 0, 0, frameWidth, frameHeight);

        scratchTexture.unbind();

        this.frameTextureId = scratchTexture.getTextureId();

        this.timestamp = timestamp;

        outputFrame(duplicate, setAux, useLastFrame);
    }

    void redrawLastFrame() {

        // Does nothing before the first frame, because timestamp starts at 0 and frameTextureId at
        // -1; it also does nothing when no lastFrame target exists.
        if ((null == lastFrame) || (this.timestamp <= 0) || (this.frameTextureId <= 0)) {
            return;
        }

        // Saves the current frame so that a later outputFrame with useLastFrame can show it with
        // its original timestamp.
        drawToTexture(this.frameTextureId, this.timestamp, lastFrame);
    }

    /**
     * scratchTexture is set to null so ensureScratchTexture would rebuild it; the other targets
     * keep their references after release.
     */
    void release() {

        if (null != scratchTexture) {
            scratchTexture.release();
            scratchTexture = null;
        }

        for (int i = 0; i < textures.length; ++i) {
            textures[i].release();
        }
        currentTexture = null;

        if (null != tempRgbaA) {
            tempRgbaA.release();
        }
        if (null != tempRgbaB) {
            tempRgbaB.release();
        }
        if (null != lastFrame) {
            lastFrame.release();
        }

        inputTexture.release();

        workTexture.release();

        if (null != overlayTexture) {
            overlayTexture.release();
        }

        glDrawer.release();
    }

    void setSize(int width, int height, int rotation) {

        // Reallocates only when size or rotation changes, so calling this every frame with the
        // same values does no GL work.
        if ((frameWidth != width) || (frameHeight != height) || (frameRotation != rotation)) {

            if (null != scratchTexture) {
                scratchTexture.setSize(width, height, rotation);
            }

            for (int i = 0; i < textures.length; ++i) {
                textures[i].setSize(width, height, rotation);
            }

            int inputWidth, inputHeight;
            int workWidth, workHeight;

            // The longer frame side sets both scales. Example with inputs 320 x 160 and a 1280 x
            // 720 frame: scaleX = 0.25, input 320 x 180, scaleY = 0.125, work 160 x 90, output 720
            // x 1280. Integer division truncates the derived side.
            if (width > height) {

                scaleX = this.inputWidth / (float)width;
                inputWidth = this.inputWidth;
                inputHeight = inputWidth * height / width;

                scaleY = this.inputHeight / (float)width;
                workWidth = this.inputHeight;
                workHeight = workWidth * height / width;

                // Both branches make outputWidth the shorter frame side and outputHeight the
                // longer one.
                this.outputWidth = height;
                this.outputHeight = width;

            } else {

                scaleX = this.inputWidth / (float)height;
                inputHeight = this.inputWidth;
                inputWidth = inputHeight * width / height;

                scaleY = this.inputHeight / (float)height;
                workHeight = this.inputHeight;
                workWidth = workHeight * width / height;

                this.outputWidth = width;
                this.outputHeight = height;
            }

            // For 90 or 270 degrees the target sizes swap, so the example above becomes input 180
            // x 320 and work 90 x 160; other rotations keep them as computed.
            if ((rotation == 90) || (rotation == 270)) {

                int swap = inputWidth;
                inputWidth = inputHeight;
                inputHeight = swap;

                swap = workWidth;
                workWidth = workHeight;
                workHeight = swap;
            }

            if (null != tempRgbaA) {
                tempRgbaA.setSize(width, height, rotation);
                tempRgbaA.allocateBuffers(1);
            }

            if (null != tempRgbaB) {
                tempRgbaB.setSize(width, height, rotation);
                tempRgbaB.allocateBuffers(1);
            }

            if (null != lastFrame) {
                lastFrame.setSize(width, height, rotation);
                lastFrame.allocateBuffers(1);
            }

            // The input target gets two buffers, while the other readback targets get one each.
            inputTexture.setSize(inputWidth, inputHeight, 0);
            inputTexture.allocateBuffers(2);

            workTexture.setSize(workWidth, workHeight, 0);
            if (nonSquare) {
                workTexture.allocateBuffers(1);
            }

            if (null != overlayTexture) {
                overlayTexture.setSize(auxWidth, auxHeight, 0);
                overlayTexture.allocateBuffers(1);
            }

            // Rotates by 360 minus the frame rotation; for example, 90 gives 270 and 0 gives 360.
            transformMatrix = RendererCommon.rotateTextureMatrix(identityMatrix, 360 - rotation);

            // These are stored only after every target is resized; ensureScratchTexture reads them
            // later when it creates the scratch target.
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
        }
    }
}
