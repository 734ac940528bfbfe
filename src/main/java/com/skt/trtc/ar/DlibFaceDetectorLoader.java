/*
 * Loads face-detection and landmark models on a background thread that the constructor starts, and
 * publishes the results through volatile fields. Each model is copied from a raw resource into the
 * app's files directory. The face models are added to a FaceDetector, set up and published; the
 * landmark model is then set on that detector. Any failure sets loadFailed and ends the load.
 * Callers poll isFaceDetectorReady, isLandmarksReady and hasLoadFailed. The detector is published
 * before the landmark step, so it can be ready while landmarks are still loading.
 */
package com.skt.trtc.ar;

import android.content.Context;

import com.skt.trtc.EngineFactory;
import com.skt.trtc.R;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.dlib.FaceDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DlibFaceDetectorLoader {
    private static final String TAG = "ar.DlibWrapper";

    private final boolean useOptimized;
    /**
     * Parallel to faceModelRawIds: entry i is copied from faceModelRawIds[i] under this name, so
     * both arrays must keep the same order and length, 9 entries each.
     */
    private final String[] faceModelFileNames = {
            "object_detector_20180418_0_15_front",
            "object_detector_20180418_0_15_left",
            "object_detector_20180418_0_15_right",
            "object_detector_20180418_0_15_leftrotate",
            "object_detector_20180418_0_15_rightrotate",
            "detector_fu4_20180316.svm",
            "detector_fd3_20180315.svm",
            "detector_left3.svm",
            "detector_right3.svm",
    };
    private final int[] faceModelRawIds = {
            R.raw.object_detector_20180418_0_15_front,
            R.raw.object_detector_20180418_0_15_left,
            R.raw.object_detector_20180418_0_15_right,
            R.raw.object_detector_20180418_0_15_leftrotate,
            R.raw.object_detector_20180418_0_15_rightrotate,
            R.raw.detector_fu4_20180316,
            R.raw.detector_fd3_20180315,
            R.raw.detector_left3,
            R.raw.detector_right3
    };
    /**
     * Only index 0 is used, paired with landmarkModelRawIds[0].
     */
    private final String[] landmarkModelFileNames = {
            "sp_default_11points.dat",
    };
    private final int[] landmarkModelRawIds = {
            R.raw.sp_default_11points
    };

    private final Context context;
    /**
     * Null until every face model is added and set up, and it stays null after a failed face step.
     */
    private volatile FaceDetector faceDetector = null; // model file 로드, 설정된 face detector
    /**
     * Set true only after the landmark model has been applied to faceDetector.
     */
    private volatile boolean landmarksReady = false;
    /**
     * Set by any failure in either step and never reset.
     */
    private volatile boolean loadFailed = false;

    /**
     * The application context serves resource and file access; loading starts before the
     * constructor returns.
     */
    DlibFaceDetectorLoader(Context ctx, boolean useOpt) {
        context = ctx.getApplicationContext();
        useOptimized = useOpt;

        loadModelsAsync();
    }

    /**
     * Created only in debug mode. Slot 0 times the whole load and slot 1 times each step: markStep
     * records a start time, and logElapsed logs and returns the time since then.
     */
    private class LoadProfiler {
        long copyFdModelMs = 0;
        long loadFdModelMs = 0;
        long copyLdModelMs = 0;
        long loadLdModelMs = 0;
        long totalMs = 0;

        private long[] stepTimestamps = new long[2];
        private boolean enabled = true;

        void markStep(int timerIdx) {
            if (enabled) {
                stepTimestamps[timerIdx] = System.currentTimeMillis();
            }
        }

        long logElapsed(int timerIdx, String name) {
            if (enabled) {
                long elapsed = System.currentTimeMillis() - stepTimestamps[timerIdx];
                TrtcLog.info(TAG, name + " - elapse: " + elapsed);
                return elapsed;
            } else {
                return 0;
            }
        }

        void logResults() {
            TrtcLog.info(TAG, "=========== 'DlibWrapper' Profiling Results ===========");
            TrtcLog.info(TAG, "copying_fd_model_file : " + copyFdModelMs);
            TrtcLog.info(TAG, "loading_fd_model_file : " + loadFdModelMs);
            TrtcLog.info(TAG, "copying_ld_model_file : " + copyLdModelMs);
            TrtcLog.info(TAG, "loading_ld_model_file : " + loadLdModelMs);
            TrtcLog.info(TAG, "total                 : " + totalMs);
            TrtcLog.info(TAG, "=======================================================");
        }
    }

    /**
     * Copies the resource unless a file of the same length already exists at destPathAndName;
     * force copies regardless, and every call here passes false. is.available() serves as the
     * resource length. The copy runs in 1 KB chunks until read returns 0 or -1, and both streams
     * are closed even if a write fails.
     */
    private void copyRawResource(int resId, String destPathAndName, boolean force) throws IOException {
        File srcFile = new File(destPathAndName);
        InputStream is = context.getResources().openRawResource(resId);
        FileOutputStream fos = null;
        try {
            TrtcLog.info(TAG, "raw/file len= " + is.available() + " / " + srcFile.length());
            if (srcFile.exists() == false
                    || srcFile.length() != is.available()
                    || force) {
                TrtcLog.info(TAG, "copy raw(" + resId + ") to " + destPathAndName);
                fos = new FileOutputStream(destPathAndName);
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, byteCount);
                }
            }
        } finally {
            is.close();
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * The face step must succeed before the landmark step starts, because the landmark model is
     * set on the published faceDetector.
     */
    private void loadModelsAsync() {
        Thread loadThread = new Thread() {
            @Override
            public void run() {
                LoadProfiler lp = null;
                if (EngineFactory.debugMode) {
                    lp = new LoadProfiler();
                }

                if (lp != null) {
                    lp.markStep(0);
                }

                /**
                 * Load face detector
                 */
                String path;
                try {
                    if (lp != null) {
                        lp.markStep(1);
                    }
                    try {
                        path = context.getFilesDir().getAbsolutePath() + File.separator;
                    } catch (NullPointerException npe) {
                        TrtcLog.error(TAG, "Failed to get context.getFilesDir().getAbsolutePath(): " + npe.toString());
                        // If resolving the files directory throws, the path is built from the
                        // package name in the standard app-data layout.
                        path = String.format("/data/data/%s/files/", context.getPackageName());
                    }

                    // Copy model file
                    String[] fileNames = faceModelFileNames;
                    for (int i = 0; i < fileNames.length; i++) {
                        String fullPath = path + fileNames[i];
                        copyRawResource(faceModelRawIds[i], fullPath, false);
                    }
                    if (lp != null) {
                        lp.copyFdModelMs = lp.logElapsed(1, "Copying face detector model files");
                        lp.markStep(1);
                    }

                    // Load model
                    FaceDetector detector = new FaceDetector(useOptimized);
                    // Every face model must load; the first failure ends the load with loadFailed
                    // set and skips the landmark step.
                    for (String fname : fileNames) {
                        String fullPath = path + fname;
                        if (detector.addFaceModel(fullPath)== false) {
                            TrtcLog.error(TAG, "Failed to add face models " + fullPath);
                            faceDetector = null;
                            loadFailed = true;
                            return;
                        }
                    }
                    // Called once, after all models are added and before the detector is
                    // published.
                    detector.setupFaceModelWithAddedDetector();
                    if (lp != null) {
                        lp.loadFdModelMs = lp.logElapsed(1, "Loading face detector");
                    }
                    // Published only after setup, so readers never see a partly configured
                    // detector.
                    faceDetector = detector;
                } catch (Exception e) {
                    TrtcLog.error(TAG, "Failed to load fd model files: " + e.toString());
                    faceDetector = null;
                    loadFailed = true;
                    return;
                }

                /**
                 * Load landmarks
                 */
                try {
                    if (lp != null) {
                        lp.markStep(1);
                    }

                    // Copy model file
                    String fullPath = path + landmarkModelFileNames[0];
                    // Same copy rule as the face models: it is skipped when a file of equal length
                    // already exists.
                    copyRawResource(landmarkModelRawIds[0], fullPath, false);
                    if (lp != null) {
                        lp.copyLdModelMs = lp.logElapsed(1, "Copying landmarks detector model file");
                        lp.markStep(1);
                    }

                    // Load model
                    if (faceDetector.setLandmarksModel(fullPath) == false) {
                        TrtcLog.error(TAG, "Failed to setLandmarksModel: " + fullPath);
                        landmarksReady = false;
                        loadFailed = true;
                        return;
                    }
                    if (lp != null) {
                        lp.loadLdModelMs = lp.logElapsed(1, "Loading landmarks detector");
                    }
                    // Set only when setLandmarksModel has returned true.
                    landmarksReady = true;

                    if (lp != null) {
                        lp.totalMs = lp.logElapsed(0, "Total");
                        lp.logResults();
                    }
                } catch (Exception e) {
                    TrtcLog.error(TAG, "Failed to load ld model files: " + e.toString());
                    landmarksReady = false;
                    loadFailed = true;
                    return;
                }
            }
        };
        loadThread.start();
    }

    /**
     * Null until the face models are loaded, and also after a failure.
     */
    FaceDetector getFaceDetector() {
        return faceDetector;
    }

    boolean isFaceDetectorReady() {
        return faceDetector != null;
    }

    boolean isLandmarksReady() {
        return landmarksReady;
    }

    public boolean hasLoadFailed() {
        return loadFailed;
    }
}
