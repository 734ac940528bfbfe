/*
 * Builds and holds the engine's long-lived parts. initialize loads the native WebRTC library and
 * starts two HandlerThreads whose loopers go to the call and camera managers. It then creates the
 * media config and the audio, AR, interaction and group session managers in a fixed order. Callers
 * needing a PeerConnectionFactory go through acquireSharedFactory and releaseSharedFactory, which
 * keep a reference count under the sharedFactory lock: the first acquire builds the factory with
 * its camera and screen video objects, a later video request upgrades a voice-only factory, and
 * the last release disposes all of it.
 */
package com.skt.trtc;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.GlUtil;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import com.skt.trtc.ar.ArController;
import com.skt.trtc.call.CallEngine;
import com.skt.trtc.camera.CameraCapturer;
import com.skt.trtc.session.GroupSessionFactory;
import com.skt.trtc.tnn.TnnEngine;
import com.skt.trtc.utils.Analytics;
import com.skt.trtc.view.ScreenCapturer;

/**
 * Process-wide singleton that owns the two worker threads, the managers built by initialize, the
 * lazily created root EGL context and one reference-counted shared PeerConnectionFactory.
 */
public class EngineFactory {

  private static final String TAG = "EngineFactory";

  /**
   * Gates the internal event tracer in createFactory; it only has effect together with debugMode.
   */
  private static boolean tracerEnabled;
  /**
   * Gates Analytics start-up in initialize; like the tracer flag it only matters when debugMode is
   * also true.
   */
  private static boolean debugToolsEnabled;

  /**
   * Read once by the constructor into GlUtil.DEBUG, so a change made after the first getInstance
   * call no longer reaches GlUtil, though the other debugMode checks read it each time.
   */
  public static boolean debugMode;
  /**
   * Filled by initialize from the server_type string resource; null until then.
   */
  public static String serverType;

  /**
   * Static and set by initialize to the application context, so no Activity is held for the life
   * of the process.
   */
  private static Context appContext = null;

  private HandlerThread callManagerThread = null;
  private HandlerThread cameraManagerThread = null;
  private MediaConfig mediaConfig = null;
  private EglBase eglBase = null;
  private CallManager callManager = null;
  private CallAudioManager audioManager = null;
  private CameraManager cameraManager = null;
  private ArContentsManagerImpl arManager = null;
  private InteractionMsgManager interactionMsgManager = null;
  private GroupSessionFactory groupSessionFactory = null;

  /**
   * Also serves as the lock object returned by getLock, guarding refCount and every create or
   * release of the shared media objects.
   */
  private final SharedPeerConnectionFactory sharedFactory;

  private EngineFactory() {
    sharedFactory = new SharedPeerConnectionFactory();
    GlUtil.DEBUG = EngineFactory.debugMode;
  }

  public enum InitResult {
    SUCCESS,
    FAIL,
    NOTFOUNDLIB
  }

  private boolean loadNativeLibrary() {
    try {
      // Must succeed before any PeerConnectionFactory call in initialize or createFactory, since
      // those go into this native library.
      System.loadLibrary("jingle_peerconnection_so");
    } catch (UnsatisfiedLinkError e) {
      if (debugMode) {
        Log.e(TAG, String.format("%s:%s","libjingle_peerconnection_so", e.toString()));
      }
      return false;
    }
    return true;
  }

  /**
   * Holds singleton instance
   *
   */
  private static class InstanceHolder {
    /**
     * Class initialization runs once, on the first getInstance call, so the private constructor
     * runs exactly once without explicit locking.
     */
    private static final EngineFactory INSTANCE = new EngineFactory();
  }

