/*
 * Runs face detection on video frames, either on the calling thread or on a dedicated handler
 * thread, and links the faces it finds across frames into tracks by nearest box center.
 * submitFrame reads the frame pixels into a request and either runs it at once or posts it to the
 * worker; busy stays set from posting until runDetection finishes, and submitFrame refuses new
 * frames meanwhile. Each detection that finds faces is queued for waitResult, kept as the newest
 * result for matching the next frame, and handed face by face to the landmark tracker. A frame
 * with no faces clears all track state. setFrameSize has to supply the frame size, rotation and
 * scale before frames are submitted.
 */
package com.skt.trtc.ar;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.dlib.VisionDetRet;
import com.skt.trtc.render.PixelBufferReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    /**
     * When false, every detected face goes to the landmark tracker; when true, drawOverlay first
     * picks out the widest face.
     */
    private boolean singleFace = true;

    /**
     * Divisor that maps detector coordinates back to frame coordinates in buildFaces; set by
     * setFrameSize and 1.0 until then.
     */
    private float scale = 1.0f;

    /**
     * Fractions of the box width (left, right) or height (top, bottom) by which buildFaces widens
     * each face box; all of them stay zero in this class, so boxes are not padded.
     */
    private float padLeft = 0.0f;
    private float padTop = 0.0f;
    private float padRight = 0.0f;
    private float padBottom = 0.0f;

    /**
     * Queue of per-frame results, oldest first, that waitResult drains one entry at a time;
     * entries leave it only by polling or by clearResults.
     */
    private ArrayList<ArrayList<FaceTrack>> trackHistory = new ArrayList<>();
    /**
     * The two newest successful results; the last one is what runDetection matches new faces
     * against and what waitResult falls back on while a detection is in flight.
     */
    private ArrayList<ArrayList<FaceTrack>> recentResults = new ArrayList<>();
    /**
     * Maps a track id to that track's newest faces, at most two once it has been matched;
     * nextTrackId only grows, so ids are not reused even after clearResults.
     */
    private SparseArray<ArrayList<FaceTrack>> trackById = new SparseArray<>();
    private int nextTrackId = 0;

    private final DlibFaceDetectorLoader engine;
    private final FaceLandmarkTracker overlay;

    private final HandlerThread workerThread;
    /**
     * Delivers posted requests to runDetection on workerThread, so asynchronous detections run one
     * at a time in posting order.
     */
    private Handler workerHandler;

    private int frameWidth;
    private int frameHeight;
    private int degree = 0;

    /**
     * Frame from the latest submitFrame; runDetection reads its buffer 1 for the overlay step.
     */
    private PixelBufferReader currentFrame = null;

    /**
     * Wall-clock milliseconds of the last detection that found at least one face.
     */
    private long lastDetectTime = 0;
    /**
     * Start of the current face-count window, in the units of DetectRequest.detectTime; -1 means
     * no window is open.
     */
    private long lastFrameTimestamp = -1;

    /**
     * Face count handed to detectFaces: -1 after each window reset, then fixed to the number of
     * faces found by the first successful detection in that window.
     */
    private int faceCount = -1;
    /**
     * Values read back from the detector after a successful detection and passed into the next
     * detectFaces call; the defaults 0 and -1 are used until then.
     */
    private int detectWidth = 0;
    private int detectHeight = -1;

    /**
     * Written on the worker thread and read by callers, hence volatile.
     */
    private volatile boolean busy;
    /**
     * Created only in debug mode; every use sits behind the same debugMode check.
     */
    private Profiler profiler;

    public FaceDetector(final DlibFaceDetectorLoader engine, FaceLandmarkTracker overlayRenderer, boolean singleFace) {
        this.engine = engine;
        this.overlay = overlayRenderer;
        this.singleFace = singleFace;

        // The worker thread runs until release; handleMessage takes each message's obj as a
        // DetectRequest, which holds because postDetection is the only code that posts to this
        // handler.
        this.workerThread = new HandlerThread("trtc.FaceDetectorWorker", 0);
        this.workerThread.start();
        this.workerHandler = new Handler(this.workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                DetectRequest request = (DetectRequest)msg.obj;
                runDetection(request);
            }
        };

        this.padLeft = 0.0f;
        this.padTop = 0.0f;
        this.padRight = 0.0f;
        this.padBottom = 0.0f;
        this.busy = false;

        if (EngineFactory.debugMode) {
            this.profiler = new Profiler();
        }
    }

    /**
     * Appends and trims from the front, so at most the two newest results remain.
     */
    private synchronized void addRecentResult(ArrayList<FaceTrack> tracks) {
        this.recentResults.add(tracks);
        if (this.recentResults.size() > 2) {
            this.recentResults.remove(0);
        }
    }

    private synchronized void addTrackResult(ArrayList<FaceTrack> tracks) {
        this.trackHistory.add(tracks);
    }

    private synchronized void clearResults() {
        this.trackHistory.clear();
        this.recentResults.clear();
        this.trackById.clear();
    }

    /**
     * Removes and returns the oldest queued result, or null when the queue is empty.
     */
    private synchronized ArrayList<FaceTrack> pollResult() {
        ArrayList<FaceTrack> result = null;
        if (!this.trackHistory.isEmpty()) {
            result = this.trackHistory.get(0);
            this.trackHistory.remove(0);
        }
        return result;
    }

    /**
     * Peeks at the newest kept result without removing it; null when none is kept.
     */
    private synchronized ArrayList<FaceTrack> latestRecentResult() {
        int size = recentResults.size();
        return (size > 0) ? recentResults.get(size - 1) : null;
    }

    /**
     * Detects faces for one request, assigns track ids, updates the result lists and clears busy;
     * runs on the worker thread for posted requests and on the caller for synchronous ones.
     */
    private void runDetection(DetectRequest request) {
        if (EngineFactory.debugMode) {
            this.profiler.start(DetectRequest.MAIN);
        }
        ArrayList<FaceTrack> detectionResult = null;
        final long ts = request.timestamp;
        final long detectTime = request.detectTime;

        // A new window opens on the first frame or once detectTime is more than 1.5e9 past the
        // window start; later frames do not move the start, so a window opened at 0 resets at any
        // detectTime above 1,500,000,000 even while detections keep succeeding.
        if (this.lastFrameTimestamp == -1 || detectTime - this.lastFrameTimestamp > (long) (1.5 * 1000000000L)) {
            this.lastFrameTimestamp = detectTime;
            this.faceCount = -1;
        }

        List<VisionDetRet> faces = engine.getFaceDetector().detectFaces(request.pixels, request.frame,
                this.frameWidth, this.frameHeight, faceCount, this.detectWidth, this.detectHeight);
        if (faces != null && faces.size() > 0) {
            // Only the first successful detection in a window fixes faceCount; later ones in the
            // same window leave it as it is.
            if (this.faceCount == -1) {
                this.faceCount = faces.size();
            }

            this.detectWidth = engine.getFaceDetector().getDetector();
            this.detectHeight = engine.getFaceDetector().getDetectionLevel();
            // buildFaces gives every face track id -1, which the matching below treats as
            // unassigned.
            detectionResult = buildFaces(ts, this.degree, faces);
        }

        if (detectionResult != null && detectionResult.size() > 0) {
            this.lastDetectTime = System.currentTimeMillis();
            // With no previous result, every face opens its own track.
            if (this.recentResults.size() == 0) {
                // initial detection: detected faces -> new tracks
                for (FaceTrack track: detectionResult) {
                    track.setTrackId(nextTrackId++);
                    ArrayList<FaceTrack> tracks = new ArrayList<>();
                    putTrackHistory(track.getTrackId(), tracks);
                    tracks.add(track);
                }
            } else {
                // find the nearest detected face for each previous track
                // - a detected face without a matching previous track starts a new one
                int recentSize = this.recentResults.size();
                ArrayList<FaceTrack> recentLastTracks = this.recentResults.get(recentSize - 1);
                // Each previous track picks the new face with the smallest squared center
                // distance. It gives that face its id only if the distance beats any earlier claim
                // on the face and the centers are closer than the face box width. Example: width
                // 100 and centers 80 apart gives 6400 < 10000, a match; 120 apart gives 14400, no
                // match. A later, closer track overwrites an earlier claim.
                for (FaceTrack track : recentLastTracks) {
                    float minDist = Float.MAX_VALUE;
                    FaceTrack nearestFace = null;
                    for (FaceTrack currentFace : detectionResult) {
                        float dist = track.centerDistanceSq(currentFace);
                        if (dist < minDist) {
                            minDist = dist;
                            nearestFace = currentFace;
                        }
                    }

                    if (nearestFace != null && minDist < nearestFace.getDistance()) {
                        FaceTrack.Rect2 box = nearestFace.getBox();
                        if (minDist < (box.width * box.width)) {
                            nearestFace.setTrackId(track.getTrackId());
                            nearestFace.setDistance(minDist);
                        }
                    }
                }

                for (FaceTrack currentFace : detectionResult) {
                    if (currentFace.getTrackId() == -1) {
                        // new tracking candidate
                        currentFace.setTrackId(nextTrackId++);
                    }
                }

                // Each face is appended to its track's history; a new id gets a fresh list, and
                // lists are trimmed from the front to the two newest faces.
                for (FaceTrack currentFace : detectionResult) {
                    int trackId = currentFace.getTrackId();
                    ArrayList<FaceTrack> tracks = trackById.get(trackId);

                    if (tracks == null) {
                        tracks = new ArrayList<>();
                        putTrackHistory(trackId, tracks);
                    }
                    tracks.add(currentFace);
                    if (tracks.size() > 2) {
                        tracks.remove(0);
                    }
                }
            }

            if (this.overlay != null) {
                // Buffer 1 is the one submitFrame filled through DetectRequest.FULL_FRAME.
                ByteBuffer pixels = this.currentFrame.getBuffer(1);
                PixelBufferReader.PixelFormat format = this.currentFrame.getPixelFormat();
                drawOverlay(pixels, format, detectionResult);
            }
            // The same list object is queued for waitResult and kept as the newest recent result.
            addTrackResult(detectionResult);
            addRecentResult(detectionResult);
        } else {
            // A frame with no faces drops all tracks and queued results and closes the window, so
            // the next detection starts fresh track ids and a new face count.
            clearResults();
            this.lastFrameTimestamp = -1;
        }
        // Cleared last, so submitFrame accepts a new frame only after all state for this one is
        // stored.
        this.busy = false;
        if (EngineFactory.debugMode) {
            this.profiler.detectMs += this.profiler.stop(DetectRequest.MAIN, "Face detecting");
            this.profiler.detectCount++;
        }
    }

    /**
     * Hands faces of this result to overlay.detect together with the frame pixels, and only while
     * the engine reports its landmarks ready.
     */
    private void drawOverlay(ByteBuffer pixels, PixelBufferReader.PixelFormat pixelFormat,
                             ArrayList<FaceTrack> tracks) {

        int size = tracks.size();
        if (singleFace) {
            if (size > 1) {
                // The widest box wins; the strict comparison keeps the first of equal widths.
                int largestIdx = 0;
                float maxWidth = 0.0f;
                for (int i = 0; i < size; ++i) {
                    FaceTrack.Rect2 box = tracks.get(i).getBox();
                    if (box.width > maxWidth) {
                        largestIdx = i;
                        maxWidth = box.width;
                    }
                }
                if (this.engine.isLandmarksReady()) {
                    for (int i = 0; i < size; ++i) {
                        if (i != largestIdx) {
                            FaceTrack track = tracks.get(i);
                            this.overlay.detect(pixels, pixelFormat, track);
                        }
                    }
                }
            }
        } else {
            if (this.engine.isLandmarksReady()) {
                for (int i = 0; i < size; ++i) {
                    FaceTrack track = tracks.get(i);
                    this.overlay.detect(pixels, pixelFormat, track);
                }
            }
        }
    }

    private synchronized void putTrackHistory(int trackId, ArrayList<FaceTrack> tracks) {
        trackById.put(trackId, tracks);
    }

    /**
     * busy is set before the message is queued, so submitFrame returns false from here until
     * runDetection clears it.
     */
    private void postDetection(DetectRequest request) {
        this.busy = true;
        final Message msg = this.workerHandler.obtainMessage(0, request);
        this.workerHandler.sendMessage(msg);
    }

    /**
     * Converts detector rectangles to frame-space boxes: each edge is divided by scale and the box
     * is widened by the pad fractions. Example: left 100, top 40, right 300, bottom 240 and scale
     * 2 give x 50, y 20, width and height 100; with padLeft and padRight at 0.1, x becomes 40 and
     * width 120.
     */
    private ArrayList<FaceTrack> buildFaces(long detectTs, int degree, List<VisionDetRet> faces) {
        float left, top, right, bottom;
        float width, height;
        ArrayList<FaceTrack> result = new ArrayList<>();
        for (int i = 0, completed = faces.size(); i < completed; i++) {
            VisionDetRet r = faces.get(i);
            left = r.getLeft();
            top = r.getTop();
            right = r.getRight();
            bottom = r.getBottom();
            width = (right - left) / scale;
            height = (bottom - top) / scale;
            FaceTrack.Rect2 box = new FaceTrack.Rect2(
                    left / scale - width * padLeft,
                    top / scale - height * padTop,
                    width * (padLeft + 1.0f + padRight),
                    height * (padTop + 1.0f + padBottom));
            result.add(new FaceTrack(-1, detectTs, degree, box));
        }
        return result;
    }

    /**
     * Takes the oldest queued result. It tries up to retryCount times with a 1 ms sleep between
     * tries, or tries once when retryCount is 0 or less.
     */
    public ArrayList<FaceTrack> waitResult(long timeout, int retryCount) {
        ArrayList<FaceTrack> result = null;
        if (retryCount > 0) {
            for (int i = 0; i < retryCount; ++i) {
                result = pollResult();
                if (result != null) {
                    break;
                }
                try { Thread.sleep(1); } catch (InterruptedException e) {}
            }
        } else {
            result = pollResult();
        }

        // If nothing is queued but a detection is still running, the newest earlier result comes
        // back instead of null; that list may be one already returned by an earlier poll.
        if (result == null && this.busy) {
            return latestRecentResult();
        }
        return result;
    }

    public long getLastDetectTime() {
        return lastDetectTime;
    }

    /**
     * Returns false and does nothing while a detection is pending. Otherwise frame is read into
     * its buffer 1; if normalizedFrame has a different width, its own pixels are read into buffer
     * 0 and used for detection instead. With syncMode the detection finishes on the calling thread
     * before this returns.
     */
    public boolean submitFrame(long startTs, long ts, PixelBufferReader frame,
                               PixelBufferReader normalizedFrame, boolean syncMode) {
        if (isBusy()) {
            return false;
        }
        DetectRequest request;

        this.currentFrame = frame;
        if (EngineFactory.debugMode) {
            this.profiler.frameCount++;
            this.profiler.start(DetectRequest.LOAD_PIXELS);
        }
        frame.readPixels(DetectRequest.FULL_FRAME);
        if (EngineFactory.debugMode) {
            final long ms = this.profiler.stop(DetectRequest.LOAD_PIXELS, "Loading pixels from normalized video frame 1");
            this.profiler.frame1Ms += ms;
        }
        request = new DetectRequest();
        // startTs becomes the timestamp each FaceTrack is built with; ts drives the face-count
        // window.
        request.timestamp = startTs;
        request.detectTime = ts;

        if (EngineFactory.debugMode) {
            this.profiler.start(DetectRequest.LOAD_PIXELS);
        }
        // When the widths match, the frame's freshly read buffer is used directly and
        // normalizedFrame is not read.
        if (frame.getWidth() == normalizedFrame.getWidth()) {
            request.pixels = frame.getBuffer(DetectRequest.FULL_FRAME);
            request.frame = frame.getPixelFormat();
        } else {
            normalizedFrame.readPixels(0);
            request.pixels = normalizedFrame.getBuffer(0);
            request.frame = normalizedFrame.getPixelFormat();
        }
        if (EngineFactory.debugMode) {
            final long ms = this.profiler.stop(DetectRequest.LOAD_PIXELS, "Loading pixels from normalized video frame 2");
            this.profiler.frame2Ms += ms;
        }

        if (syncMode) {
            runDetection(request);
        } else {
            postDetection(request);
        }
        return true;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * quit drops messages not yet handled and join waits for the worker to end; an interrupt
     * during join is ignored.
     */
    public void release() {
        this.workerThread.quit();
        try {
            this.workerThread.join();
        } catch (InterruptedException ignored) {}

        if (EngineFactory.debugMode) {
            this.profiler.report();
        }
    }

    /**
     * Call before submitting frames: width and height go to detectFaces, scale to buildFaces and
     * degree to each FaceTrack.
     */
    public void setFrameSize(int width, int height, int degree, float scale) {
        this.frameWidth = width;
        this.frameHeight = height;
        this.degree = degree;
        this.scale = scale;
    }

    /**
     * FULL_FRAME is the buffer index passed to PixelBufferReader; MAIN and LOAD_PIXELS are
     * Profiler slot indices and must stay below the length of the two-slot Profiler arrays.
     */
    private class DetectRequest {
        public static final int FULL_FRAME = 1;
        public static final int MAIN = 1;
        public static final int LOAD_PIXELS = 0;

        public long timestamp;
        public long detectTime;
        public ByteBuffer pixels;
        public PixelBufferReader.PixelFormat frame;
    }

    /**
     * Accumulates wall-clock milliseconds per stage in debug mode; report prints per-frame and
     * per-detection averages, which come out NaN when nothing was counted.
     */
    private class Profiler {
        long frameCount = 0;
        long frame1Ms = 0;
        long frame2Ms = 0;
        long detectCount = 0;
        long detectMs = 0;

        private long[] startTimes = new long[2];
        private boolean[] timingEnabled = new boolean[]{ true, true };
        /**
         * Logging is off for both slots, so stop only returns the elapsed time.
         */
        private boolean[] logEnabled = new boolean[]{false, false};

        void start(int index) {
            if (this.timingEnabled[index]) {
                this.startTimes[index] = System.currentTimeMillis();
            }
        }
        /**
         * Returns 0 for a slot with timing disabled; otherwise the milliseconds since that slot's
         * last start.
         */
        long stop(int index, final String message) {
            long ms = 0;
            if (this.timingEnabled[index]) {
                ms = System.currentTimeMillis() - this.startTimes[index];
                if (this.logEnabled[index]) {
                    TrtcLog.info("ar.FaceDetector", message + " - elapse: " + ms);
                }
            }
            return ms;
        }
        void report() {
            TrtcLog.info("ar.FaceDetector", "=========== 'FaceDetector' Profiling Results ===========");
            TrtcLog.info("ar.FaceDetector", "loading_pixels_from_norm_video_frame_1 : " + ((double)frame1Ms / (double)frameCount));
            TrtcLog.info("ar.FaceDetector", "loading_pixels_from_norm_video_frame_2 : " + ((double)frame2Ms / (double)frameCount));
            TrtcLog.info("ar.FaceDetector", "face_detection                         : " + ((double)detectMs / (double)detectCount));
            TrtcLog.info("ar.FaceDetector", "========================================================");
        }
    }
}
