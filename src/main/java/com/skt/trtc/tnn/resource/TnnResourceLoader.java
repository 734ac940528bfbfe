/*
 * Copies bundled model files from raw app resources into the app's files directory on a background
 * handler thread and reports that directory through a callback. loadModel packs the backend mode,
 * application context and callback into a LoadRequest and posts it as message 0. ResourceHandler
 * then picks the file names and raw resource ids for that mode, copies each file and checks that
 * it exists. Only the TensorflowLite mode lists a file; any other mode copies nothing and reports
 * the directory as loaded. getInstance returns one lazily created shared loader.
 */
package com.skt.trtc.tnn.resource;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.tnn.TnnEngine;
import com.skt.trtc.tnn.backend.TensorflowBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The class to load model asynchronously.
 */
public class TnnResourceLoader {
    /**
     * Bound to the loader thread's looper, so requests are handled one at a time in the order they
     * were posted.
     */
    private ResourceHandler handler;

    public TnnResourceLoader() {
        // Each instance starts its own background-priority thread.
        HandlerThread handlerThread = new HandlerThread("com.skt.tnn.thread.resource", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new ResourceHandler(handlerThread.getLooper());
    }

    /**
     * Load request info
     */
    public class LoadRequest {
        /**
         * model backend type
         */
        public TnnEngine.BackendMode modelType;
        /**
         * application context used to open the raw resources
         */
        public Context context;
        /**
         * model load callback
         */
        public LoadCallback callback;
    }

    /**
     * model load callback
     */
    public interface LoadCallback {
        /**
         * Receives the model directory, ending in a separator, or null when any model file is
         * missing after the copy.
         */
        void onModelLoaded(String modelPath);
    }

    class ResourceHandler extends Handler {
        private ResourceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 0, as posted by loadModel, is handled; other messages are ignored.
            if (msg.what == 0) {
                LoadRequest request = (LoadRequest) msg.obj;
                long startTime = SystemClock.uptimeMillis();

                // File names and raw ids are paired by index through count, so both lists must
                // keep the same length and order.
                ArrayList<String> modelFileName = new ArrayList<>();
                if (request.modelType == TnnEngine.BackendMode.TensorflowLite) {
                    modelFileName.add("portrait_segmentation.tflite");
                }
                TrtcLog.info("TNN.RES", "Tnn ResourceHandler  modelNames=" + modelFileName);
                ArrayList<Integer> modelRawFile = new ArrayList<>();
                if (request.modelType == TnnEngine.BackendMode.TensorflowLite) {
                    modelRawFile.add(TensorflowBackend.segmentationId);
                }
                TrtcLog.info("TNN.RES", "Tnn ResourceHandler  modelRawIds=" + modelRawFile);
                String saveModelPath = getModelDir(request.context);
                int count = 0;
                boolean copied = true;

                for (String filename : modelFileName) {
                    String fullPath = saveModelPath + filename;
                    Integer rawNameId = modelRawFile.get(count);
                    copyFileFromRaw(request.context, rawNameId, fullPath);
                    // One missing file turns copied false for the whole request.
                    copied &= new File(fullPath).exists();
                    count++;
                }

                // The callback runs on the loader thread. A missing model file (copyFileFromRaw
                // removes one whose copy failed) is reported as a null path.
                if (null != request.callback) {
                    request.callback.onModelLoaded(copied ? saveModelPath : null);
                }

                long endTime = SystemClock.uptimeMillis();
                long diffTime = endTime - startTime;
                TrtcLog.info("TNN.RES", "Tnn Model Load " + diffTime + "ms " + (copied ? "success" : "failed"));
            }
        }
    }

    /**
     * Load TNN model from resources.
     * @param backendMode model's platform type
     * @param context app context
     * @param isGpu unused
     * @param callback model load callback
     */
    public void loadModel(TnnEngine.BackendMode backendMode, Context context, boolean isGpu, LoadCallback callback) {
        LoadRequest request = new LoadRequest();
        request.callback = callback;
        // The application context is stored because the request is used later on another thread.
        request.context = context.getApplicationContext();
        request.modelType = backendMode;
        Message.obtain(handler, 0, request).sendToTarget();
    }

    private void copyFileFromRaw(Context raw, int rawId, String targetFile) {
        TrtcLog.info("TNN.RES", "Tnn copyFileFromRaw  begin " + "rawId=" + rawId + " " + "dest=" + targetFile);
        InputStream in = raw.getResources().openRawResource(rawId);
        FileOutputStream out = null;

        try {
            File file = new File(targetFile);
            // A file is written only when missing or when its length differs from what
            // in.available() reports, so an unchanged model is not copied again.
            if (!file.exists() || file.length() != in.available()) {
                TrtcLog.info("TNN.RES", "Tnn copyFileFromRaw  !file.exists() || file.length() != in.available()");
                out = new FileOutputStream(targetFile);
                // Copies in 1 KB chunks until read returns no more bytes.
                byte[] buffer = new byte[1024];
                int readBytes;
                while ((readBytes = in.read(buffer)) > 0) {
                    out.write(buffer, 0, readBytes);
                }
            } else {
                TrtcLog.info("TNN.RES", "Tnn copyFileFromRaw  else");
            }
        } catch (Exception e) {
            e.printStackTrace();
            TrtcLog.info("TNN.RES", "Tnn copyFileFromRaw  catch Exception");
            // A partial file is deleted, so the existence check in handleMessage reports the
            // failure.
            new File(targetFile).delete();
        } finally {
            TrtcLog.info("TNN.RES", "Tnn copyFileFromRaw  finally");

            try {
                // Both streams are closed here; a close failure is only logged.
                in.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                TrtcLog.info("TNN.RES", "Tnn copyFileFromRaw  catch IOException");
                e.printStackTrace();
            }
        }

        TrtcLog.info("TNN.RES", "Tnn copyFileFromRaw  end");
    }

    /**
     * Get models dir.
     * @param context app context
     * @return model dir
     */
    private static String getModelDir(Context context) {
        TrtcLog.info("TNN.RES", "Tnn modelDir  begin");
        String modelDir;
        try {
            // The result always ends in a separator, so callers can append a file name directly.
            modelDir = context.getFilesDir().getAbsolutePath() + File.separator;
        } catch (NullPointerException e) {
            TrtcLog.info("TNN.RES", "Tnn modelDir raise NullPointerException");
            // Falls back to the conventional app files path built from the package name when
            // getFilesDir throws NullPointerException.
            modelDir = String.format("/data/data/%s/files/", context.getPackageName());
        } finally {
            TrtcLog.info("TNN.RES", "Tnn modelDir raise finally");
        }

        TrtcLog.info("TNN.RES", "Tnn modelDir " + modelDir + " end");
        return modelDir;
    }

    /**
     * Holds the lazily created shared instance.
     */
    private static class InstanceHolder {
        /**
         * Created when getInstance first loads this holder, so its thread starts only then, and
         * class initialization makes that happen once.
         */
        private static final TnnResourceLoader instance = new TnnResourceLoader();
    }

    public static TnnResourceLoader getInstance() {
        return InstanceHolder.instance;
    }
}