  public static EngineFactory getInstance() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Checks only the call manager worker thread; it logs its id, state, interrupt flag and
   * liveness, then throws if the thread is missing, dead, interrupted or terminated.
   */
  void checkWorkThreadsIfStuck() {
    final Thread inst;
    StringBuilder logMsg;
    ArrayList<String> isStuckThreads;
    String exmsg = "checkWorkThreadsIfStuckException";

    logMsg = new StringBuilder();
    isStuckThreads = new ArrayList<>();

    inst = callManagerThread;
    logMsg.append(String.format("%s:%s,",            "tname", "trtc.CallManager.JobHandler"));
    if (inst != null) {
      logMsg.append(String.format("%s:%s,",          "id", inst.getId()));
      Thread.State state = inst.getState();
      logMsg.append(String.format("%s:%s,",          "state", state));
      boolean interrupted = inst.isInterrupted();
      logMsg.append(String.format("%s:%s,",          "interrupted", interrupted));
      boolean isAlive = inst.isAlive();
      logMsg.append(String.format("%s:%s,",          "isAlive", isAlive));
      logMsg.append(String.format("%s:%s",          "toString", inst.toString()));
      // A thread counts as stuck when any one of these holds; a merely blocked or waiting thread
      // passes.
      if (!isAlive || interrupted || state == Thread.State.TERMINATED) {
        isStuckThreads.add("trtc.CallManager.JobHandler");
      }
    } else {
      logMsg.append(String.format("%s:%s",          "thread", "null"));
      isStuckThreads.add("trtc.CallManager.JobHandler");
      isStuckThreads.add("trtc.CallManager.JobHandler");
    }

    TrtcLog.info(TAG, String.format("%s{%s}", exmsg, logMsg.toString()));

    if (!isStuckThreads.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (String e: isStuckThreads) {
        sb.append(e);
        sb.append(",");
      }

      // Drops the trailing separator, e.g. "a,b," becomes "a,b" before it goes into the exception
      // message.
      if (sb.length() > 0)
        sb.setLength(sb.length()-",".length());

      // Unchecked, so the caller's thread dies unless the caller catches it.
      throw new RuntimeException(String.format("%s : The critical problem is in %s", exmsg, sb.toString()));
    }
  }

  /**
   * Dump config info in debug mode.
   */
  public void dumpConfig() {
    // Needs initialize to have built mediaConfig; before that the call does nothing.
    if (EngineFactory.debugMode && mediaConfig != null) {
      mediaConfig.getStaticVariables().dump();
    }
  }

  public Context getContext() {
    return appContext;
  }

  public ArController getArManager() {
    return arManager;
  }

  public CallAudioManager getAudioManager() {
    return audioManager;
  }

  public CallEngine getCallManager() {
    return callManager;
  }

  public CameraCapturer getCameraManager() {
    return cameraManager;
  }

  public GroupSessionFactory getGroupSessionFactory() {
    return groupSessionFactory;
  }

  public InteractionMsgManager getInteractionMsgManager() { return this.interactionMsgManager; }

  public MediaConfig getMediaConfig() {
    return this.mediaConfig;
  }

  /**
   * Created lazily on first call and then reused, so every caller shares one root EGL context;
   * createFactory calls this while holding the sharedFactory lock, so that lock is taken before
   * this one.
   */
  public EglBase.Context getRootEglContext() {
    synchronized (this) {
      if (eglBase == null) {
        long startTime = System.currentTimeMillis();
        eglBase = EglBase.create();
        TrtcLog.info(TAG, "EF:Creating root egl base context - elapse: " + (System.currentTimeMillis()-startTime));
      }

      return eglBase.getEglBaseContext();
    }
  }

  /**
   * Non-static inner class, so it reads EngineFactory's appContext, mediaConfig and cameraManager
   * directly. All fields change only under getLock() when reached through acquireSharedFactory and
   * releaseSharedFactory.
   */
  class SharedPeerConnectionFactory {
    private PeerConnectionFactory factory;
    private CameraVideoCapturer cameraCapturer;
    private ScreenCapturer localRenderer;
    private VideoSource cameraVideoSource;
    private VideoTrack cameraVideoTrack;
    private VideoSource sharedVideoSource;
    private VideoTrack sharedVideoTrack;
    /**
     * Number of acquireSharedFactory calls not yet matched by releaseSharedFactory; the factory
     * exists only while this is above zero.
     */
    private int refCount = 0;
    /**
     * Looper of the thread that started the tracer, kept so releaseFactory can stop the tracer on
     * that same thread.
     */
    private Looper tracerLooper;
    private boolean voiceOnly = false;

