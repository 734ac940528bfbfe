/*
 * A TextureView-based zoomable renderer that receives decoded frames. renderFrame runs on the
 * caller's thread, updates first-frame and size state under frameLock, returns the frame at once,
 * and posts drawing and event delivery to the main thread. Drawing happens only while the surface
 * exists, and it only clears the surface to transparent. Frames arriving before init or after
 * release are returned without being counted or reported. onReady clears the first-frame flag so
 * the next frame is announced again.
 */
package com.skt.trtc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;

/**
 * A zoomable video view: the renderer callbacks a participant's or the camera's track draws
 * into. It reports the first frame and every size change to its RendererEvents on the main
 * thread, and paints each frame it receives onto its surface.
 */
public class TextureViewRenderer extends ZoomTextureView implements VideoRenderer.Callbacks, ViewUpdateListener,
        TextureView.SurfaceTextureListener {

    public interface SurfaceListener {
        void onSurfaceAvailable();
        void onSurfaceDestroyed();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards the fields written by the render thread and read by the getters and init or release.
     */
    private final Object frameLock = new Object();
    private EglBase.Context sharedContext;
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    private SurfaceListener surfaceListener;
    private boolean initialized;
    private boolean firstFrameRendered;
    private boolean mirror;
    /**
     * Written on onReady's thread without frameLock.
     */
    private boolean ready;
    private boolean surfaceAvailable;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private long framesRendered;

    public TextureViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The class's own setSurfaceTextureListener takes a SurfaceListener, so super is called to
        // register this object as the platform listener; the view calls it back on surface events.
        super.setSurfaceTextureListener(this);
        // The frames carry no pixels here, so the view shows what lies behind it (a member's tile).
        setOpaque(false);
    }

    /**
     * Resets the size to 0x0 and clears the first-frame flag, so the first frame after init
     * reports both onFirstFrameRendered and a resolution change.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (frameLock) {
            this.sharedContext = sharedContext;
            this.rendererEvents = rendererEvents;
            this.initialized = true;
            this.firstFrameRendered = false;
            this.frameWidth = 0;
            this.frameHeight = 0;
            this.frameRotation = 0;
        }
    }

    /**
     * Later frames are returned unrendered, but framesRendered is kept.
     */
    public void release() {
        synchronized (frameLock) {
            initialized = false;
            rendererEvents = null;
            sharedContext = null;
        }
    }

    public boolean isInitialized() {
        synchronized (frameLock) {
            return initialized;
        }
    }

    public boolean isFirstFrameRendered() {
        synchronized (frameLock) {
            return firstFrameRendered;
        }
    }

    public long getFramesRendered() {
        synchronized (frameLock) {
            return framesRendered;
        }
    }

    /**
     * Only stored and returned by getScalingType; the clearing in drawFrame does not use it.
     */
    public void setScalingTypeToRenderer(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    public void setSurfaceTextureListener(SurfaceListener listener) {
        this.surfaceListener = listener;
    }

    @Override
    public void setMirror(boolean mirror) {
        // Only stored; the clearing in drawFrame does not use it.
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }

    /** The tile's cover is back (RemoteParticipantView.resetOverlay): the next frame is reported as the first again. */
    @Override
    public void onReady() {
        ready = true;
        synchronized (frameLock) {
            firstFrameRendered = false;
        }
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        final RendererCommon.RendererEvents events;
        final boolean first;
        final boolean sizeChanged;
        synchronized (frameLock) {
            // A frame must still be handed back with renderFrameDone even when it is dropped.
            if (!initialized) {
                VideoRenderer.renderFrameDone(frame);
                return;
            }
            // Captured here so that a release after this point still lets this frame's events
            // reach the listener that was set when it arrived.
            events = rendererEvents;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            // Example: the previous frame was 1280x720 at 0 degrees and this one is 640x480 at 0,
            // so sizeChanged is true; an equal frame leaves it false.
            sizeChanged = frame.width != frameWidth || frame.height != frameHeight || frame.rotationDegree != frameRotation;
            frameWidth = frame.width;
            frameHeight = frame.height;
            frameRotation = frame.rotationDegree;
            framesRendered++;
        }
        final int w = frame.width;
        final int h = frame.height;
        final int rotation = frame.rotationDegree;
        // The frame is returned before posting, so the Runnable touches only the copied width,
        // height and rotation.
        VideoRenderer.renderFrameDone(frame);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The surface is cleared before the listeners are told, so their reaction follows
                // the drawn state.
                drawFrame();
                if (events != null) {
                    if (first) {
                        events.onFirstFrameRendered();
                    }
                    if (sizeChanged) {
                        events.onFrameResolutionChanged(w, h, rotation);
                    }
                }
            }
        });
    }

    // The frames carry no pixels here: the surface is cleared to the picture's background.
    private void drawFrame() {
        // Skips drawing while no surface exists; lockCanvas needs an available surface.
        if (!surfaceAvailable) {
            return;
        }
        Canvas canvas = lockCanvas();
        if (canvas != null) {
            // CLEAR mode wipes all pixels to transparent, so what lies behind the non-opaque view
            // shows through.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceAvailable = true;
        if (surfaceListener != null) {
            surfaceListener.onSurfaceAvailable();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceAvailable = false;
        if (surfaceListener != null) {
            surfaceListener.onSurfaceDestroyed();
        }
        // Returning true lets the view release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
