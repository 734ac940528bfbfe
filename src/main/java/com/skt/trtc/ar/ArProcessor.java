/*
 * Runs each camera frame through an optional augmented-reality pipeline and returns the texture to
 * send on, by writing it into the caller's VideoFrameResults. Each frame callback first resizes
 * its helpers when the frame size or rotation changes, then runs pending commands, then decides
 * which stages are needed. When any stage is needed, processAll runs video filtering, face
 * detection with landmarks, background segmentation and blending, and content drawing into the
 * current output texture. Segmentation is asynchronous: processAll submits frame pixels to the
 * shared TnnEngine, and the mask comes back later through onInferenceData to be used on a
 * following frame. Public setters only queue Runnables, which run on the frame thread at the start
 * of the next frame, and onVideoFrameStopped tears everything down so that the next frame rebuilds
 * it.
 */
package com.skt.trtc.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.Build;

import com.skt.trtc.ArContentsImpl;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.ar.blend.BackgroundBlendFilter;
import com.skt.trtc.ar.blend.BackgroundMaskFilter;
import com.skt.trtc.ar.filter.ArFilter;
import com.skt.trtc.camera.CameraCapturer;
import com.skt.trtc.render.BitmapTextureUploader;
import com.skt.trtc.render.ImageConverter;
import com.skt.trtc.render.PixelBufferReader;
import com.skt.trtc.render.PixelBufferReader.PixelFormat;
import com.skt.trtc.render.PlaceholderRenderer;
import com.skt.trtc.tnn.TnnEngine;
import com.skt.trtc.utils.Analytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;