    /**
     * Needs initialize to have completed, otherwise returns false. When voiceOnly is true, no
     * camera or video objects are created. On any failure, factory and voiceOnly are left
     * unchanged.
     */
    private boolean createFactory(boolean voiceOnly) {
      TrtcLog.info(TAG, "EF:SPCF:create()");
      EglBase.Context rootEglContext = getRootEglContext();
      if (!(appContext != null
              && mediaConfig != null
              && rootEglContext != null
              && cameraManager != null)) {
        TrtcLog.error(TAG, "EF:SPCF:create() failure - EngineFactory is not initialized normally.");
        return false;
      }

      // The tracer starts only in debug mode with tracerEnabled and when the calling thread has a
      // Looper; the assignment records that Looper as a side effect of the test.
      if (EngineFactory.debugMode && tracerEnabled && (tracerLooper = Looper.myLooper()) != null) {
        TrtcLog.info(TAG, "EF:SPCF:create() - Start internal tracer. CL= " + tracerLooper);
        PeerConnectionFactory.initializeInternalTracer();
        // 0 is PackageManager.PERMISSION_GRANTED, so capture to a file only begins with storage
        // write permission; without it the tracer is initialized but captures nothing.
        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
          String tracePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "trtc_logs" + File.separator + "trace";
          File dir = new File(tracePath);
          if (!dir.exists()) {
            dir.mkdirs();
          }
          PeerConnectionFactory.startInternalTracingCapture(String.format("/sdcard/trtc_logs/%s/trtc_eventtrace_%s.log", "trace", new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date())));
        }
      }

      // Field trials are concatenated as Name/Group/ pairs and must be set before the factory is
      // constructed.
      String field_trials = "";
      field_trials += "WebRTC-ImprovedBitrateEstimate/Enabled/";
      field_trials += "WebRTC-IntelVP8/Enabled/";
      PeerConnectionFactory.initializeFieldTrials(field_trials);

      if (!PeerConnectionFactory.initializeAndroidGlobals(appContext, true, true, true)) {
        TrtcLog.error(TAG, "EF:SPCF:create() failure - PeerConnectionFactory.initializeAndroidGlobals failed.");
        return false;
      }

      TrtcLog.info(TAG, "EF:SPCF:create() - new PeerConnectionFactory - isVoiceOnly: " + voiceOnly);

      PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
      PeerConnectionFactory factory = new PeerConnectionFactory(options);
      MediaConfig.StaticVariables msv = mediaConfig.getStaticVariables();
      if (msv.isVideoBufferHwAccelerated()) {
        TrtcLog.info(TAG, "EF:SPCF:create() - setSharedEglContexts: rootEglContext= " + rootEglContext +
                ", isVideoBufferHwAccelerated= " + msv.isVideoBufferHwAccelerated());
        // The same root context is passed for both arguments so hardware video buffers share the
        // context made by getRootEglContext.
        factory.setSharedEglContexts(rootEglContext, rootEglContext);
      }
      if (!voiceOnly) {
        if (!createCameraInterfaces(factory)) {
          // Disposing here keeps a half-built factory from lingering; the fields still hold their
          // old values.
          factory.dispose();
          return false;
        }
        createVideoInterfaces(factory);
      }

      // Both fields are assigned only after every step succeeded.
      this.voiceOnly = voiceOnly;
      this.factory = factory;

