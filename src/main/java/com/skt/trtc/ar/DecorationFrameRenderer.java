/*
 * Renders AR decoration content into an offscreen texture on its own HandlerThread and hands each
 * frame, with optional video layout configs, to a FrameConsumer. initialize comes first and
 * creates a pbuffer EGL context on the render thread; start then installs the session, a
 * GfxEngineHelper and a DecorationFrame and starts renderLoop, which reposts itself every
 * frameDuration ms. The frame's textureId works as a handshake: renderFrame sets it nonzero, and
 * renderLoop and stop wait until it reads 0 again. stop tears down the drawing state but keeps the
 * thread; release calls stop, frees EGL and quits the looper.
 */
package com.skt.trtc.ar;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.skt.trtc.ArContentsImpl;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.render.CameraConfig;
import com.skt.trtc.render.PixelBufferReader;
import com.skt.trtc.render.TransformProvider;
import com.skt.trtc.render.VideoLayer;
import com.skt.trtc.view.AspectRatioProvider;
import com.skt.trtc.view.FrameConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoRenderer;

/**
 * 애니메이션 프레임을 렌더링하는 클래스
 */
public class DecorationFrameRenderer {
    private static final String TAG = "ar.DecorationFrameRenderer";

    /**
     * Non-null from a start until the next stop; start and stop use it to tell whether the
     * renderer is running.
     */
    private GfxEngineHelper gfxHelper;
    private DecorationFrame decorationFrame;
    private FrameConsumer layoutView;
    private AspectRatioProvider layoutInfo;
    private ArContentsImpl arSession;
    /**
     * Passed to the consumer with each frame; true until the first frame after start has been
     * delivered.
     */
    private boolean firstRender = true;
    /**
     * Set by startAnimation and cleared once a frame is delivered, so the intermediate render in
     * renderLoop can only be scheduled on the first pass.
     */
    private boolean animating = true;

    private EglBase eglBase;
    private final Context context;
    private final Handler handler;
    private ThreadUtils.ThreadChecker threadChecker;
    /**
     * Retry delay while the previous frame is still held; divided by 3 on each retry and reset to
     * frameDuration after a render. It is 0 until the first render sets it.
     */
    private int reducedDuration;
    private int frameDuration;

    /**
     * Layouts handed to start; sent with the first rendered frame and then set to null.
     */
    private ArrayList<CameraConfig> pendingLayouts;
    /**
     * 1000 / fps from the constructor, or null when fps is 0 or less, which disables the
     * intermediate render in renderLoop.
     */
    private final Integer frameIntervalMs;

