/*
 * Post-processes camera frames and needs a current GL context for every call. Each frame arrives
 * either as a texture or as an I420 byte buffer and is first drawn into the input offscreen
 * buffer. An overlay renderer wrapping a contrast/saturation filter then draws that buffer's
 * texture into the output buffer, which callers read through getOutputBuffer. updateSize runs
 * first on every frame and rebuilds size-dependent objects only when the width, height or input
 * kind changes. With EngineFactory.debugMode on, a profiler times both stages and logs averages on
 * release.
 */
package com.skt.trtc;

import android.opengl.GLES20;

import com.skt.trtc.ar.OverlayRenderer;
import com.skt.trtc.gl.filter.ContrastSaturationFilter;
import com.skt.trtc.gl.filter.Filter;
import com.skt.trtc.gl.filter.Rotation;
import com.skt.trtc.render.FrameDrawer;
import com.skt.trtc.render.ImageConverter;
import com.skt.trtc.render.PixelBufferReader;

import org.webrtc.RendererCommon;

class CameraPostProcessor {
    private static final String TAG = "CameraPostProcessor";

    /**
     * Holds four edge values that are passed unchanged, in left, right, top, bottom order, to the
     * filter constructor.
     */
    static final class CropRegion {
        float left, right, top, bottom;

        @Override
        public String toString() {
            throw null;
        }
    }

    /**
     * Every incoming frame is drawn into this offscreen target first, and its texture becomes the
     * renderer's input.
     */
    private final PixelBufferReader inputBuffer;
    /**
     * The renderer draws into this target, and callers read it through getOutputBuffer; it is
     * always resized together with inputBuffer.
     */
    private final PixelBufferReader outputBuffer;
    private final float[] transformMatrix = RendererCommon.identityMatrix();

    private final Filter glRenderer;
    /**
     * Both are created by updateSize and rebuilt when the frame geometry changes; they are null
     * before the first frame and after release.
     */
    private OverlayRenderer arFilter = null;
    private ImageConverter frameConverter = null;
    private final FrameDrawer drawer;

    /**
     * Starting at -1 guarantees that the first updateSize call sees a change and builds
     * everything.
     */
    private int width = -1;
    private int height = -1;
    private boolean useTextureBuffer = false;

    CameraPostProcessor(CropRegion customFrameRenderRegion) {
        RendererCommon.verticalFlipMatrix();

        inputBuffer = new PixelBufferReader();
        inputBuffer.createTargets(false);

        outputBuffer = new PixelBufferReader();
        outputBuffer.createTargets(false);

        drawer = new FrameDrawer();

        glRenderer = new ContrastSaturationFilter(customFrameRenderRegion.left, customFrameRenderRegion.right, customFrameRenderRegion.top,
                customFrameRenderRegion.bottom);
        // profiler stays null unless debugMode is on, so every use below is guarded by the same
        // flag.
        if (EngineFactory.debugMode) profiler = new Profiler();
    }

    PixelBufferReader getOutputBuffer() {
        return outputBuffer;
    }

    private void updateSize(int w, int h, final boolean textureInput) {
        // Example: processTexture at 640x480 followed by processFrame at 640x480 differs only in
        // the input flag, so this check passes and the converter that processFrame needs gets
        // created.
        if (!(width != w || height != h || useTextureBuffer != textureInput)) return;

        TrtcLog.verbose(TAG, "setSize() - width= " + w + ", height: " + h);

        inputBuffer.setSize(w, h, 0);
        outputBuffer.setSize(w, h, 0);

        // Texture input needs no byte converter, so an existing one is kept rather than released.
        if (!textureInput) {
            if (frameConverter != null) frameConverter.release();
            frameConverter = new ImageConverter(w, h);
        }

        if (arFilter != null) {
            arFilter.release();
            arFilter = null;
        }

        // The renderer is built for one frame size, so it is recreated on every change.
        arFilter = new OverlayRenderer(glRenderer, w, h, Rotation.NORMAL, false, true);

        // These are stored last, so if anything above throws, the old values remain and the next
        // frame retries the rebuild.
        width = w;
        height = h;
        useTextureBuffer = textureInput;
    }