public class ArProcessor
        implements CameraCapturer.VideoFrameListener, TnnEngine.InferenceListener {
    private static final String LOG_TAG = "ar.ArProcessor";

    /**
     * Slot of a PixelBufferReader that holds pixels read back for landmark detection, segmentation
     * and snapshots; landmark detection reads slot 1 instead when the face detector accepted the
     * frame.
     */
    private static final int LD_INPUT_PIXEL_BUFFER_INDEX = 0;

    /**
     * When true, texture frames go through the full pipeline even with no stage active, so the
     * output carries a processed texture id instead of null.
     */
    private final boolean isOesTo2DTexConvertingUsedAlways;

    private final Context context;

    private DlibFaceDetectorLoader dlibWrapper;

    /**
     * Static, so every instance shares one engine; the constructor creates it at most once per
     * process, and it passes itself as the listener, so that first instance receives the inference
     * callbacks.
     */
    private static TnnEngine tnnEngine;

    /**
     * Used by isFaceDetectionHolding: after this many milliseconds without a detected face,
     * detection is throttled.
     */
    private final long WHEN_NO_FACE_TRY_UNTIL = 2000;
    /**
     * While throttled, detection is skipped for this many milliseconds between single attempts.
     */
    private final long WHEN_NO_FACE_TRY_EVERY = 1000;
    /**
     * Start of the current throttle window in milliseconds; 0 means no window is open.
     */
    private long nextFullDetectTime = 0;

    /**
     * A value of -1 never matches a real frame, so the first frame, or the first one after
     * release, always rebuilds in updateSize.
     */
    private int width = -1;
    private int height = -1;
    private int rotation = -1;
    /**
     * Set by setVisionComplexity so that the next updateSize rebuilds even when the frame size and
     * rotation are unchanged.
     */
    private boolean updateByForce = false;

    /**
     * Command queues, one per kind of request; callers on any thread add to them and
     * handleCommands drains them on the frame thread, which CopyOnWriteArrayList allows without
     * locking.
     */
    private CopyOnWriteArrayList<Runnable> cmdQueueArContents = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Runnable> cmdQueueFilter = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Runnable> cmdQueueSegmentFilter = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Runnable> cmdQueueCapture = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<Runnable> cmdQueueProf = new CopyOnWriteArrayList<>();

    private ImageConverter yuvUploader = null;

    private FrameRenderer videoFrameManager = null;
    private FaceLandmarkTracker landmarkDetector = null;
    private FaceDetector faceDetector = null;
    private VideoFilter videoFilter = null;
    private BackgroundBlendFilter backgroundBlendFilter = null;
    private BackgroundMaskFilter backgroundMaskFilter = null;
    private PlaceholderRenderer shapeDrawer;
    private GfxEngineHelper gfxEngineHelper = null;

    private final ArProcessorListener listener;
    /**
     * Frame counter passed to the face detector to pair a submitted frame with its result; it goes
     * up by one on each unchanged frame and restarts at 0 on every resize.
     */
    private long seqNum = 0;
    private boolean doFaceDetecting;
    private boolean doVideoFiltering;
    private boolean doSegmentationNeeded;
    private boolean doContourNeeded;

    /**
     * Toggled by startRGBACapturing and stopRGBACapturing; read only by the texture-frame
     * callback.
     */
    private boolean doRGBACapturing;

    /**
     * Set by a queued capture command and cleared only after a frontal face has passed every check
     * and a JPEG has been attempted, so the check repeats on each frame until then.
     */
    private boolean isCaptureFrontalFaceRequested = false;

    public enum Complexity {
        NORMAL,
        LOW,
        HIGH
    }

    public interface ArProcessorListener {
        void onFrontalFaceCaptured(byte[] jpegData);

        void onRgbaDataCaptured(Bitmap bitmap);
    }

    /**
     * Defaults match NORMAL; the constructor overwrites them through setVisionComplexity before
     * any frame arrives.
     */
    private int NORMALIZED_VIDEO_FRAME_1_MAX_WIDTH_IN_LANDSCAPE = 384;
    private int NORMALIZED_VIDEO_FRAME_2_MAX_WIDTH_IN_LANDSCAPE = NORMALIZED_VIDEO_FRAME_1_MAX_WIDTH_IN_LANDSCAPE;
    private PixelFormat NORM_INPUT_VIDEO_PIXEL_FORMAT = PixelFormat.RGBA;
    private boolean useFastMode = false;
    /**
     * When true, landmarks are detected in processAll for faces the detector returned without
     * them; every complexity level sets it to true.
     */
    private boolean doNotDetectProminentFacialLandmarksInFDThread = true;

    /**
     * Segmentation input and mask size; backgroundMask must hold at least width times height ints,
     * 256 x 256 = 65,536, for setPixels in processBackgroundMask.
     */
    private int backgroundSubtractionWidth = 256;
    private int backgroundSubtractionHeight = 256;
    /**
     * Number of consecutive unchanged landmark checks counted by frontalFaceLandmarkCheck.
     */
    private int frontalFaceLandmarkCheckCurrent ;
    private ArrayList<FaceTrack.Point2> prevLandmarkPoints;
    /**
     * Scale from frame size to mask size for contour detection, set in updateSize from the current
     * frame size.
     */
    private float backgroundSubtractionContourScaleFactorWidth = 0.0f;
    private float backgroundSubtractionContourScaleFactorHeight = 0.0f;
    private Bitmap backgroundMaskBitmap = null;
    private Bitmap filteredBackgroundMaskBitmap = null;

    private BitmapTextureUploader portSegBgTexture = null;

    /**
     * Latest mask from onInferenceData as ARGB ints; processBackgroundMask uses it on every frame
     * until a new mask replaces it or segmentation is turned off.
     */
    private int[] backgroundMask = null;

    /**
     * Timings reported by each inference callback, stored as received.
     */
    private long prepareTime = 0;
    private long commandTime = 0;
    private long inferenceTime = 0;
    private long completedTime = 0;
    private long completeTime = 0;
    private long backgroundMaskDrawFrameIndex = 0;
    private long drawFrameIndex  = 0;

    private Profiler prof;

    /**
     * Keeps the application context rather than the caller's, creates the shared TnnEngine once
     * when supported, and applies the complexity, which also builds the face detector loader and
     * forces a rebuild on the first frame. The profiler exists only in debug mode, which is why
     * every use of prof is guarded by EngineFactory.debugMode.
     */
    public ArProcessor(final Context context, final Complexity complexity, final boolean isOesTo2DTexConvertingUsedAlways, final ArProcessorListener listener) {
        super();

        this.context = context.getApplicationContext();

        this.isOesTo2DTexConvertingUsedAlways = isOesTo2DTexConvertingUsedAlways;
        this.listener = listener;
        if (tnnEngine == null && TnnEngine.isSupported()) {
            if (TnnEngine.selectBackendMode() ==  TnnEngine.BackendMode.TensorflowLite) {
                this.backgroundSubtractionWidth = 256;
                this.backgroundSubtractionHeight = 256;
            }
            // The engine is given the segmentation size, so the masks it returns match
            // backgroundSubtractionWidth by backgroundSubtractionHeight.
            tnnEngine = new TnnEngine(this, context, TnnEngine.BackendMode.Best, true, this.backgroundSubtractionWidth, this.backgroundSubtractionHeight);
        }

        setVisionComplexity(complexity);
        if (EngineFactory.debugMode)
            prof = new Profiler();
    }

    /*
     *  Reads the current video frame as an RGBA bitmap, at most once every three seconds.
     */
    private Bitmap captureData(int textureId, boolean isOESTexture, long timeStamp,
                              int width, int height, int rotation) {
        Bitmap bitmap = null;
        // mOldTime holds the earliest time the next capture may happen; while it lies ahead of
        // now, the method returns null.
        long curr = System.currentTimeMillis();
        if (mOldTime < curr) {
            TrtcLog.debug(LOG_TAG,"onVideoFrameCapturedAsTextureId  doRGBACapturing "+doRGBACapturing);
            videoFrameManager.setFrame(textureId, isOESTexture, timeStamp,
                    doVideoFiltering, doFaceDetecting, doSegmentationNeeded);
            if (videoFrameManager != null) {
                int bWidth;
                int bHeight;
                // A quarter-turn rotation swaps the sides: a 640 x 480 frame at 90 degrees gives a
                // 480 x 640 bitmap.
                if (rotation == 90 || rotation == 270) {
                    bWidth = height;
                    bHeight = width;
                } else {
                    bWidth = width;
                    bHeight = height;
                }
                final PixelBufferReader reader = videoFrameManager.createSnapshot(bWidth, bHeight);
                ByteBuffer buf = reader.getBuffer(LD_INPUT_PIXEL_BUFFER_INDEX);
                bitmap = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
                // The snapshot buffer must hold bWidth * bHeight * 4 bytes of RGBA data to fill
                // the ARGB_8888 bitmap.
                bitmap.copyPixelsFromBuffer(buf);
                // The reader is released once its pixels are copied, so the bitmap does not depend
                // on it afterwards.
                reader.release();
                // Pushes the next allowed capture three seconds past this one.
                mOldTime = curr + 3000;
            }
        }
        return bitmap;
    }

    /**
     * Forwards contour landmarks to the same drawing path as face landmarks.
     */
    private void drawContoursResults(final FaceTrack.Landmarks landmarks) {
        drawFaceLandmark(landmarks);
    }

    private void drawFaceBoundary(final FaceTrack.Rect2 rect) {
        shapeDrawer.start();
        throw new NullPointerException();
    }

    /**
     * Draws nothing; in debug mode it only counts the tracked faces and those that carry
     * landmarks, for the profiler's averages.
     */
    private void drawFaceDetectionResults(ArrayList<FaceTrack> trackedFaces) {
        for (final FaceTrack trackedFace : trackedFaces) {
            if(EngineFactory.debugMode)
                prof.cnt_face += 1;

            if (trackedFace.getLandmarks() != null && EngineFactory.debugMode)
                prof.cnt_landmark_draw += 1;
        }
    }

    /**
     * Face boundary drawing style: corner radius, line thickness and an RGBA colour.
     */
    private final float faceRadius = 4.0f;
    private final float faceThickness = 9.0f;
    private final float fLineColor[] = new float[]{0.0f, 0.f, 1.0f, 1.0f};

    /**
     * Landmark point style; the half thickness is derived once from the full thickness.
     */
    private final float landmarkThickness = 8.0f;
    private final float landmarkHalfThickness = landmarkThickness / 2.0f;
    private final float lPointColor[] = new float[]{0.4f, 1.0f, 0.4f, 1.0f};
    /**
     * Drawing switches that are off by default; landmark smoothing is passed to
     * FaceLandmarkTracker in updateSize.
     */
    private static final boolean DRAW_CONTOUR_LANDMARKS = false;
    private static final boolean DRAW_FACE_BOUNDARY = false;
    private static final boolean DRAW_FACE_LANDMARKS = false;
    private static final boolean USE_LANDMARK_SMOOTHING = true;

    private void drawFaceLandmark(final FaceTrack.Landmarks landmarks) {
        shapeDrawer.start();
        throw new NullPointerException();
    }

    /**
     * Reports a still face: true once the same landmark coordinates are seen on three checks in a
     * row after the call that stores them. Trace: the first call stores the points and returns
     * false, the next two equal calls count 1 and 2, and the fourth counts 3, returns true and
     * clears the stored points. Any point that differs restarts the count with the new points, and
     * floats are compared exactly. The stored list must have at least as many points as the new
     * one.
     */
    private boolean frontalFaceLandmarkCheck(ArrayList<FaceTrack.Point2> landmarkPoints) {
        boolean frontalFaceFounded = false;

        if (this.prevLandmarkPoints == null) {
            this.prevLandmarkPoints = landmarkPoints;
            this.frontalFaceLandmarkCheckCurrent = 0;

        } else {
            for (int i = 0; i < landmarkPoints.size(); i++) {
                if (landmarkPoints.get(i).x != this.prevLandmarkPoints.get(i).x
                        || landmarkPoints.get(i).y != this.prevLandmarkPoints.get(i).y) {
                    this.prevLandmarkPoints = landmarkPoints;
                    this.frontalFaceLandmarkCheckCurrent = 0;
                    return frontalFaceFounded;
                }
            }

            this.frontalFaceLandmarkCheckCurrent += 1;

            if (frontalFaceLandmarkCheckCurrent >= 3) {
                frontalFaceFounded = true;
                this.prevLandmarkPoints = null;
            }
        }

        return frontalFaceFounded;
    }

    /**
     * Runs once at the start of each frame, before the stage flags are computed, so a command
     * changes the same frame. For the first four queues only the newest pending command runs and
     * older ones are dropped; the profiler queue runs one command per frame, oldest first, so both
     * reset and report requests take effect.
     */
    private void handleCommands() {
        handleOnlyLatestCommands(cmdQueueArContents);
        handleOnlyLatestCommands(cmdQueueFilter);
        handleOnlyLatestCommands(cmdQueueSegmentFilter);
        handleOnlyLatestCommands(cmdQueueCapture);
        handleCommands(cmdQueueProf);
    }

    private void handleCommands(final CopyOnWriteArrayList<Runnable> cmdQueue) {
        if (!cmdQueue.isEmpty())
            cmdQueue.remove(0).run();
    }

    private void handleOnlyLatestCommands(final CopyOnWriteArrayList<Runnable> cmdQueue) {
        // Takes a snapshot and removes only its entries, so a command added while this runs stays
        // queued for the next frame.
        final Object[] pending = cmdQueue.toArray();
        if (pending.length > 0) {
            final Runnable r = (Runnable) pending[pending.length - 1];
            cmdQueue.removeAll(Arrays.asList(pending));
            r.run();
        }
    }

    /**
     * True when any stage is needed or the graphics helper is initialized; gfxEngineHelper must
     * already exist, which updateSize ensures.
     */
    private boolean isArProcessingNeeded() {
        return (doFaceDetecting || doVideoFiltering || doSegmentationNeeded || doContourNeeded
                || !gfxEngineHelper.isNotInitialized());
    }

    /**
     * Decides whether to skip face detection on this frame. Once more than 2000 ms have passed
     * since the last detection, the first call opens a window and holds; calls within 1000 ms of
     * the window start also hold. The first call after that clears the window and returns false,
     * so detection runs on that frame. Example: last detection at t=0; at t=2500 the window opens,
     * frames until t=3500 are held, t=3600 runs detection, and t=3633 opens a new window. Before
     * any detection, getLastDetectTime is 0 and nothing is held.
     */
    private boolean isFaceDetectionHolding() {
        if (faceDetector == null) {
            return false;
        }

        final long curTime = System.currentTimeMillis();
        final long lastDetect = faceDetector.getLastDetectTime();
        if (lastDetect > 0 && curTime - lastDetect > WHEN_NO_FACE_TRY_UNTIL) {
            if (nextFullDetectTime <= 0 || curTime - nextFullDetectTime <= WHEN_NO_FACE_TRY_EVERY) {
                if (nextFullDetectTime == 0) {
                    nextFullDetectTime = curTime;
                }
                return true;
            }
            nextFullDetectTime = 0;
        }
        return false;
    }

    private boolean isFaceDetectionNeeded() {
        // Detection runs only when not held and when either the drawn content or the video filter
        // needs faces.
        return (!isFaceDetectionHolding() && (gfxEngineHelper.isDetectionNeeded() || videoFilter.isActive()));
    }

    /**
     * Reads the last frame's pixels and submits them for segmentation; the result arrives later
     * through onInferenceData, so the mask blended on this frame comes from an earlier submission.
     */
    private void preprocessBackgroundMask() {
        if (doSegmentationNeeded) {
            final PixelBufferReader lastFrame = videoFrameManager.getLastFrame();
            lastFrame.readPixels(LD_INPUT_PIXEL_BUFFER_INDEX);
            final ByteBuffer byteBuffer = lastFrame.getBuffer(LD_INPUT_PIXEL_BUFFER_INDEX);
            if (tnnEngine != null) {
                tnnEngine.submitFrame(drawFrameIndex, byteBuffer);
            }
        }
    }

    /**
     * Runs the pipeline stages in a fixed order: segmentation submit, video filter, face detection
     * and landmarks, mask blending, content drawing into the current texture, contour drawing,
     * then the output texture id and timestamp. The current texture must be bound only for the
     * drawing steps, and glFinish must run before the id is handed out.
     */
    private void processAll(final long timeStamp, final CameraVideoCapturer.VideoFrameResults outputFrame) {
        preprocessBackgroundMask();

        if (doVideoFiltering) {
            if(EngineFactory.debugMode)
                prof.__CALC_ELAPSE_BEGIN__(1);

            // With segmentation running, the filter reads the last frame texture and copies that
            // frame's timestamp, instead of the frame just set.
            if (doSegmentationNeeded && tnnEngine != null) {
                videoFilter.process(videoFrameManager.getLastFrame().getTextureId(), videoFrameManager.getCurrentTexture());
                videoFrameManager.getCurrentTexture().setTimestamp(videoFrameManager.getLastFrame().getTimestamp());
            } else {
                videoFilter.process(videoFrameManager.getFrameTextureId(), videoFrameManager.getCurrentTexture());
                videoFrameManager.getCurrentTexture().setTimestamp(videoFrameManager.getTimestamp());
            }

            if(EngineFactory.debugMode)
                prof.sum_video_filtering += prof.__CALC_ELAPSE_END__(1, "Video filtering");
        }
        ArrayList<FaceTrack> trackedFaces = null;

        if (doFaceDetecting) {
            if(EngineFactory.debugMode)
                prof.__CALC_ELAPSE_BEGIN__(1);

           // Submits the input and work textures; the returned flag tells which pixel slot
           // landmark detection reads below.
           final boolean isFrameSubmitted = faceDetector.submitFrame(seqNum, timeStamp,
                    videoFrameManager.getInputTexture(), videoFrameManager.getWorkTexture(), false);

            if(EngineFactory.debugMode)
                prof.sum_inputting_video_frame_to_fd += prof.__CALC_ELAPSE_END__(1, "Inputting video frame to face detector");

            // A null result means no tracked faces, which takes the else branch and resets the
            // tracker and the filter stages.
            trackedFaces = faceDetector.waitResult(seqNum, 0);

            if (trackedFaces != null) {
                gfxEngineHelper.notifyDetected();

                if(EngineFactory.debugMode)
                    prof.cnt_faces += 1;

                // Landmarks and filter stages wait until the landmark model is ready; until then
                // detected faces are not passed to the filter.
                if (dlibWrapper.isLandmarksReady()) {
                    if (doNotDetectProminentFacialLandmarksInFDThread) {
                        final PixelBufferReader reader = videoFrameManager.getInputTexture();

                        if(EngineFactory.debugMode)
                            prof.cnt_landmark_detect += 1;

                        boolean frameLoaded = false;
                        long landmark_detection = 0;
                        for (final FaceTrack faceTrack : trackedFaces) {
                            if (faceTrack.getLandmarks() == null) {
                                // Pixels are read once, and only for a frame not submitted to the face detector
                                if (!isFrameSubmitted && !frameLoaded) {
                                    frameLoaded = true;

                                    if(EngineFactory.debugMode)
                                        prof.__CALC_ELAPSE_BEGIN__(1);

                                    reader.readPixels(LD_INPUT_PIXEL_BUFFER_INDEX);

                                    if(EngineFactory.debugMode)
                                        prof.sum_loading_pixels_from_norm_video_frame += prof.__CALC_ELAPSE_END__(1, "Loading pixels from normalized video frame 1");
                                }

                                if(EngineFactory.debugMode)
                                    prof.__CALC_ELAPSE_BEGIN__(1);

                                // Slot 1 when the detector took this frame, otherwise slot 0,
                                // which was read just above on the first face that needed it.
                                landmarkDetector.detect(reader.getBuffer(isFrameSubmitted ? 1 : 0), reader.getPixelFormat(), faceTrack);

                                if(EngineFactory.debugMode)
                                    landmark_detection += prof.__CALC_ELAPSE_END__(1, "Landmark detection");
                            }
                        }

                        if(EngineFactory.debugMode) {
                            prof.sum_landmark_detection += landmark_detection;
                        }
                    }

                    videoFilter.setStages(trackedFaces);
                    // Frontal capture is tried only with exactly one face, so the single face
                    // checked is the requested one.
                    if (isCaptureFrontalFaceRequested && trackedFaces.size() == 1) {
                        processFrontalFaceRequested(trackedFaces);
                    }
                }

            } else {
                // Clears tracker state so the next detection starts fresh, and removes face-driven
                // filter stages.
                landmarkDetector.reset();
                videoFilter.setStages(null);
            }
        }

        FaceTrack.Landmarks landmarkPoints = null;
        // Runs before the current texture is bound, because the mask and blend filters render into
        // their own targets.
        landmarkPoints = processBackgroundMask();

        final PixelBufferReader texture = videoFrameManager.getCurrentTexture();
        // Content and contours are drawn into the current output texture's framebuffer until
        // unbind.
        texture.bindFramebuffer();

        if(EngineFactory.debugMode)
            prof.__CALC_ELAPSE_BEGIN__(1);
        // The overlay texture is passed to the helper only when a mask has been drawn into it and
        // it has a valid id.
        if (backgroundMaskBitmap != null && backgroundMask != null && videoFrameManager.getOverlayTexture().getTextureId() > 0) {
            gfxEngineHelper.setFrame(videoFrameManager.getOverlayTexture().getTextureId());
        }
        gfxEngineHelper.drawFrame(trackedFaces, width, height, rotation);

        if(EngineFactory.debugMode)
            prof.sum_drawing_face_object += prof.__CALC_ELAPSE_END__(1, "Drawing face object");

        if (landmarkPoints != null && doContourNeeded) {
            gfxEngineHelper.drawFaceLandmarks(landmarkPoints, width, height, rotation);
        }

        texture.unbind();

        // Repeats the last-frame draw when segmentation has been in use this frame.
        if (doSegmentationNeeded && tnnEngine != null) {
            videoFrameManager.redrawLastFrame();
        }

        // Blocks until all GL work is complete, so the texture id written below holds the finished
        // image.
        GLES20.glFinish();

        outputFrame.textureId = videoFrameManager.getCurrentTexture().getTextureId();
        outputFrame.timestamp = videoFrameManager.getCurrentTexture().getTimestamp();
    }

    /**
     * With segmentation on, copies the latest mask into a bitmap, uploads it, draws it into the
     * overlay texture, and blends the last frame with the overlay into the current texture; it
     * also finds contour landmarks in the mask when requested. With segmentation off, it drops the
     * mask and frees the texture and bitmap, so turning it on again starts empty. Returns the
     * contour landmarks, or null when none were computed.
     */
    private FaceTrack.Landmarks processBackgroundMask() {
        FaceTrack.Landmarks landmarkPoints = null;
        if (doSegmentationNeeded) {
            if (portSegBgTexture == null) {
                portSegBgTexture = new BitmapTextureUploader();
            }

            if (backgroundMask != null && backgroundMask.length > 0) {
                if (backgroundMaskBitmap == null) {
                    backgroundMaskBitmap = Bitmap.createBitmap(backgroundSubtractionWidth, backgroundSubtractionHeight, Bitmap.Config.ARGB_8888);
                    // Cleared only when created; setPixels below overwrites the whole bitmap every
                    // frame.
                    backgroundMaskBitmap.eraseColor(Color.BLACK);
                }

                backgroundMaskBitmap.setPixels(backgroundMask, 0, backgroundSubtractionWidth, 0, 0, backgroundSubtractionWidth, backgroundSubtractionHeight);
                portSegBgTexture.upload(backgroundMaskBitmap);

                backgroundMaskFilter.draw(portSegBgTexture.getTextureId(), videoFrameManager.getOverlayTexture());

                if (doContourNeeded) {
                    // Contours are found in mask space and scaled by the factors set in
                    // updateSize.
                    landmarkPoints = landmarkDetector.detectFromBitmap(backgroundMaskBitmap, backgroundSubtractionContourScaleFactorWidth, backgroundSubtractionContourScaleFactorHeight);
                }

                // The last frame and the overlay mask are blended through a temporary texture into
                // the current output texture.
                backgroundBlendFilter.draw(videoFrameManager.getLastFrame().getTextureId(),
                        videoFrameManager.getOverlayTexture().getTextureId(),
                        videoFrameManager.getTempRgbaB(), videoFrameManager.getCurrentTexture());
            }
        } else {
            backgroundMask = null;

            if (portSegBgTexture != null) {
                portSegBgTexture.release();
                portSegBgTexture = null;
            }

            if (backgroundMaskBitmap != null) {
                if (!backgroundMaskBitmap.isRecycled()) {
                    backgroundMaskBitmap.recycle();
                }

                backgroundMaskBitmap = null;
            }
        }
        return landmarkPoints;
    }

    /**
     * Captures a JPEG of the frame when the single face looks straight at the camera. Roll must
     * lie strictly in (-7, 7), pitch in (-20, 10) and yaw in (-5, 5); the face size must lie
     * between 25% and 60% of height. Landmark point 3, used as the centre, must have x between 30%
     * and 70% of height and y between 30% and 70% of width. Example: at height 720 the size must
     * lie in (180, 432) and the centre x in (216, 504). The face must have landmarks.
     */
    private void processFrontalFaceRequested(ArrayList<FaceTrack> trackedFaces) {
        FaceTrack faceTrack = trackedFaces.get(0);
        final float angleX = faceTrack.getRollAngle();
        final float angleY = faceTrack.getPitchAngle();
        final float angleZ = faceTrack.getYawAngle();
        final float faceWidth = faceTrack.getFaceSize();
        FaceTrack.Point2 faceCenter = faceTrack.getLandmarks().getPoints().get(3);

        if (angleX > -7.0f && angleX < 7.0f &&
                angleY > -20.0f && angleY < 10.0f &&
                angleZ > -5.0f && angleZ < 5.0f &&
                faceWidth > height * 0.25f && faceWidth < height * 0.6f &&
                height * 0.3f < faceCenter.x && faceCenter.x < height * 0.7f &&
                width * 0.3f < faceCenter.y && faceCenter.y < width * 0.7f)
        {
            // Even a well-placed face is captured only after frontalFaceLandmarkCheck sees it
            // unchanged across several frames.
            if (!frontalFaceLandmarkCheck(faceTrack.getLandmarks().getPoints())) {
                return;
            }

            TrtcLog.info(LOG_TAG, "Frontal face found angleX: " + angleX
                    + ", angleY: " + angleY
                    + ", angleZ: " + angleZ
                    + ", faceWidth: " + faceWidth);

            byte[] jpegData = null;
            // The snapshot is copied into a bitmap and released before compression.
            final PixelBufferReader reader = videoFrameManager.getSnapshot();
            final Bitmap bitmap = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(reader.getBuffer(LD_INPUT_PIXEL_BUFFER_INDEX));
            reader.release();

            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // JPEG at maximum quality; any failure leaves jpegData null and the listener is
                // not called.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                jpegData = out.toByteArray();
                out.close();
            }
            catch (Exception e) {
                TrtcLog.error(LOG_TAG, "Failed to capture image of the frontal face: " + e.getLocalizedMessage());
                jpegData = null;
            }

            if (jpegData != null && listener != null) {
                listener.onFrontalFaceCaptured(jpegData);
            }

            // The request ends after this attempt even if compression failed.
            isCaptureFrontalFaceRequested = false;
        }
    }

    /**
     * Frees every GL helper and bitmap and resets the size to -1, so the next frame rebuilds
     * everything through updateSize. The shared TnnEngine and the face detector loader are kept.
     * In debug mode the profiler logs its averages, sends them only after at least 1000 processed
     * frames, and then resets.
     */
    private void release() {
        TrtcLog.info(LOG_TAG, "release()");

        if (yuvUploader != null) {
            yuvUploader.release();
            yuvUploader = null;
        }

        if (videoFrameManager != null) {
            videoFrameManager.release();
            videoFrameManager = null;
        }

        if (faceDetector != null) {
            faceDetector.release();
            faceDetector = null;
        }

        if (landmarkDetector != null) {
            // The landmark tracker is reset and dropped, not released.
            landmarkDetector.reset();
            landmarkDetector = null;
        }

        if (videoFilter != null) {
            videoFilter.release();
            videoFilter = null;
        }

        if (backgroundBlendFilter != null) {
            backgroundBlendFilter.release();
            backgroundBlendFilter = null;
        }

        if (backgroundMaskFilter != null) {
            backgroundMaskFilter.release();
            backgroundMaskFilter = null;
        }

        if (shapeDrawer != null) {
            shapeDrawer.stop();
            throw new NullPointerException();
        }

        if (gfxEngineHelper != null) {
            gfxEngineHelper.release();
            gfxEngineHelper = null;
        }

        backgroundMask = null;

        if (portSegBgTexture != null) {
            portSegBgTexture.release();
            portSegBgTexture = null;
        }

        if (backgroundMaskBitmap != null) {
            if (!backgroundMaskBitmap.isRecycled()) {
                backgroundMaskBitmap.recycle();
            }

            backgroundMaskBitmap = null;
        }

        width = -1;
        height = -1;
        rotation = -1;

        if(EngineFactory.debugMode) {
            prof.calcAverages();
            prof.logResults();

            if (prof.cnt_proc >= 1000) {
                Analytics.getInstance().sendProfile(context, "ArProcessor.java", prof.getJSONObject());
            }
            prof.reset();
        }
    }

    /**
     * Writes the bitmap as PNG at a path that must not exist yet; an existing file gives false
     * without writing. It returns true once compress has been called, and false on any exception;
     * the stream is closed in every case.
     */
    public static boolean saveBitmap(Bitmap bitmap,String path){
        File file = new File(path);
        if(file.exists()){
            return false;
        }
        FileOutputStream fos = null;
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Reports the engine's load state from static state, so it works before any frame.
     */
    public TnnEngine.LoadState getTNNLoadRuntimeResult() {
        return TnnEngine.getLoadState();
    }

    public boolean isLoadingModelsFailed() {
        // Asks the loader created by setVisionComplexity whether model loading failed.
        return dlibWrapper.hasLoadFailed();
    }

    public boolean isAvailableTNN() {
        return TnnEngine.isSupported();
    }

    /**
     * Recomputed each frame after commands run, so a command takes effect on the same frame. The
     * helpers read here are created by updateSize, which must run first.
     */
    private void setArProcessingFlags() {
        doFaceDetecting = dlibWrapper.isFaceDetectorReady() && isFaceDetectionNeeded();
        doVideoFiltering = videoFilter.hasEnabledFilter();
        doSegmentationNeeded = gfxEngineHelper.isTextureReady() || backgroundBlendFilter.hasArFilters();
        doContourNeeded = gfxEngineHelper.isStopped();
    }

    /**
     * Picks the normalized frame width, 320 for LOW, 512 for HIGH and 384 otherwise, with fast
     * mode only for LOW, then builds a new face detector loader. Both widths stay equal, and the
     * pixel format is RGBA at every level. updateByForce makes the next frame rebuild even if its
     * size matches.
     */
    private void setVisionComplexity(final Complexity complexity) {
        switch (complexity) {
            case LOW:
            {
                NORMALIZED_VIDEO_FRAME_1_MAX_WIDTH_IN_LANDSCAPE = 320;
                NORMALIZED_VIDEO_FRAME_2_MAX_WIDTH_IN_LANDSCAPE = NORMALIZED_VIDEO_FRAME_1_MAX_WIDTH_IN_LANDSCAPE;
                NORM_INPUT_VIDEO_PIXEL_FORMAT = PixelFormat.RGBA;
                useFastMode = true;
                doNotDetectProminentFacialLandmarksInFDThread = true;
            }
                break;

            case HIGH:
            {
                NORMALIZED_VIDEO_FRAME_1_MAX_WIDTH_IN_LANDSCAPE = 512;
                NORMALIZED_VIDEO_FRAME_2_MAX_WIDTH_IN_LANDSCAPE = NORMALIZED_VIDEO_FRAME_1_MAX_WIDTH_IN_LANDSCAPE;
                NORM_INPUT_VIDEO_PIXEL_FORMAT = PixelFormat.RGBA;
                useFastMode = false;
                doNotDetectProminentFacialLandmarksInFDThread = true;
            }
                break;

            case NORMAL:
            default:
            {
                NORMALIZED_VIDEO_FRAME_1_MAX_WIDTH_IN_LANDSCAPE = 384;
                NORMALIZED_VIDEO_FRAME_2_MAX_WIDTH_IN_LANDSCAPE = NORMALIZED_VIDEO_FRAME_1_MAX_WIDTH_IN_LANDSCAPE;
                NORM_INPUT_VIDEO_PIXEL_FORMAT = PixelFormat.RGBA;
                useFastMode = false;
                doNotDetectProminentFacialLandmarksInFDThread = true;
            }
                break;
        }

        dlibWrapper = new DlibFaceDetectorLoader(context, useFastMode);
        updateByForce = true;
    }

    /**
     * Returns false and advances seqNum when the size and rotation match and no rebuild is forced.
     * Otherwise it sets premultiplied-alpha blending, recreates the YUV converter for byte input,
     * waits for the face detector, creates missing helpers, and resizes them all. It then stores
     * the new size and returns true. Both frame callbacks pass false for textureInput.
     */
    private boolean updateSize(final int width, final int height, final int rotation, final boolean textureInput) {
        if (this.width == width && this.height == height && this.rotation == rotation && !updateByForce) {
            ++seqNum;
            return false;
        }

        TrtcLog.info(LOG_TAG, "updateSize - " + width + "x" + height + " / " + rotation);

        // GL state set here on the frame thread stays in effect for later frames on the same
        // context.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if (!textureInput) {
            if (yuvUploader != null)
                yuvUploader.release();
            yuvUploader = new ImageConverter(width, height);
        }

        // Wait up to about two seconds for the face detector to become idle
        if (faceDetector != null) {
            // Polls up to 200 times at 10 ms, so the wait stops after about two seconds even if
            // the detector stays busy; interrupts are ignored.
            for (int i = 0; i < 200 && faceDetector.isBusy(); i++) {
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                }
            }
        }

        final int maxSize1 = NORMALIZED_VIDEO_FRAME_1_MAX_WIDTH_IN_LANDSCAPE;
        final int maxSize2 = NORMALIZED_VIDEO_FRAME_2_MAX_WIDTH_IN_LANDSCAPE;

        if (videoFrameManager == null) {
            // Created once with the normalized widths in force at that time; later resizes only
            // call setSize.
            videoFrameManager = new FrameRenderer(maxSize1, maxSize2, NORM_INPUT_VIDEO_PIXEL_FORMAT,
                    this.backgroundSubtractionWidth, this.backgroundSubtractionHeight, PixelFormat.RGBA);
        }

        videoFrameManager.setSize(width, height, rotation);

        if (landmarkDetector == null)
            landmarkDetector = new FaceLandmarkTracker(dlibWrapper, USE_LANDMARK_SMOOTHING);

        final PixelBufferReader reader1 = videoFrameManager.getInputTexture();
        // The landmark tracker works on the input texture size, and the face detector on the work
        // texture size.
        landmarkDetector.setFrameSize(reader1.getWidth(), reader1.getHeight(), videoFrameManager.getScaleX());

        if (faceDetector == null)
            faceDetector = new FaceDetector(dlibWrapper, landmarkDetector, doNotDetectProminentFacialLandmarksInFDThread);

        final PixelBufferReader reader2 = videoFrameManager.getWorkTexture();
        faceDetector.setFrameSize(reader2.getWidth(), reader2.getHeight(), 0, videoFrameManager.getScaleY());

        if (videoFilter == null)
            videoFilter = new VideoFilter();

        videoFilter.setSize(width, height, rotation);

        if (backgroundBlendFilter == null) {
            backgroundBlendFilter = new BackgroundBlendFilter();
        }

        backgroundBlendFilter.setDimensions(width, height, rotation);

        if (backgroundMaskFilter == null) {
            backgroundMaskFilter = new BackgroundMaskFilter();
        }

        backgroundMaskFilter.setDimensions(width, height, rotation);

        // Example: for a 640 x 480 frame, the width factor is 256 / 480 ≈ 0.533 and the height
        // factor is 256 / 640 = 0.4, with the frame sides swapped.
        backgroundSubtractionContourScaleFactorWidth = (float) this.backgroundSubtractionWidth / height;
        backgroundSubtractionContourScaleFactorHeight = (float) this.backgroundSubtractionHeight / width;

        if (gfxEngineHelper == null) {
            gfxEngineHelper = new GfxEngineHelper(context);
        }

        // Restarting at 0 keeps the sequence numbers sent to the detector consistent with the new
        // frame size.
        seqNum = 0;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        updateByForce = false;
        return true;
    }

    /*
     *  Starts delivering RGBA bitmaps of the video frames to the listener.
     */
    public void startRGBACapturing() {
        doRGBACapturing = true;
    }

    public void stopRGBACapturing() {
        doRGBACapturing = false;
    }

    @Override
    public void onInferenceData(long prepare_time, long command_time, long inference_time, long completed_time, long complete_time, long backgroundMaskDrawFrameIndex, int[] pixels) {
        prepareTime = prepare_time;
        commandTime = command_time;
        inferenceTime = inference_time;
        completedTime = completed_time;
        completeTime = complete_time;
        this.backgroundMaskDrawFrameIndex = backgroundMaskDrawFrameIndex;
        backgroundMask = pixels;
    }

    @Override
    public void onVideoFrameCapturedAsByteBuffer(final byte[] byteBuffer, final int width, final int height, final int rotation,
                                                 final boolean flipMirror, final long timeStamp, final CameraVideoCapturer.VideoFrameResults outputFrame) {
        if(EngineFactory.debugMode)
            prof.onFrame(width, height);

        // Below API 18 no processing happens: the output has a null texture id and the input
        // timestamp.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            /*
             * For unsupported devices...
             */
            outputFrame.textureId = null;
            outputFrame.timestamp = timeStamp;
            return;
        }

        updateSize(width, height, rotation, false);

        handleCommands();

        setArProcessingFlags();
        if (!isArProcessingNeeded()) {
            // Even with no stage active, the bytes are converted and uploaded, because the output
            // must still be a texture.
            final int[] rgbaBytes = yuvUploader.convert(byteBuffer);
            videoFrameManager.setFrameData(rgbaBytes, timeStamp, false, false, false);

            outputFrame.textureId = videoFrameManager.getFrameTextureId();
            outputFrame.timestamp = videoFrameManager.getTimestamp();
            return;
        }

        if(EngineFactory.debugMode) {
            prof.cnt_proc += 1;
            prof.__CALC_ELAPSE_BEGIN__(0);

            prof.__CALC_ELAPSE_BEGIN__(1);
        }
        final int[] rgbaBytes = yuvUploader.convert(byteBuffer);

        if(EngineFactory.debugMode) {
            prof.sum_uploading_yuv += prof.__CALC_ELAPSE_END__(1, "Uploading yuv");

            prof.__CALC_ELAPSE_BEGIN__(1);
        }
        videoFrameManager.setFrameData(rgbaBytes, timeStamp, doVideoFiltering, doFaceDetecting, doSegmentationNeeded);

        if(EngineFactory.debugMode)
            prof.sum_preparing_input_video_frame += prof.__CALC_ELAPSE_END__(1, "Preparing input video frame");

        processAll(timeStamp, outputFrame);

        if(EngineFactory.debugMode)
            prof.sum_processing_per_frame += prof.__CALC_ELAPSE_END__(0, "Processing per frame");

        videoFrameManager.nextTexture();
    }

    /**
     * Time in milliseconds before which captureData skips; 0 lets the first request capture at
     * once.
     */
    private long mOldTime = 0;

    @Override
    public void onVideoFrameCapturedAsTextureId(final int textureId, final boolean isOESTexture, final int width, final int height,
                                                final int rotation, final boolean flipMirror, final long timeStamp, final CameraVideoCapturer.VideoFrameResults outputFrame) {
        if(EngineFactory.debugMode)
            prof.onFrame(width, height);

        updateSize(width, height, rotation, false);
        handleCommands();

        setArProcessingFlags();

        if (doRGBACapturing && listener != null) {
            Bitmap bitmap = captureData(textureId, isOESTexture, timeStamp, width, height, rotation);
            if (null != bitmap) {
                TrtcLog.debug(LOG_TAG,"onVideoFrameCapturedAsTextureId  onRgbaDataCaptured bitmap "+bitmap.getWidth()+" "+bitmap.getHeight());
               listener.onRgbaDataCaptured(bitmap);
           }
       }

        if (!isOesTo2DTexConvertingUsedAlways && !isArProcessingNeeded()) {
            outputFrame.textureId = null;
            outputFrame.timestamp = timeStamp;
            return;
        }

        if(EngineFactory.debugMode) {
            prof.cnt_proc += 1;

            prof.__CALC_ELAPSE_BEGIN__(0);
            prof.__CALC_ELAPSE_BEGIN__(1);
        }
        videoFrameManager.setFrame(textureId, isOESTexture, timeStamp, doVideoFiltering, doFaceDetecting, doSegmentationNeeded);

        if(EngineFactory.debugMode)
            prof.sum_preparing_input_video_frame += prof.__CALC_ELAPSE_END__(1, "Preparing input video frame");

        processAll(timeStamp, outputFrame);

        if(EngineFactory.debugMode)
            prof.sum_processing_per_frame += prof.__CALC_ELAPSE_END__(0, "Processing per frame");

        videoFrameManager.nextTexture();
    }

    @Override
    public void onVideoFramePaused() {
        TrtcLog.info(LOG_TAG, "onVideoFramePaused");
    }

    @Override
    public void onVideoFrameResumed() {
        TrtcLog.info(LOG_TAG, "onVideoFrameResumed");
    }

    @Override
    public void onVideoFrameStarted() {
        TrtcLog.info(LOG_TAG, "onVideoFrameStarted");
        TrtcLog.verbose(LOG_TAG, String.format("%s:%s","NORM_INPUT_VIDEO_PIXEL_FORMAT",NORM_INPUT_VIDEO_PIXEL_FORMAT));
        TrtcLog.verbose(LOG_TAG, String.format("%s:%s","NORMALIZED_VIDEO_FRAME_1_MAX_WIDTH_IN_LANDSCAPE",NORMALIZED_VIDEO_FRAME_1_MAX_WIDTH_IN_LANDSCAPE));
        TrtcLog.verbose(LOG_TAG, String.format("%s:%s","NORMALIZED_VIDEO_FRAME_2_MAX_WIDTH_IN_LANDSCAPE",NORMALIZED_VIDEO_FRAME_2_MAX_WIDTH_IN_LANDSCAPE));

    }

    @Override
    public void onVideoFrameStopped() {
        TrtcLog.info(LOG_TAG, "onVideoFrameStopped");
        release();
    }

    /**
     * Queued, so the flag is set on the frame thread at the start of the next frame; repeated
     * requests before then collapse into one.
     */
    public void requestCaptureFrontalFace() {
        cmdQueueCapture.add(new Runnable() {
            @Override
            public void run() {
                TrtcLog.debug(LOG_TAG, "requestCaptureFrontalFace");
                isCaptureFrontalFaceRequested = true;
            }
        });
    }

    /**
     * Only in debug mode and with a callback; the request runs on the frame thread in order with
     * reset requests.
     */
    public void requestPerfProfilingResultsOfArProcessor(final ArController.JsonCallback listener) {
        if(EngineFactory.debugMode) {
            if (listener != null) {
                cmdQueueProf.add(new Runnable() {
                    @Override
                    public void run() {
                        TrtcLog.debug(LOG_TAG, "Notify Results of Profiler");
                        prof.notifyResults(listener);
                    }
                });
            }
        }
    }

    /**
     * Queued in the same FIFO queue as result requests, so a reset never overtakes an earlier
     * report.
     */
    public void requestResetPerfProfilingOfArProcessor() {
        if(EngineFactory.debugMode) {
            cmdQueueProf.add(new Runnable() {
                @Override
                public void run() {
                    TrtcLog.debug(LOG_TAG, "Reset Profiler");
                    prof.reset();
                }
            });
        }
    }

    /**
     * arContents must be an ArContentsImpl. It is applied on the frame thread after updateSize has
     * created the helpers, and only the newest pending call takes effect.
     */
    public void setArContents(final ArEngine arContents, final int subContentsIndex) {
        TrtcLog.verbose(LOG_TAG, "AR:setArContents " + arContents);
        cmdQueueArContents.add(new Runnable() {
            @Override
            public void run() {
                gfxEngineHelper.setArContents((ArContentsImpl)arContents, subContentsIndex);
                if (backgroundMaskFilter != null) {
                    backgroundMaskFilter.setSession((ArContentsImpl)arContents, subContentsIndex);
                }
            }
        });
    }

    /**
     * Only the newest filter list queued before a frame is applied.
     */
    public void setFilter(final List<ArFilter> arFilters) {
        cmdQueueFilter.add(new Runnable() {
            @Override
            public void run() {
                videoFilter.setFilters(arFilters);
            }
        });
    }

    /**
     * A single filter is wrapped in a one-item list, and null is passed on as a null list.
     */
    public void setSegmentFilter(final ArFilter arFilter) {
        if (arFilter == null) {
            setSegmentFilters(null);
        } else {
            final ArrayList<ArFilter> arFilters = new ArrayList<>();
            arFilters.add(arFilter);
            setSegmentFilters(arFilters);
        }
    }

    /**
     * Applied to the blend filter on the frame thread; it sets whether segmentation is needed
     * through hasArFilters.
     */
    public void setSegmentFilters(final List<ArFilter> arFilters) {
        cmdQueueSegmentFilter.add(new Runnable() {
            @Override
            public void run() {
                backgroundBlendFilter.setFilters(arFilters);
            }
        });
    }

    /**
     * Adds up milliseconds per stage and counts events, and turns them into averages on request.
     * Timer slot 0 times the whole frame and slot 1 times each stage; four slots exist.
     */
    public class Profiler {
        long cnt = 0;
        long cnt_proc = 0;
        long cnt_faces = 0;
        long cnt_face = 0;
        long cnt_landmark_detect = 0;
        long cnt_landmark_draw = 0;
        int width;
        int height;

        private double avg_actual_framerate;
        private double avg_processing_framerate;
        private double avg_uploading_yuv;
        private double avg_preparing_input_video_frame;
        private double avg_inputting_video_frame_to_fd;
        private double avg_video_filtering;
        private double avg_drawing_video_frame;
        private double avg_loading_pixels_from_norm_video_frame;
        private double avg_landmark_detection;
        private double avg_drawing_face;
        private double avg_drawing_face_boundary;
        private double avg_drawing_face_landmark;
        private double avg_drawing_face_object;
        private double avg_drawing_face_mask_texture;
        private double avg_total_sum;
        private double avg_processing_per_frame;
        private double avg_duration_per_frame;

        long sum_uploading_yuv = 0;
        long sum_preparing_input_video_frame = 0;
        long sum_inputting_video_frame_to_fd = 0;
        long sum_video_filtering = 0;
        long sum_loading_pixels_from_norm_video_frame = 0;
        long sum_landmark_detection = 0;
        long sum_drawing_video_frame = 0;
        long sum_drawing_face = 0;
        long sum_drawing_face_boundary = 0;
        long sum_drawing_face_landmark = 0;
        long sum_drawing_face_object = 0;
        long sum_drawing_face_mask_texture = 0;
        long sum_processing_per_frame = 0;
        long sum_duration_per_frame = 0;

        private long __prev_time__ = -1;
        private long[] __time__ = new long[4];
        private boolean[] __calcElapse__ = new boolean[] {true, true, true, true};
        private boolean[] __useLog__ = new boolean[] {false, false, false, false};

        /**
         * Returns 0 instead of dividing when the count is zero or negative.
         */
        private double avg(final long sum, final long cnt) {
            return cnt > 0 ? ((double)sum / (double)cnt) : 0.0;
        }

        void __CALC_ELAPSE_BEGIN__(final int i) {
            if (__calcElapse__[i])
                __time__[i] = System.currentTimeMillis();
        }

        /**
         * Returns the milliseconds since the matching begin call on the same slot; logging is off
         * for all slots by default.
         */
        long __CALC_ELAPSE_END__(final int i, final String str) {
            long elapse = 0;

            if (__calcElapse__[i]) {
                elapse = System.currentTimeMillis() - __time__[i];

                if (__useLog__[i])
                    TrtcLog.info(LOG_TAG, str + " - elapse: " + elapse);
            }

            return elapse;
        }

        /**
         * Divides each sum by the counter of its own event, for example landmark time by
         * cnt_landmark_detect. Rates are 1000 over the average milliseconds, so 25 ms gives 40
         * fps. Frame duration divides by cnt - 1 because N frames give N - 1 intervals; with 0 or
         * 1 frames, avg returns 0.
         */
        void calcAverages() {
            avg_uploading_yuv = avg(sum_uploading_yuv, cnt_proc);
            avg_preparing_input_video_frame = avg(sum_preparing_input_video_frame, cnt_proc);
            avg_inputting_video_frame_to_fd = avg(sum_inputting_video_frame_to_fd, cnt_proc);
            avg_video_filtering = avg(sum_video_filtering, cnt_proc);
            avg_loading_pixels_from_norm_video_frame = avg(sum_loading_pixels_from_norm_video_frame, cnt_landmark_detect);
            avg_landmark_detection = avg(sum_landmark_detection, cnt_landmark_detect);
            avg_drawing_video_frame = avg(sum_drawing_video_frame, cnt_proc);
            avg_drawing_face = avg(sum_drawing_face, cnt_faces);
            avg_drawing_face_boundary = avg(sum_drawing_face_boundary, cnt_face);
            avg_drawing_face_landmark = avg(sum_drawing_face_landmark, cnt_landmark_draw);
            avg_drawing_face_object = avg(sum_drawing_face_object, cnt_proc);
            avg_drawing_face_mask_texture = avg(sum_drawing_face_mask_texture, cnt_face);
            avg_total_sum = avg_uploading_yuv + avg_preparing_input_video_frame + avg_inputting_video_frame_to_fd + avg_video_filtering +
                                        avg_loading_pixels_from_norm_video_frame + avg_landmark_detection +  avg_drawing_face;
            avg_processing_per_frame = avg(sum_processing_per_frame, cnt_proc);
            avg_processing_framerate = avg_processing_per_frame > 0.0 ? 1000.0 / avg_processing_per_frame : 0.0;
            avg_duration_per_frame = avg(sum_duration_per_frame, cnt - 1);
            avg_actual_framerate = avg_duration_per_frame > 0.0 ? 1000.0 / avg_duration_per_frame : 0.0;
        }

        /**
         * Uses reflection to export each declared field whose name starts with avg, as a double,
         * or with cnt or sum, as a long. Width and height are added by name because their names
         * fit no prefix. Any exception ends the export and returns what was added so far.
         */
        JSONObject getJSONObject() {
            final JSONObject jsonObject = new JSONObject();
            final Field[] fields = this.getClass().getDeclaredFields();

            try {
                for (final Field f : fields) {
                    f.setAccessible(true);

                    if (f.getName().startsWith("avg")) {
                        jsonObject.put(f.getName(), f.getDouble(this));
                    }
                    else if (f.getName().startsWith("cnt") || f.getName().startsWith("sum")) {
                        jsonObject.put(f.getName(), f.getLong(this));
                    }
                }

                jsonObject.put("width", this.width);
                jsonObject.put("height", this.height);
            }
            catch (IllegalAccessException | JSONException ignored) {
            }

            return jsonObject;
        }

        /**
         * Prints the averages from the last calcAverages call, so that call must come first.
         */
        void logResults() {
            TrtcLog.info(LOG_TAG, "=============== 'ArProcessor' Profiling Results ===============");
            TrtcLog.info(LOG_TAG, "                                                                 (cnt : " + cnt + ")");
            TrtcLog.info(LOG_TAG, "                                                                 (cnt_proc : " + cnt_proc + ")");
            TrtcLog.info(LOG_TAG, "uploading_yuv                        : " + avg_uploading_yuv);
            TrtcLog.info(LOG_TAG, "preparing_input_video_frame          : " + avg_preparing_input_video_frame);
            TrtcLog.info(LOG_TAG, "inputting_video_frame_to_fd          : " + avg_inputting_video_frame_to_fd);
            TrtcLog.info(LOG_TAG, "video_filtering                      : " + avg_video_filtering);
            TrtcLog.info(LOG_TAG, "drawing_video_frame                  : " + avg_drawing_video_frame);
            TrtcLog.info(LOG_TAG, "                                                                 (cnt_landmark_detect : " + cnt_landmark_detect + ")");
            TrtcLog.info(LOG_TAG, "loading_pixels_from_norm_video_frame : " + avg_loading_pixels_from_norm_video_frame);
            TrtcLog.info(LOG_TAG, "landmark_detection                   : " + avg_landmark_detection);
            TrtcLog.info(LOG_TAG, "                                                                 (cnt_faces : " + cnt_faces + ")");
            TrtcLog.info(LOG_TAG, "drawing_face                         : " + avg_drawing_face);
            TrtcLog.info(LOG_TAG, "                                                                 (cnt_face : " + cnt_face + ")");
            TrtcLog.info(LOG_TAG, "    + boundary                       : " + avg_drawing_face_boundary);
            TrtcLog.info(LOG_TAG, "    + mask_texture                   : " + avg_drawing_face_mask_texture);
            TrtcLog.info(LOG_TAG, "                                                                 (cnt_landmark_draw : " + cnt_landmark_draw + ")");
            TrtcLog.info(LOG_TAG, "    + landmark                       : " + avg_drawing_face_landmark);
            TrtcLog.info(LOG_TAG, "    + object                         : " + avg_drawing_face_object);
            TrtcLog.info(LOG_TAG, "---------------------------------------------------------------");
            TrtcLog.info(LOG_TAG, "total_sum                            : " + avg_total_sum);
            TrtcLog.info(LOG_TAG, "---------------------------------------------------------------");
            TrtcLog.info(LOG_TAG, "processing_per_frame                 : " + avg_processing_per_frame);
            TrtcLog.info(LOG_TAG, "processing_framerate                 : " + avg_processing_framerate + " fps");
            TrtcLog.info(LOG_TAG, "duration_per_frame                   : " + avg_duration_per_frame);
            TrtcLog.info(LOG_TAG, "actual_framerate                     : " + avg_actual_framerate + " fps");
            TrtcLog.info(LOG_TAG, "===============================================================");
        }

        /**
         * Computes, logs and sends the results, then resets, then passes the JSON to the callback;
         * the JSON was built before the reset, so it keeps the reported values.
         */
        void notifyResults(final ArController.JsonCallback listener) {
            if (listener != null) {
                calcAverages();
                logResults();

                final JSONObject jsonObject = prof.getJSONObject();
                Analytics.getInstance().sendProfile(context, "ArProcessor-Perf-Prof-Scenario-0", jsonObject);

                reset();

                listener.onJsonResult(jsonObject);
            }
        }

        /**
         * Called for every frame, including passed-through ones, so cnt and frame durations count
         * all frames. The -1 start skips the interval on the first frame after a reset.
         */
        void onFrame(final int width, final int height) {
            this.width = width;
            this.height = height;
            cnt += 1;

            if (__prev_time__ > 0)
                sum_duration_per_frame += (System.currentTimeMillis() - __prev_time__);

            __prev_time__ = System.currentTimeMillis();
        }

        /**
         * Clears only counters and sums; the average fields keep their values until the next
         * calcAverages.
         */
        void reset() {
            cnt = 0;
            cnt_proc = 0;
            cnt_faces = 0;
            cnt_face = 0;
            cnt_landmark_detect = 0;
            cnt_landmark_draw = 0;
            sum_uploading_yuv = 0;
            sum_preparing_input_video_frame = 0;
            sum_inputting_video_frame_to_fd = 0;
            sum_video_filtering = 0;
            sum_loading_pixels_from_norm_video_frame = 0;
            sum_landmark_detection = 0;
            sum_drawing_video_frame = 0;
            sum_drawing_face = 0;
            sum_drawing_face_boundary = 0;
            sum_drawing_face_landmark = 0;
            sum_drawing_face_object = 0;
            sum_drawing_face_mask_texture = 0;
            sum_processing_per_frame = 0;
            sum_duration_per_frame = 0;
            __prev_time__ = -1;
        }
    }
}