      TrtcLog.info(TAG, "EF:SPCF:create() - DONE");
      return true;
    }

    private boolean createCameraInterfaces(PeerConnectionFactory factory) {
      // Each object is built only when null, so this can run again to upgrade a voice-only factory
      // or retry after a failed attempt without duplicating what exists.
      if (cameraCapturer == null) {
        TrtcLog.info(TAG, "EF:SPCF:createCameraInterfaces() - Creating camera video capturer.");
        MediaConfig.StaticVariables msv = mediaConfig.getStaticVariables();
        cameraCapturer = CameraManager.createCameraCapturer(
                appContext, msv.isCamera2APISupported(),
                msv.isCamera1CaptureToTexture(),
                msv.getCamera2DeviceTemplate(),
                msv.isExactlySameFpsPreferred(),
		cameraManager.getCameraEventsHandler()
        );

        if (cameraCapturer == null) {
          TrtcLog.error(TAG, "EF:SPCF:createCameraInterfaces() failure - failed to create camera video capturer.");
          return false;
        }
        TrtcLog.info(TAG, "EF:SPCF:createCameraInterfaces() - camera video capturer created.");
      }

      if (cameraVideoSource == null) {
        TrtcLog.info(TAG, "EF:SPCF:createCameraInterfaces() - Creating camera video source.");
        // The source is built from the capturer before its surface texture helper is checked
        // below.
        cameraVideoSource = factory.createVideoSource(cameraCapturer);
        TrtcLog.info(TAG, "EF:SPCF:createCameraInterfaces() - camera video source created. You can start videoCapturer(videoCapturer.startCapture()) from now on.");
      }

      // On either helper check failure the source and capturer are disposed and nulled so a later
      // call builds them again; getSurfaceHandler depends on both being present.
      if (cameraCapturer.getSurfaceTextureHelper() == null) {
        TrtcLog.error(TAG, "EF:SPCF:createCameraInterfaces() failure - failed to get surface texture helper.");
        cameraVideoSource.dispose();
        cameraVideoSource = null;
        cameraCapturer.dispose();
        cameraCapturer = null;
        return false;
      }
      if (cameraCapturer.getSurfaceTextureHelper().getHandler() == null) {
        TrtcLog.error(TAG, "EF:SPCF:createCameraInterfaces() failure - failed to get surface texture helper handler.");
        cameraVideoSource.dispose();
        cameraVideoSource = null;
        cameraCapturer.dispose();
        cameraCapturer = null;
        return false;
      }

      if (cameraVideoTrack == null) {
        TrtcLog.info(TAG, "EF:SPCF:createCameraInterfaces() - Creating camera video track.");
        // Created only once; a later retry keeps the existing track.
        cameraVideoTrack = factory.createVideoTrack("ARDAMSv0", cameraVideoSource);
        cameraVideoTrack.setEnabled(true);
        TrtcLog.info(TAG, "EF:SPCF:createCameraInterfaces() - cameraVideoTrack enabled. You can add a local video renderer from now on.");
      }

      return true;
    }

    /**
     * ScreenCapturer wraps cameraCapturer, so this must run after createCameraInterfaces has
     * succeeded.
     */
    private void createVideoInterfaces(PeerConnectionFactory factory) {
      if (localRenderer == null) {
        // Wraps the camera capturer, so cameraCapturer must be non-null here.
        localRenderer = new ScreenCapturer(cameraCapturer);
      }

      if (sharedVideoSource == null) {
        sharedVideoSource = factory.createVideoSource(localRenderer);
      }

      if (sharedVideoTrack == null) {
        sharedVideoTrack =
                factory.createVideoTrack("ARDAMSv0", sharedVideoSource);
      }

      // Runs on every call, so the track is re-enabled even when it already existed.
      sharedVideoTrack.setEnabled(true);
    }

    private void releaseFactory() {
      long startTime = System.currentTimeMillis();
      TrtcLog.info(TAG, "EF:SPCF:release()");

      // Video objects go first because the ScreenCapturer wraps the camera capturer released next.
      releaseVideoInterfaces();
      releaseCameraInterfaces();

      if (factory != null) {
        TrtcLog.info(TAG, "EF:SPCF:release() - disposing peer connection factory.");
        factory.dispose();
        factory = null;
      }
      if (EngineFactory.debugMode && tracerLooper != null) {
        TrtcLog.info(TAG, "EF:SPCF:release() - Stop internal tracer. CL= " + tracerLooper + ", RL= " + Looper.myLooper());
        Runnable tracerStopper = new Runnable() {
          @Override
          public void run() {
            PeerConnectionFactory.stopInternalTracingCapture();
            PeerConnectionFactory.shutdownInternalTracer();
          }
        };
        // The tracer is stopped on the thread that started it; from another thread it is posted,
        // so it may finish after this method returns.
        if (tracerLooper == Looper.myLooper()) {
          tracerStopper.run();
        } else {
          Handler h = new Handler(tracerLooper);
          h.post(tracerStopper);
        }
        tracerLooper = null;
      }

      TrtcLog.info(TAG, "EF:SPCF:release() - DONE " + (System.currentTimeMillis() - startTime));
    }

    private void releaseCameraInterfaces() {
      if (cameraCapturer != null) {
        TrtcLog.info(TAG, "EF:SPCF:releaseCameraInterfaces() - disposing camera video capturer.");
        cameraCapturer.dispose();
        cameraCapturer = null;
      }
      if (cameraVideoTrack != null) {
        TrtcLog.info(TAG, "EF:SPCF:releaseCameraInterfaces() - disposing camera video track.");
        cameraVideoTrack.dispose();
        cameraVideoTrack = null;
      }
      if (cameraVideoSource != null) {
        TrtcLog.info(TAG, "EF:SPCF:releaseCameraInterfaces() - disposing camera video source.");
        cameraVideoSource.dispose();
        cameraVideoSource = null;
      }
    }

    private void releaseVideoInterfaces() {
      if (localRenderer != null) {
        localRenderer.dispose();
        localRenderer = null;
      }

      if (sharedVideoTrack != null) {
        sharedVideoTrack.dispose();
        sharedVideoTrack = null;
      }

      if (sharedVideoSource != null) {
        sharedVideoSource.dispose();
        sharedVideoSource = null;
      }
    }

    CameraVideoCapturer getCameraCapturer() {
      return this.cameraCapturer;
    }

    VideoTrack getCameraVideoTrack() {
      return this.cameraVideoTrack;
    }

    /**
     * Valid only while camera interfaces exist; for a voice-only or released factory
     * cameraCapturer is null and this call throws.
     */
    Handler getSurfaceHandler() {
      return cameraCapturer.getSurfaceTextureHelper().getHandler();
    }

    PeerConnectionFactory getFactory() {
      return this.factory;
    }

    ScreenCapturer getLocalRenderer() {
      return this.localRenderer;
    }

    VideoTrack getSharedVideoTrack() {
      return this.sharedVideoTrack;
    }

    boolean isInUse() {
      return this.refCount > 0;
    }

    boolean isVoiceOnly() {
      return this.voiceOnly;
    }
  }

  Object getLock() {
    return this.sharedFactory;
  }

  /**
   * Returns null on failure without changing refCount. The factory is never downgraded: e.g. A
   * acquires voice-only (refCount 1), B acquires with video, camera and video objects are added
   * and voiceOnly becomes false (refCount 2); a later voice-only caller gets that same
   * video-capable factory.
   */
  SharedPeerConnectionFactory acquireSharedFactory(boolean voiceOnly) {
    synchronized (getLock()) {
      if (sharedFactory.refCount == 0) {
        if (EngineFactory.debugMode) {
          // Uses mediaConfig, so initialize must have completed before the first acquire.
          mediaConfig.writeSetting();
        }
        if (!sharedFactory.createFactory(voiceOnly)) {
          return (null);
        }
      } else if (sharedFactory.isVoiceOnly() && !voiceOnly) {
        if (!sharedFactory.createCameraInterfaces(sharedFactory.getFactory())) {
          return (null);
        }
        sharedFactory.createVideoInterfaces(sharedFactory.getFactory());
        // Set only after both camera and video objects exist, so a failed upgrade leaves the
        // factory voice-only.
        sharedFactory.voiceOnly = false;
      }
      sharedFactory.refCount++;
      TrtcLog.info(TAG, "[GET] sharedPeerConnectionFactory.refCount= " + sharedFactory.refCount);
      return sharedFactory;
    }
  }

  /**
   * Each call must match one successful acquire; a release at zero is ignored. Reaching zero
   * disposes everything, and the next acquire rebuilds from scratch.
   */
  void releaseSharedFactory() {
    synchronized (getLock()) {
      if (sharedFactory.refCount > 0) {
        sharedFactory.refCount--;
        TrtcLog.info(TAG, "[RELEASE] sharedPeerConnectionFactory.refCount= " + sharedFactory.refCount);
        if (sharedFactory.refCount == 0) {
          sharedFactory.releaseFactory();
        }
      }
    }
  }

  /**
   * Per-call timing helper for initialize. enabled is always true here, so every step is logged
   * and stored.
   */
  private class StartupProfiler {
    private long workerHandlerThreadTime = 0;
    private long mediaConfigTime = 0;
    private long callManagerTime = 0;
    private long audioManagerTime = 0;
    private long cameraManagerTime = 0;
    private long arContentsManagerTime = 0;
    private long totalTime = 0;
    private boolean enabled = true;
    private long[] stepStarts = new long[2];

    void markStep(int step) {
      if (enabled)
        stepStarts[step] = System.currentTimeMillis();
    }

    long logStepElapsed(int step, String label) {
      if (enabled) {
        // Elapsed time is measured from the last markStep on the same slot, e.g. a start of 1000
        // ms and a current time of 1042 ms logs 42.
        long elapsed = System.currentTimeMillis() - stepStarts[step];
        TrtcLog.info(TAG, label + " - elapse: " + elapsed);
        return elapsed;
      } else {
        return 0;
      }
    }

    void logResults() {
      TrtcLog.info(TAG, "============ 'EngineFactory' Profiling Results ============");
      TrtcLog.info(TAG, "init_worker_handler_thread  : " + workerHandlerThreadTime);
      TrtcLog.info(TAG, "init_media_config           : " + mediaConfigTime);
      TrtcLog.info(TAG, "init_call_manager           : " + callManagerTime);
      TrtcLog.info(TAG, "init_audio_manager          : " + audioManagerTime);
      TrtcLog.info(TAG, "init_camera_manager         : " + cameraManagerTime);
      TrtcLog.info(TAG, "init_ar_contents_manager    : " + arContentsManagerTime);
      TrtcLog.info(TAG, "total                       : " + totalTime);
      TrtcLog.info(TAG, "===========================================================");
    }
  }

  /**
   * The order is required. The native library must be loaded before any PeerConnectionFactory
   * call. The worker threads must exist before the managers receive their loopers. mediaConfig
   * must be built before the call, camera and AR managers, and interactionMsgManager before arManager.
   * An early NOTFOUNDLIB or FAIL leaves the fields set so far in place.
   */
  public InitResult initialize(final Context context) {
    TrtcLog.info(TAG, "EF:initialize()");
    final StartupProfiler sp = new StartupProfiler();
    // slot 0 measures the total time, slot 1 each single step
    sp.markStep(0);

    // The application context outlives any Activity that calls this.
    appContext = context.getApplicationContext();
    serverType = context.getString(R.string.server_type);

    if (!loadNativeLibrary()) {
      return InitResult.NOTFOUNDLIB;
    }

    // Both flags must be set; neither alone starts Analytics.
    if (EngineFactory.debugMode && EngineFactory.debugToolsEnabled) {
      Analytics.getInstance().init(context);
    }

    TnnEngine.checkCapability(appContext);

    sp.markStep(1);
    this.callManagerThread = new HandlerThread("trtc.CallManager.JobHandler");
    this.callManagerThread.start();
    // HandlerThread.getLooper waits until the thread has prepared its Looper and returns null only
    // if the thread is no longer alive.
    if (this.callManagerThread.getLooper() == null) {
      TrtcLog.error(TAG, "EF:initialize() failure - callManagerJobHandlerThread looper is null.");
      return InitResult.FAIL;
    }

    this.cameraManagerThread = new HandlerThread("trtc.CameraManager.JobHandler");
    this.cameraManagerThread.start();
    if (this.cameraManagerThread.getLooper() == null) {
      TrtcLog.error(TAG, "EF:initialize() failure - cameraManagerJobHandlerThread looper is null.");
      return InitResult.FAIL;
    }
    sp.workerHandlerThreadTime = sp.logStepElapsed(1, "EF:initialize() - Initializing job handler thread pool");

    sp.markStep(1);
    this.mediaConfig = new MediaConfig(appContext);
    sp.mediaConfigTime = sp.logStepElapsed(1, "EF:initialize() - Initializing media config");

    // Pushes the JSON media config to the native layer before any manager or shared factory is
    // built.
    PeerConnectionFactory.updateTrtcMediaConfig(this.mediaConfig.getTRTCConfigInJson());

    sp.markStep(1);
    this.callManager = new CallManager(appContext, this.mediaConfig, this.callManagerThread.getLooper());
    sp.callManagerTime = sp.logStepElapsed(1, "EF:initialize() - Initializing call manager");

    sp.markStep(1);
    this.audioManager = new CallAudioManager(appContext);
    sp.audioManagerTime = sp.logStepElapsed(1, "EF:initialize() - Initializing audio manager");

    sp.markStep(1);
    this.cameraManager = new CameraManager(appContext, this.mediaConfig, this.cameraManagerThread.getLooper());
    sp.cameraManagerTime = sp.logStepElapsed(1, "EF:initialize() - Initializing camera manager");

    this.interactionMsgManager = new InteractionMsgManager();

    sp.markStep(1);
    // Needs callManager and interactionMsgManager already built, which is why those steps come
    // first.
    this.arManager = new ArContentsManagerImpl(appContext, this.mediaConfig, this.callManager, this.interactionMsgManager);
    sp.arContentsManagerTime = sp.logStepElapsed(1, "EF:Initializing ar contents manager");

    this.groupSessionFactory = new GroupSessionManagerImpl();

    if (EngineFactory.debugMode) {
        sp.markStep(1);
        mediaConfig.writeSetting();
    }
    sp.logStepElapsed(1, "EF:initialize() - Initializing ar contents manager");
    // Slot 0 was marked at the start, so this covers every step including library loading.
    sp.totalTime = sp.logStepElapsed(0, "EF:initialize() - Total");

    sp.logResults();

    return InitResult.SUCCESS;
  }
}
