/*
 * Runs segmentation inference on camera frames through two HandlerThreads: a request thread that
 * owns the engine state and a backend thread that builds and calls the model. The constructor
 * posts a load-resource message. Once a model path is known, an init request goes to the backend,
 * and its reply marks the engine ready. submitFrame posts frames to the request thread, which
 * sends one at a time to the backend, keeps only the newest frame while one is in flight, and
 * passes each result with its timings to the listeners. Static fields hold the capability check,
 * load state and model path for all instances, so checkCapability must run before any engine is
 * built.
 */
package com.skt.trtc.tnn;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.tnn.backend.BackendBase;
import com.skt.trtc.tnn.backend.TensorflowBackend;
import com.skt.trtc.tnn.resource.TnnResourceLoader;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TnnEngine {

    /**
     * The constructor resolves Best through selectBackendMode; only TensorflowLite makes the
     * backend thread build a model.
     */
    public static enum BackendMode {
        TensorflowLite,Best, Unknown
    }

    /**
     * Starts as loading; only checkCapability assigns it, to Success, and the constructor refuses
     * to run while it is loading or Fail.
     */
    public static enum LoadState {
        loading,
        Success,
        Fail
    }
    /**
     * Set once by checkCapability with a non-null context; until then isSupported and
     * selectBackendMode report no support.
     */
    private static boolean capabilityChecked = false;
    /**
     * Only checkCapability sets this, and always to true, so after the check selectBackendMode
     * returns TensorflowLite.
     */
    private static boolean tensorflowSupported = false;
    private static LoadState loadState = LoadState.loading;
    /**
     * Model directory shared by all engines; once a load succeeds, later engines reuse it and skip
     * the loader.
     */
    private static String loadedResourcePath =null;
    private RequestHandler requestHandler;

    static {
        new HashMap<>();
    }

    /**
     * Initialize TNN
     * @param listener Receive result from TNN
     */
    public TnnEngine(InferenceListener listener,Context context,BackendMode backendMode,boolean useFloat16,int width,int height) {
        TrtcLog.info("TNN","Tnn() width="+width+" / height="+height);
        // Both checks depend on checkCapability having run first; otherwise TnnException is thrown
        // before any thread is started.
        if(!isSupported()) {
            throw new TnnException("Not support for TNN");
        }
        if(loadState == LoadState.Fail || loadState == LoadState.loading) {
            throw new TnnException("Fail to load runtime library for TNN "+loadState);
        }
        // The request thread handles every engine message; RequestHandler's constructor also
        // starts the backend thread.
        HandlerThread requestTnnThread = new HandlerThread("com.skt.tnn.thread.request", -1);
        requestTnnThread.start();
        requestHandler = new RequestHandler(requestTnnThread.getLooper());
        final InitTask task = new InitTask();
        task.listener = listener;
        // Best is replaced here so the backend thread never receives it; after checkCapability
        // this yields TensorflowLite.
        if(backendMode == BackendMode.Best) {
            backendMode = selectBackendMode();
        }
        task.backendMode = backendMode;
        // The application context is kept because the task outlives this call and is used later by
        // the loader, the broadcast manager and the backend.
        task.context = context.getApplicationContext();
        task.useFloat16 = useFloat16;
        task.width = width;
        task.height = height;
        // Loading is asynchronous: the constructor returns at once, and frames submitted before
        // the init reply are dropped and counted as skipped.
        Message.obtain(requestHandler,RequestHandler.REQUEST_WHAT_LOAD_RESOURCE,task).sendToTarget();
    }

    /**
     * Returns TensorflowLite only when checkCapability has run and flagged support; otherwise
     * returns Unknown.
     */
    public static BackendMode selectBackendMode() {

        TrtcLog.info("TNN","manufacturer="+android.os.Build.MANUFACTURER+"/model="+android.os.Build.MODEL);
        if( !capabilityChecked   ) {
            TrtcLog.info("TNN", "You must call 'checkCapability'. Not using");
            return BackendMode.Unknown;
        }


        if( tensorflowSupported ) {
            TrtcLog.info("TNN", "tensorflow supported");
            return BackendMode.TensorflowLite;
        }

        return BackendMode.Unknown;
    }

    /**
     * Marks the check done and sets both the load state and TensorFlow support; later calls do
     * nothing.
     */
    public static void checkCapability(Context context) {
        TrtcLog.info("TNN", "checkCapability");

        // A null context returns before anything is marked, so a later call with a real context
        // can still complete the check.
        if( context == null) return;
        if( capabilityChecked ) return;
        capabilityChecked = true;

        loadState = LoadState.Success;

        tensorflowSupported = true;
        TrtcLog.info("TNN","checkCapability "+capabilityChecked+" supportTensorflowLite="+tensorflowSupported);
    }

    public static LoadState getLoadState() {
        return loadState;
    }

    /**
     * True only when the check has run, the device name does not match the excluded pattern,
     * TensorflowLite is selected and the load state is Success.
     */
    public static boolean isSupported() {
        if(!capabilityChecked) {
            TrtcLog.info("TNN", "You must call 'checkCapability'. using tensorflow");
            return false;
        }
        if( isChromeOsDevice() ) return false;
        return selectBackendMode() == BackendMode.TensorflowLite
                && loadState != LoadState.Fail
                && loadState != LoadState.loading;
    }

    private static boolean isChromeOsDevice() {
        String device = Build.DEVICE;
        // Matches a name with text before a trailing _cheets or after a leading cheets_, for
        // example abc_cheets or cheets_abc; a bare cheets does not match.
        return device != null && device.matches(".+_cheets|cheets_.+");
    }

    /**
     * submit frame to run inference
     * @param timestamp frame timestamp
     * @param frame frame as ByteBuffer. it should use NativeOrder and DirectBuffer (use ByteBuffer.allocateDirect())
     */
    public void submitFrame(long timestamp,ByteBuffer frame) {
        // A null frame is ignored and no message is posted.
        if(frame==null)return;
        FrameTask task = new FrameTask();
        task.startTime = SystemClock.uptimeMillis();
        // duplicate gives the task its own position and limit over the same bytes, so the
        // backend's rewind does not move the caller's buffer; later writes by the caller are still
        // seen by the task.
        task.frame = frame.duplicate();
        // startTime and dispatchTime are taken back to back, so the dispatch latency reported
        // later is usually 0 or 1 ms.
        task.dispatchTime = SystemClock.uptimeMillis();
        task.timestamp = timestamp;
        Message.obtain(Message.obtain(requestHandler,RequestHandler.REQUEST_WHAT_INFERENCE_REQUEST,task)).sendToTarget();
    }

    /**
     * Runs on the request thread and keeps the engine flags; the backend reports back by posting
     * messages to this handler.
     */
    class RequestHandler extends Handler {
        static final int REQUEST_WHAT_INIT_REQUEST = 0;
        static final int REQUEST_WHAT_INIT_RESPONSE = 1;
        static final int REQUEST_WHAT_DEINIT_REQUEST = 2;
        static final int REQUEST_WHAT_DEINIT_RESPONSE = 3;
        static final int REQUEST_WHAT_INFERENCE_REQUEST = 4;
        static final int REQUEST_WHAT_INFERENCE_RESPONSE = 5;
        static final int REQUEST_WHAT_LOAD_RESOURCE = 6;

        private BackendHandler backendHandler;
        private boolean initRequested = false;
        private boolean initialized = false;
        private boolean deinitRequested = false;
        private boolean deinitialized = false;
        /**
         * True when the backend is idle and may take the next frame; false while an inference is
         * in flight.
         */
        private boolean ready = false;
        /**
         * A copy-on-write list, so iteration in dispatchInferenceData is not disturbed by adds or
         * clears.
         */
        private CopyOnWriteArrayList<InferenceListener> listeners = new CopyOnWriteArrayList<>();
        private androidx.localbroadcastmanager.content.LocalBroadcastManager reporter;
        /**
         * Start of the current one-second reporting window in uptime milliseconds, or 0 when no
         * window is open.
         */
        private long fpsWindowStart = 0;
        private int frameCount = 0;
        /**
         * Counts inference requests dropped because the engine was not initialized or was shutting
         * down.
         */
        private int skipCount = 0;
        private long totalInferenceTime = 0;
        /**
         * Newest frame that arrived while the backend was busy; each newer arrival replaces it, so
         * older waiting frames are dropped.
         */
        private FrameTask pendingFrame = null;

        private RequestHandler(Looper looper) {
            super(looper);
            // Each engine gets its own backend thread, so model calls never block the request
            // thread.
            HandlerThread backendThread = new HandlerThread("com.skt.tnn.thread.backend", -1);
            backendThread.start();
            backendHandler = new BackendHandler(backendThread.getLooper());
        }

        public void dispatchInferenceData(long dispatchLatency,long preprocessingTime,long inferenceTime,long postprocessingTime,long dispatchTime,long timestamp,int[] transit) {
            for(InferenceListener listener:listeners) {
                listener.onInferenceData(dispatchLatency,preprocessingTime,inferenceTime,postprocessingTime,dispatchTime,timestamp,transit);
            }
        }

        /**
         * Duplicates are detected with equals, so registering the same listener twice still gives
         * one callback per result.
         */
        public void addListener(InferenceListener listener) {
            if(!listeners.contains(listener))listeners.add(listener);
        }

        public void clearListeners() {
            listeners.clear();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REQUEST_WHAT_INIT_REQUEST:
                    // Only the first init request is acted on; repeats are logged and dropped.
                    if(initRequested) {
                        TrtcLog.info("TNN", "REQUEST_WHAT_INIT_REQUEST mInitialized=" + initialized + " skip");
                        return;
                    }
                    initRequested = true;
                    final InitTask task = (InitTask) msg.obj;
                    // replyTo tells the backend where to post INIT_RESPONSE.
                    task.replyTo = this;
                    addListener(task.listener);
                    reporter = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(task.context);
                    Message.obtain(backendHandler, BackendHandler.BACKEND_WHAT_INIT, task).sendToTarget();
                    break;
                case REQUEST_WHAT_INIT_RESPONSE:
                    if(initialized) {
                        TrtcLog.info("TNN", "REQUEST_WHAT_INIT_RESPONSE mInitialized=" + initialized + " skip");
                        return;
                    }
                    initialized = true;
                    // Becoming ready here lets the next submitted frame go straight to the
                    // backend.
                    ready = true;
                    break;
                case REQUEST_WHAT_DEINIT_REQUEST:
                    if(deinitRequested || deinitialized) {
                        TrtcLog.info("TNN", "REQUEST_WHAT_DEINIT_REQUEST mTryDeinitialize=" + deinitRequested + " mDeinitialized="+deinitialized+" skip");
                        return;
                    }
                    deinitRequested = true;
                    // An InitTask with only replyTo set lets the backend answer with
                    // DEINIT_RESPONSE.
                    TaskMessage byeTask = new InitTask();
                    byeTask.replyTo = this;
                    Message.obtain(backendHandler, BackendHandler.BACKEND_WHAT_DEINIT, byeTask).sendToTarget();
                    break;
                case REQUEST_WHAT_DEINIT_RESPONSE:
                    TrtcLog.info("TNN", "REQUEST_WHAT_DEINIT_RESPONSE");
                    deinitialized = true;
                    clearListeners();
                    // Quitting the request looper ends the thread; the backend thread quits its
                    // own looper after replying.
                    getLooper().quit();
                    break;
                case REQUEST_WHAT_INFERENCE_REQUEST:
                    // Frames arriving before the init reply or after deinit begins are dropped and
                    // counted in skipCount.
                    if(!initialized || deinitRequested || deinitialized) {
                        skipCount++;
                        return;
                    }

                    // make report intent
                    if (fpsWindowStart == 0) {
                        // The first frame after a report opens a new window and clears the
                        // counters, including skips counted while no window was open.
                        fpsWindowStart = SystemClock.uptimeMillis();
                        frameCount = 0;
                        skipCount=0;
                    }
                    long windowTime = SystemClock.uptimeMillis() - fpsWindowStart;
                    // Once more than 1000 ms have passed, the window is reported before this frame
                    // is handled, so this frame counts toward the next window.
                    if (windowTime > 1000) {
                        Intent intent = new Intent("android.intent.action.summary.tnn");
                        long avgInferenceTime = 0;
                        try {
                            // Integer division. With no frames it throws ArithmeticException,
                            // which is caught and leaves the average at 0. Example: 30 frames with
                            // a 600 ms total give 20, reported as 30:0:20 when there are no skips.
                            avgInferenceTime = totalInferenceTime / frameCount;
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        intent.putExtra(Intent.EXTRA_INTENT, "" + frameCount + ":" + skipCount + ":" + avgInferenceTime);
                        // Sent through the local broadcast manager set at init, so only receivers
                        // in this process see it.
                        reporter.sendBroadcast(intent);
                        TrtcLog.info("TNN", "FPS " + frameCount + " skip " + skipCount);
                        // Resetting to 0 makes the next request open a fresh window.
                        fpsWindowStart = 0;
                        frameCount = 0;
                        skipCount = 0;
                        totalInferenceTime = 0;
                    }


                    FrameTask frameTask = (FrameTask) msg.obj;
                    // The response must come back to this handler so that ready and pendingFrame
                    // are updated on this thread.
                    frameTask.replyTo = this;
                    if(!ready) {
                        //if inference is running, just replace pending task with latest request task
                        pendingFrame = frameTask;
                        return;
                    }
                    //don't run inference again until backend inference done.
                    ready = false;
                    Message.obtain(backendHandler,BackendHandler.BACKEND_WHAT_INFERENCE,frameTask).sendToTarget();

                    break;
                case REQUEST_WHAT_INFERENCE_RESPONSE:
                    // A response is accepted only while an inference is in flight (ready is false)
                    // and the engine is live; any other response is dropped without notifying
                    // listeners.
                    if(!initialized || deinitRequested || deinitialized || ready) {
                        TrtcLog.info("TNN", "REQUEST_WHAT_INFERENCE_RESPONSE mInitialized=" + initialized + " mTryDeinitialize=" + deinitRequested + " mDeinitialized=" + deinitialized + " mReady="+ ready + " skip");
                        return;
                    }
                    FrameTask result = (FrameTask) msg.obj;

                    // All times are uptime milliseconds. total is the latency from submit to post.
                    // t1 is the wait until the backend started, because the backend stamps
                    // preprocessEndTime when it starts. t2 is the model call, and t3 is 0 because
                    // the backend sets postprocessEndTime to inferEndTime. Example: posted at
                    // 1000, backend starts at 1012, model ends at 1040, giving t1 12, t2 28 and t3
                    // 0.
                    long total = result.dispatchTime - result.startTime;
                    long t1 = result.preprocessEndTime - result.dispatchTime;
                    long t2 = result.inferEndTime - result.preprocessEndTime;
                    long t3 = result.postprocessEndTime - result.inferEndTime;
                    long dispatchTime = result.postprocessEndTime;
                    // Listeners run on the request thread before the next frame is sent, so a slow
                    // listener delays inference; result may be null if the backend returned none.
                    dispatchInferenceData(total,t1,t2,t3,dispatchTime,result.timestamp,result.result);
                    totalInferenceTime += result.inferenceTime;
                    frameCount++;
                    // A waiting frame goes straight to the backend and ready stays false, so
                    // exactly one inference stays in flight.
                    if(pendingFrame!=null) {
                        Message.obtain(backendHandler,BackendHandler.BACKEND_WHAT_INFERENCE,pendingFrame).sendToTarget();
                        pendingFrame = null;
                        return;
                    } else {
                        ready = true;
                    }
                    break;

                case REQUEST_WHAT_LOAD_RESOURCE:
                    TrtcLog.info("TNN", "REQUEST_WHAT_LOAD_RESOURCE try");
                    final InitTask initTask = (InitTask)msg.obj;
                    // A model path found by an earlier engine is reused and the loader is skipped.
                    if(loadedResourcePath!=null) {
                        initTask.resourcePath = loadedResourcePath;
                        Message.obtain(this,REQUEST_WHAT_INIT_REQUEST,initTask).sendToTarget();
                        return;
                    }
                    // If the loader reports a null path, no init request is sent and the engine
                    // never becomes initialized, so every frame is counted as skipped.
                    TnnResourceLoader.getInstance().loadModel(initTask.backendMode, initTask.context, false, new TnnResourceLoader.LoadCallback() {
                        @Override
                        public void onModelLoaded(String path) {
                            loadedResourcePath = path;
                            if(loadedResourcePath == null){
                                TrtcLog.info("TNN", "REQUEST_WHAT_LOAD_RESOURCE loadedTnnResource=" + loadedResourcePath+" skip");
                                return;
                            }
                            initTask.resourcePath = loadedResourcePath;
                            Message.obtain(RequestHandler.this,REQUEST_WHAT_INIT_REQUEST,initTask).sendToTarget();
                            TrtcLog.info("TNN", "REQUEST_WHAT_LOAD_RESOURCE loadedTnnResource=" + loadedResourcePath+" skip");
                        }
                    });
                    TrtcLog.info("TNN", "REQUEST_WHAT_LOAD_RESOURCE loadedTnnResource=" + loadedResourcePath+" skip");
                    break;
            }
        }
    }


    /**
     * Runs on the backend thread, owns the backend, and answers each request by posting to the
     * task's replyTo handler.
     */
    class BackendHandler extends Handler {
        static final int BACKEND_WHAT_INIT = 0;
        static final int BACKEND_WHAT_INFERENCE = 1;
        static final int BACKEND_WHAT_DEINIT = 2;
        private boolean initialized = false;
        private BackendBase backend;

        private BackendHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BACKEND_WHAT_INIT:
                    final InitTask task = (InitTask)msg.obj;
                    // Only TensorflowLite builds a backend; other modes leave it unset but still
                    // mark the handler initialized and reply.
                    switch (task.backendMode) {
                        case TensorflowLite:
                            backend = new TensorflowBackend(task.context, task.resourcePath,task.useFloat16,task.width,task.height, false);
                            break;
                        default:
                            break;
                    }
                    TrtcLog.info("TNN", "BACKEND_WHAT_INIT tnnBackendMode = " + task.backendMode);
                    initialized = true;
                    // The reply carries no object; the request handler only needs the event to set
                    // initialized and ready.
                    Message.obtain(task.replyTo,RequestHandler.REQUEST_WHAT_INIT_RESPONSE).sendToTarget();
                    break;
                case BACKEND_WHAT_INFERENCE:
                    // Frames that arrive before init are dropped without a reply.
                    if(!initialized) {
                        TrtcLog.info("TNN", "BACKEND_WHAT_INFERENCE skip");
                        return;
                    }
                    FrameTask frameTask = (FrameTask) msg.obj;
                    long inferenceStartTime = SystemClock.uptimeMillis();
                    // Rewinding sets the task's own position to 0 so the whole frame is read; the
                    // caller's buffer is not moved because submitFrame duplicated it.
                    frameTask.frame.rewind();
                    // No separate preprocessing is timed here: preprocessEndTime is the moment the
                    // backend starts, so the request handler reads the queue wait as preprocessing
                    // time.
                    frameTask.preprocessEndTime = inferenceStartTime;
                    frameTask.result = backend.infer(frameTask.frame);
                    frameTask.inferEndTime = SystemClock.uptimeMillis();
                    frameTask.postprocessEndTime = frameTask.inferEndTime;

                    // Measured from the same start as preprocessEndTime; the request handler sums
                    // it per window to compute the reported average.
                    frameTask.inferenceTime = SystemClock.uptimeMillis()-inferenceStartTime;
                    Message.obtain(frameTask.replyTo, RequestHandler.REQUEST_WHAT_INFERENCE_RESPONSE,frameTask).sendToTarget();
                    break;
                case BACKEND_WHAT_DEINIT:
                    TrtcLog.info("TNN", "BACKEND_WHAT_DEINIT");
                    // The backend is closed before the reply is posted, so listeners are cleared
                    // only after the model is released.
                    backend.close();
                    Message.obtain(((InitTask) msg.obj).replyTo, RequestHandler.REQUEST_WHAT_DEINIT_RESPONSE, null).sendToTarget();
                    // Quitting ends the backend thread, and frames still queued for it are not
                    // processed.
                    getLooper().quit();
                    break;
            }
        }
    }
    /**
     * replyTo is the handler that receives the backend's response message.
     */
    public class TaskMessage {
        Handler replyTo;
    }

    /**
     * Carries the constructor arguments from the request thread to the backend thread;
     * resourcePath is filled in after the model loads.
     */
    public class InitTask extends TaskMessage {
        public InferenceListener listener;
        public Context context;
        public BackendMode backendMode;
        public String resourcePath = null;
        public boolean useFloat16;
        public int width;
        public int height;
    }

    /**
     * Travels from submitFrame to the backend and back; the backend fills result and the timing
     * fields, all in uptime milliseconds.
     */
    public class FrameTask extends TaskMessage {
        public ByteBuffer frame;
        public long timestamp = 0;
        public long startTime = 0;
        public int[] result;
        public long dispatchTime = 0;
        public long preprocessEndTime = 0;
        public long inferEndTime = 0;
        public long postprocessEndTime = 0;
        public long inferenceTime = 0;
    }

    /**
     * Called on the request thread once per completed frame, with the values computed in the
     * inference response.
     */
    public interface InferenceListener {
        void onInferenceData(long dispatchLatency,long preprocessingTime,long inferenceTime,long postprocessingTime,long dispatchTime,long timestamp,int[] result);
    }

    /**
     * Unchecked, so the constructor can throw it without a throws clause.
     */
    class TnnException extends RuntimeException {
        TnnException(String message) {
            super(message);
        }
    }
}