    /**
     * Passes the output framebuffer id to the renderer, then has it draw the input buffer's
     * texture; it does nothing before the first updateSize.
     */
    private void updateTransforms() {
        if (arFilter != null) {
            arFilter.setRotation(outputBuffer.getFramebufferId());
            arFilter.draw(inputBuffer.getTextureId());
        }
    }

    void processTexture(final int textureId, final int w, final int h) {
        if (EngineFactory.debugMode) {
            ++profiler.count;
            profiler.startTimer(0);
        }

        updateSize(w, h, true);

        inputBuffer.bindFramebuffer();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        drawer.drawTexture(textureId, transformMatrix, null, 0, 0, w, h);
        inputBuffer.unbind();

        // Timer 0 is reused: its elapsed time is added to the preparing total, then it restarts
        // for the processing stage.
        if (EngineFactory.debugMode) {
            profiler.preparingTime += profiler.measureElapsed(0, "Preparing input video frame");
            profiler.startTimer(0);
        }

        updateTransforms();

        if (EngineFactory.debugMode) profiler.processingTime += profiler.measureElapsed(0, "Processing");
    }

    void processFrame(final byte[] yuvI420, final int w, final int h) {
        if (EngineFactory.debugMode) {
            ++profiler.count;
            profiler.startTimer(0);
        }

        updateSize(w, h, false);

        // Relies on frameConverter, which updateSize has just guaranteed for byte input.
        final int[] textureIds = frameConverter.convert(yuvI420);

        inputBuffer.bindFramebuffer();
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
        drawer.drawTextures(textureIds, transformMatrix, null, 0, 0, w, h);
        inputBuffer.unbind();

        if (EngineFactory.debugMode) {
            profiler.preparingTime += profiler.measureElapsed(0, "Preparing input video frame");
            profiler.startTimer(0);
        }

        updateTransforms();

        if (EngineFactory.debugMode) profiler.processingTime += profiler.measureElapsed(0, "Processing");
    }

    /**
     * The converter and renderer are nulled as they are released, so a repeated call skips them.
     */
    void release() {
        if (frameConverter != null) {
            frameConverter.release();
            frameConverter = null;
        }

        if (arFilter != null) {
            arFilter.release();
            arFilter = null;
        }

        inputBuffer.release();
        outputBuffer.release();

        drawer.release();

        if (EngineFactory.debugMode) profiler.logResults();
    }

    private Profiler profiler;

    public class Profiler {
        long count = 0;
        long preparingTime = 0;
        long processingTime = 0;

        private long[] timestamps = new long[1];
        private boolean enabled = true;

        private boolean logElapsed = false;

        private void logResults() {
            // With no frames processed, count is 0 and the double division yields NaN.
            double av1 = preparingTime / (double) count;
            double av2 = processingTime / (double) count;

            TrtcLog.info(TAG, "==== 'CameraPostProcessor' Profiling Results ====");
            TrtcLog.info(TAG, "cnt                         : " + count);
            TrtcLog.info(TAG, "preparing_input_video_frame : " + av1);
            TrtcLog.info(TAG, "processing                  : " + av2);
            TrtcLog.info(TAG, "=================================================");
        }

        /**
         * timestamps has a single slot, matching the single timer index 0 used by the callers.
         */
        void startTimer(int timer) {
            if (enabled) timestamps[timer] = System.currentTimeMillis();
        }

        /**
         * Returns wall-clock milliseconds since the matching startTimer call, or 0 when disabled.
         */
        long measureElapsed(int timer, String title) {
            if (!enabled) return 0;

            final long elapse = System.currentTimeMillis() - timestamps[timer];
            if (logElapsed) TrtcLog.info(TAG, title + " - elapse: " + elapse);

            return elapse;
        }
    }
}