    /**
     * Self-rescheduling render tick, posted by startAnimation and removed only by stop's clearing
     * of the handler queue.
     */
    private Runnable renderLoop = new Runnable() {
        @Override
        public void run() {
            // A nonzero textureId means the consumer still holds the last frame, so the tick
            // retries sooner instead of drawing: from a delay of 100 the retries come after 33,
            // 11, 3, 1 and then 0 ms. A null decorationFrame takes the same retry path.
            if (decorationFrame == null || decorationFrame.frame.textureId != 0) {
                // 이전 프레임이 아직 해제되지 않아 더 짧은 간격으로 재시도
                reducedDuration /= 3;
                handler.removeCallbacks(renderLoop);
                handler.postDelayed(renderLoop, reducedDuration);
                if (EngineFactory.debugMode)
                    TrtcLog.verbose(TAG, "i420Frame is not released yet. (reducedDuration= "
                            + reducedDuration + ")");
                return;
            }
            handler.removeCallbacks(renderLoop); // 이전 예약 제거
            handler.postDelayed(renderLoop, frameDuration);
            // When the content is slower than frameIntervalMs, one extra render is posted
            // frameIntervalMs later. Example: fps 30 gives 33 ms and 10 fps content gives
            // frameDuration 100, so a frame is drawn now and again at 33 ms.
            if (animating && frameIntervalMs != null && frameDuration > frameIntervalMs) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        renderFrame();
                    }
                }, frameIntervalMs);
            }
            renderFrame();
            // A successful pass resets the retry delay to the full frame duration.
            reducedDuration = frameDuration;
        }
    };

    /**
     * Offscreen render target plus one reused I420Frame that carries its texture to the consumer;
     * width and height are the size given to the drawing call.
     */
    private class DecorationFrame {
        private int width, height;
        private final PixelBufferReader textureHelper;
        private final VideoRenderer.I420Frame frame;

        DecorationFrame(int m, int n) {
            TrtcLog.info(TAG, "decoration frame size= " + m + " x " + n);
            width = m;
            height = n;

            textureHelper = new PixelBufferReader();
            textureHelper.createTargets(false);
            textureHelper.setSize(m, n, 0);

            // The frame starts with texture id 0, so the first renderLoop pass treats it as free.
            frame = new VideoRenderer.I420Frame(m, n, 0, 0, RendererCommon.identityMatrix(), 0);
        }

        void release() {
            textureHelper.release();
        }
    }

    /**
     * The render thread starts here; its looper runs all posted work. fps 15 gives a
     * frameIntervalMs of 66 by integer division.
     */
    public DecorationFrameRenderer(Context ctx, int fps) {
        this.context = ctx;

        HandlerThread rendererThread = new HandlerThread("trtc.DecorFrameRenderThread");
        rendererThread.start();
        handler = new Handler(rendererThread.getLooper());

        if (fps > 0) {
            frameIntervalMs = 1000 / fps;
        } else {
            frameIntervalMs = null;
        }
    }

    /**
     * Turns the content rate from arSession.getDuration(startPos) into a per-frame delay by
     * integer division: 24 fps gives 41 ms. A value of 0 or less yields 1000 ms, one redraw per
     * second.
     */
    private int computeFrameDuration(int startPos) {
        int duration;
        int fps = arSession.getDuration(startPos);
        if (fps <= 0) {
            TrtcLog.info(TAG, "No animation contents (" + fps + " fps)");
            duration = 1000;
        } else {
            duration = 1000 / fps;
            TrtcLog.info(TAG, "Animation contents duration= " + duration + " (" + fps + " fps)");
        }
        return duration;
    }

    /**
     * For a peer session, the local layer takes hasCornerRadius(true) and nextSecondItem and the
     * remote layer takes false and nextFirstItem; otherwise the roles swap. With MY_ITEMS order
     * the nextSecondItem layer is added first. A DECORATION layer with rotation 0 always ends the
     * list.
     */
    private List<CameraConfig> collectLayouts(ArContentsImpl arSession) {
        List<CameraConfig> evcrLayouts = new ArrayList<>();
        if (arSession.isPeer()) {
            if (arSession.getRenderingOrder() == SceneParser.RenderingOrder.MY_ITEMS) {
                addLayout(VideoLayer.LOCAL, arSession.hasCornerRadius(true), arSession.nextSecondItem(), evcrLayouts);
                addLayout(VideoLayer.REMOTE, arSession.hasCornerRadius(false), arSession.nextFirstItem(), evcrLayouts);
            } else {
                addLayout(VideoLayer.REMOTE, arSession.hasCornerRadius(false), arSession.nextFirstItem(), evcrLayouts);
                addLayout(VideoLayer.LOCAL, arSession.hasCornerRadius(true), arSession.nextSecondItem(), evcrLayouts);
            }

        } else {
            if (arSession.getRenderingOrder() == SceneParser.RenderingOrder.MY_ITEMS) {
                addLayout(VideoLayer.REMOTE, arSession.hasCornerRadius(true), arSession.nextSecondItem(), evcrLayouts);
                addLayout(VideoLayer.LOCAL, arSession.hasCornerRadius(false), arSession.nextFirstItem(), evcrLayouts);
            } else {
                addLayout(VideoLayer.LOCAL, arSession.hasCornerRadius(false), arSession.nextFirstItem(), evcrLayouts);
                addLayout(VideoLayer.REMOTE, arSession.hasCornerRadius(true), arSession.nextSecondItem(), evcrLayouts);
            }
        }
        CameraConfig.CameraConfigBuilder decorationBuilder = new CameraConfig.CameraConfigBuilder();
        decorationBuilder.setLayer(VideoLayer.DECORATION);
        decorationBuilder.setRotation(0);
        evcrLayouts.add(decorationBuilder.build());
        return evcrLayouts;
    }

    /**
     * The offscreen framebuffer stays bound while drawing and collecting layouts; the default
     * pbuffer surface is then cleared and swapped before the frame is handed over.
     */
    private void renderFrame() {
        decorationFrame.textureHelper.bindFramebuffer();

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        gfxHelper.drawFrame(null, decorationFrame.width, decorationFrame.height, 0);

        List<CameraConfig> evcrLayouts = null;
        // Layouts passed to start are sent once with the first frame. After that, layouts are
        // sent only when markStarted returns true; otherwise null goes to the consumer.
        if (pendingLayouts != null) {
            evcrLayouts = pendingLayouts;
            pendingLayouts = null;
        } else if (arSession.markStarted()) {
            evcrLayouts = collectLayouts(arSession);
        }

        decorationFrame.textureHelper.unbind();

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        eglBase.swapBuffers();

        if (layoutView != null) {
            // Stores -(id + 2), negative for any id of 0 or more, so renderLoop and stop see the
            // frame as held: id 5 becomes -7.
            decorationFrame.frame.textureId = -(decorationFrame.textureHelper.getTextureId() + 2);
            layoutView.onFrameReady(decorationFrame.frame, evcrLayouts, true, firstRender);

            // These flags change only once a consumer has received a frame; with no layoutView,
            // firstRender stays true.
            firstRender = false;
            animating = false;
        }
    }


    /**
     * Records the delay and posts the first tick.
     */
    private void startAnimation(int duration) {
        TrtcLog.info(TAG, "startAnimation: duration= " + duration);
        frameDuration = duration;
        animating = true;
        handler.post(renderLoop);
    }

    /**
     * Appends one video layer config. The boolean argument selects rotation 90 when true and 0
     * otherwise. A null position yields a placeholder with alpha 0. REMOTE layers get mirrored
     * true; other layers pass null to setMirrored.
     */
    private void addLayout(VideoLayer layer, boolean mirrored, SceneParser.Layer.Position pos, List<CameraConfig> evcrLayouts) {
        final int rotation = mirrored ? 90 : 0;

        if (pos == null) {
            CameraConfig.CameraConfigBuilder builder = new CameraConfig.CameraConfigBuilder();
            builder.setLayer(layer);
            builder.setRotation(rotation);
            builder.setAlpha(0); // layer is not visible
            builder.setMirrored(layer == VideoLayer.REMOTE ? true : null);
            evcrLayouts.add(builder.build());
            return;
        }

        final SceneParser.Layer.Position position = pos;
        // Converts a position given in a 720x1280 reference into percentages, using the aspect
        // ratio layoutInfo reports on each call. The provider is stored in the config as well as
        // used once below.
        TransformProvider provider = new TransformProvider() {
            @Override
            public float[] getTransformMatrix() {
                float[] matrix = new float[4];
                float widthHeightRatio = layoutInfo != null ? layoutInfo.getAspectRatio() : 0;
                // Below 1.7777778 the vertical values are scaled by ratio * 720 and offset by half
                // the remainder of 1280. Example: ratio 1.0 gives 720 and offset 280, so y = 640
                // maps to (640 - 280) / 720 * 100 = 50.
                if (widthHeightRatio > 0 && widthHeightRatio < 1.7777778f) {
                    // Transform value is calculated in case 720x1280
                    float recalculatedWidth = widthHeightRatio * 720f;
                    matrix[0] = (position.x)
                            / 720f * 100;
                    matrix[1] = (position.y - (1280f - recalculatedWidth) * 0.5f)
                            / recalculatedWidth * 100;
                    matrix[2] = position.width
                            / 720f * 100;
                    matrix[3] = position.height
                            / recalculatedWidth * 100;
                } else if (widthHeightRatio > 1.7777778f) {
                    // Transform value is calculated in case 720x1280
                    float recalculatedHeight = 1280f / widthHeightRatio;
                    matrix[0] = (position.x - (720f - recalculatedHeight) * 0.5f)
                            / recalculatedHeight * 100;
                    matrix[1] = position.y
                            / 1280f * 100;
                    matrix[2] = position.width
                            / recalculatedHeight * 100;
                    matrix[3] = position.height
                            / 1280f * 100;
                } else {
                    // A ratio of 0 (no layoutInfo) or exactly 1.7777778 gives plain percentages: x
                    // = 360 and y = 640 both give 50.
                    matrix[0] = (position.x)
                            / 720f * 100;
                    matrix[1] = (position.y)
                            / 1280f * 100;
                    matrix[2] = position.width
                            / 720f * 100;
                    matrix[3] = position.height
                            / 1280f * 100;

                }
                return matrix;
            }
        };
        // Elements 0 to 3 become left, top, width and height.
        float[] matrix = provider.getTransformMatrix();

        CameraConfig.CameraConfigBuilder builder = new CameraConfig.CameraConfigBuilder();
        builder.setLayer(layer);
        builder.setRotation(rotation);
        builder.setLeft(matrix[0]);
        builder.setTop(matrix[1]);
        builder.setWidth(matrix[2]);
        builder.setHeight(matrix[3]);
        builder.setAlpha((float) pos.alpha);
        builder.setMirrored(layer == VideoLayer.REMOTE ? true : null);
        builder.setTransformProvider(provider);

        evcrLayouts.add(builder.build());
    }

    /**
     * 최초 1회만 호출되어야 함
     * @return 성공시 true, 실패시 false
     */
    public boolean initialize() {
        TrtcLog.info(TAG, "Initialize");

        // The checker binds to the calling thread. release, start and stop must then be called
        // from that same thread.
        if (threadChecker != null) {
            TrtcLog.info(TAG, "Already initialized.");
            return false;
        }
        threadChecker = new ThreadUtils.ThreadChecker();

        // EGL is created on the render thread so the context is current there; work later posted
        // by start queues behind this on the same looper. The method returns true before this has
        // run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                eglBase = EglBase.create(EngineFactory.getInstance().getRootEglContext(), EglBase.CONFIG_PIXEL_BUFFER);
                eglBase.createDummyPbufferSurface();
                eglBase.makeCurrent();

                GLES20.glEnable(GLES20.GL_BLEND);
                // Premultiplied alpha blending.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
        });
        return true;
    }

    public void release() {
        TrtcLog.info(TAG, "Release");

        // threadChecker is never reset, so initialize returns false after a release.
        if (threadChecker == null) {
            TrtcLog.info(TAG, "Not initialized.");
            return;
        }
        threadChecker.checkIsOnValidThread();
        // stop runs first so the frame and helper are torn down before EGL is released below.
        stop();

        // Blocks the caller until the render thread has freed everything; once the looper quits,
        // the handler takes no further work.
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.info(TAG, "Releasing...");

                TrtcLog.info(TAG, "Release decoration frame");
                if (decorationFrame != null) {
                    decorationFrame.release();
                    decorationFrame = null;
                }

                TrtcLog.info(TAG, "Release gfx engine helper");
                if (gfxHelper != null) {
                    gfxHelper.release();
                    gfxHelper = null;
                }

                TrtcLog.info(TAG, "Release egl base");
                if (eglBase != null) {
                    eglBase.release();
                    eglBase = null;
                }

                handler.getLooper().quit();
                TrtcLog.info(TAG, "Quitting render thread.");
            }
        });

        TrtcLog.info(TAG, "Releasing done.");
    }

    /**
     * Returns true once setup is posted. A second start while running is ignored on the render
     * thread but still returns true.
     */
    public boolean start(final ArContentsImpl contents, final FrameConsumer view, final AspectRatioProvider lvo, final ArrayList<CameraConfig> evcrLayouts) {
        TrtcLog.info(TAG, "Start. evcrLayouts: " + evcrLayouts);

        if (threadChecker == null) {
            TrtcLog.info(TAG, "Not initialized.");
            return false;
        }
        threadChecker.checkIsOnValidThread();
        handler.post(new Runnable() {
            @Override
            public void run() {
                TrtcLog.info(TAG, "Starting...");
                if (gfxHelper != null) {
                    TrtcLog.info(TAG, "Already started.");
                    return;
                }
                arSession = contents;
                layoutView = view;
                layoutInfo = lvo;
                // Sent with the first rendered frame.
                pendingLayouts = evcrLayouts;

                gfxHelper = new GfxEngineHelper(context);
                gfxHelper.setArDecoration(contents,0);
                int res = contents.getContentsType();
                if (res == 0) {
                    // Compatibility (width=360, height=640, height/width=1.7777)
                    decorationFrame = new DecorationFrame(360, 640);
                } else {
                    // Any other value n gives n by n * 16 / 9 with integer division: 720 gives
                    // 720x1280 and 480 gives 480x853.
                    decorationFrame = new DecorationFrame(res, res * 16 / 9);
                }

                // Animation starts at position 0, and the first frame is flagged to the consumer
                // again.
                firstRender = true;
                int startMs = 0;
                startAnimation(computeFrameDuration(startMs));
                TrtcLog.info(TAG, "Starting done.");
            }
        });

        return true;
    }

    /**
     * Blocks until the render thread has finished teardown; returns false only when not
     * initialized.
     */
    public boolean stop() {
        TrtcLog.info(TAG, "Stop");

        if (threadChecker == null) {
            TrtcLog.info(TAG, "Not initialized.");
            return false;
        }
        threadChecker.checkIsOnValidThread();
        if (gfxHelper != null) {
            gfxHelper.cancelLoading();
        }
        // Pending ticks are dropped here and again at the front of the render thread's queue,
        // which also drops anything posted in between, including the intermediate render.
        handler.removeCallbacksAndMessages(null);

        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                TrtcLog.info(TAG, "Stopping...");

                handler.removeCallbacksAndMessages(null);

                if (gfxHelper == null) {
                    TrtcLog.info(TAG, "Already stopped.");
                    return;
                }

                if (decorationFrame != null) {
                    // Polls every 10 ms, up to 2000 times (20000 ms), for the consumer to set
                    // textureId back to 0; on timeout it carries on. Interrupts are ignored.
                    int maxWaitMs = 20000;
                    for (int i = 0; i < maxWaitMs / 10; i++) {
                        if (decorationFrame.frame.textureId == 0) {
                            TrtcLog.info(TAG, "Decoration texture released.");
                            break;
                        }
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                        TrtcLog.info(TAG, "Waiting for releasing decoration texture= " + decorationFrame.frame.textureId);
                    }

                    // A null frame flagged as first is sent to the consumer after the wait.
                    layoutView.onFrameReady(null, null, false, true);

                    // On one device model the target is released on a separate thread, with a
                    // limit of 3000 ms; on timeout the field is cleared without waiting further.
                    if (Build.MODEL.contains("LG-F500")) {
                        final CountDownLatch decorFrameReleaseLatch = new CountDownLatch(1);
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                TrtcLog.info(TAG, "decorationFrame.release() on release thread");
                                decorationFrame.release();
                                decorationFrame = null;
                                TrtcLog.info(TAG, "decorationFrame.release() on release thread DONE!!");
                                decorFrameReleaseLatch.countDown();
                            }
                        };
                        Thread thread = new Thread(r);
                        thread.start();
                        if (ThreadUtils.awaitUninterruptibly(decorFrameReleaseLatch, 3000) ==  false) {
                            TrtcLog.info(TAG, "decorationFrame.release() timeout.");
                            decorationFrame = null;
                        }
                    } else {
                        decorationFrame.release();
                        decorationFrame = null;
                        TrtcLog.info(TAG, "decorationFrame released.");
                    }
                }

                if (gfxHelper != null) {
                    gfxHelper.release();
                    gfxHelper = null;
                    TrtcLog.info(TAG, "gfxEngineHelper released.");
                }

                // layoutInfo is kept; the next start overwrites it.
                arSession = null;
                layoutView = null;

                TrtcLog.info(TAG, "Stopping done.");
            }
        });

        return true;
    }
}
