// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere; the Ogg/Opus capture (voice input) reads the phone's
// microphone.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PeerConnectionFactory {
  public static class Options {
    public int networkIgnoreMask;
    public boolean disableEncryption;
    public boolean disableNetworkMonitor;
  }

  private static boolean androidGlobalsInitialized;
  private static String fieldTrials = "";
  private static String trtcMediaConfig;
  private static boolean tracing;
  private static int maxNumFd;

  private final Options options;
  private final List<PeerConnection> peerConnections = new ArrayList<>();
  private EglBase.Context localEglContext;
  private EglBase.Context remoteEglContext;
  private String mediaEngineConfig;
  private boolean audioInputMute;
  private boolean agc2Enabled;
  private boolean swAecEnabled;
  private WebRtcAudioManagerRoutes dynamicRoutes = new WebRtcAudioManagerRoutes();
  private int audioRecorderCount = 1;
  private OggOpusFrameListener oggOpusListener;
  private String oggOpusPath;
  private boolean disposed;

  /** The audio device routes last given to the factory. */
  public static class WebRtcAudioManagerRoutes {
    public org.webrtc.voiceengine.WebRtcAudioManager.DeviceRoute input;
    public org.webrtc.voiceengine.WebRtcAudioManager.DeviceRoute output;
  }

  public PeerConnectionFactory(Options options) {
    if (!androidGlobalsInitialized) {
      throw new IllegalStateException("initializeAndroidGlobals was not called");
    }
    this.options = options;
  }

  public static boolean initializeAndroidGlobals(Context context, boolean initializeAudio, boolean initializeVideo,
      boolean videoHwAcceleration) {
    // Only whether a context was given is recorded in this stub; WebRTC also loads and initializes
    // its native audio and video layers here.
    androidGlobalsInitialized = context != null;
    return androidGlobalsInitialized;
  }

  public static void initializeFieldTrials(String trials) { fieldTrials = trials; }
  public static String getFieldTrials() { return fieldTrials; }
  public static void initializeInternalTracer() {}
  public static void shutdownInternalTracer() { tracing = false; }
  /**
   * No trace file is written to the path in this stub, unlike WebRTC, which records its native
   * tracing there.
   */
  public static boolean startInternalTracingCapture(String path) { tracing = path != null; return tracing; }
  public static void stopInternalTracingCapture() { tracing = false; }
  public static void updateTrtcMediaConfig(String json) { trtcMediaConfig = json; }
  public static String getTrtcMediaConfig() { return trtcMediaConfig; }
  public static void nativeSetMaxNumFd(int max) { maxNumFd = max; }

  private void checkNotDisposed() {
    if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed.");
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, MediaConstraints constraints,
      PeerConnection.Observer observer) {
    checkNotDisposed();
    PeerConnection pc = new PeerConnection(this, config, observer);
    synchronized (peerConnections) { peerConnections.add(pc); }
    return pc;
  }

  void onPeerConnectionDisposed(PeerConnection pc) {
    synchronized (peerConnections) { peerConnections.remove(pc); }
  }

  public MediaStream createLocalMediaStream(String label) { checkNotDisposed(); return new MediaStream(label); }
  public AudioSource createAudioSource(MediaConstraints constraints) { checkNotDisposed(); return new AudioSource(); }
  /**
   * The source is ignored here and in createVideoTrack, so the track is not bound to it, unlike
   * WebRTC, where the track carries that source's media.
   */
  public AudioTrack createAudioTrack(String id, AudioSource source) { checkNotDisposed(); return new AudioTrack(id); }
  public VideoSource createVideoSource(VideoCapturer capturer) { checkNotDisposed(); return new VideoSource(capturer); }
  public VideoTrack createVideoTrack(String id, VideoSource source) { checkNotDisposed(); return new VideoTrack(id); }

  public void setSharedEglContexts(EglBase.Context localContext, EglBase.Context remoteContext) {
    this.localEglContext = localContext;
    this.remoteEglContext = remoteContext;
  }

  public void createMediaEngine(String configJson) { mediaEngineConfig = configJson; }
  public void releaseMediaEngine() { mediaEngineConfig = null; }
  public boolean hasMediaEngine() { return mediaEngineConfig != null; }

  public synchronized boolean isAudioInputMute() { return audioInputMute; }
  public synchronized void setAudioInputMute(boolean mute) { audioInputMute = mute; }
  public synchronized void enableAgc2InRuntime(boolean enable) { agc2Enabled = enable; }
  public synchronized boolean isAgc2Enabled() { return agc2Enabled; }
  public synchronized void enableSwAecInRuntime(boolean enable) { swAecEnabled = enable; }
  public synchronized boolean isSwAecEnabled() { return swAecEnabled; }
  public synchronized void setDynamicAudioInput(org.webrtc.voiceengine.WebRtcAudioManager.DeviceRoute route) { dynamicRoutes.input = route; }
  public synchronized void setDynamicAudioOutput(org.webrtc.voiceengine.WebRtcAudioManager.DeviceRoute route) { dynamicRoutes.output = route; }
  public synchronized org.webrtc.voiceengine.WebRtcAudioManager.DeviceRoute getDynamicOutput() { return dynamicRoutes.output; }
  public synchronized org.webrtc.voiceengine.WebRtcAudioManager.DeviceRoute getDynamicInput() { return dynamicRoutes.input; }
  public synchronized void recreateAudioRecorder() { audioRecorderCount++; }

  /** {last stats JSON, whether it is valid}: no media flowed, so nothing is valid. */
  public synchronized Object[] getLastNetworkStats() { return new Object[] {"", false}; }

  /**
   * The phone's microphone (android.media.AudioRecord) read in 20 ms blocks of 16 kHz mono PCM,
   * each handed to the listener as a frame until capturing stops: this stand-in has no Opus encoder.
   */
  public synchronized void startCapturingOggOpusFrame(String path, OggOpusFrameListener listener) {
    oggOpusPath = path;
    oggOpusListener = listener;
    Thread capture = new Thread(() -> captureOggOpusFrames(listener), "ogg-opus-capture");
    capture.setDaemon(true);
    capture.start();
  }

  private void captureOggOpusFrames(OggOpusFrameListener listener) {
    int rate = 16000;
    byte[] block = new byte[rate / 50 * 2];
    android.media.AudioRecord mic = new android.media.AudioRecord(android.media.MediaRecorder.AudioSource.MIC, rate,
        android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT, block.length * 4);
    try {
      mic.startRecording();
      while (true) {
        int read = mic.read(block, 0, block.length);
        synchronized (this) {
          if (oggOpusListener != listener) return;
          if (read > 0) listener.OnOggOpusFramePrepared(java.util.Arrays.copyOf(block, read));
        }
        // the phone's AudioRecord answers at once, a device's after the block's time (parkNanos: Robolectric
        // turns Thread.sleep into a jump of its clock)
        java.util.concurrent.locks.LockSupport.parkNanos(20_000_000L);
      }
    } finally {
      mic.release();
    }
  }
  public synchronized void stopCapturingOggOpusFrame() {
    oggOpusPath = null;
    oggOpusListener = null;
  }

  public void dispose() {
    List<PeerConnection> pcs;
    synchronized (peerConnections) {
      pcs = new ArrayList<>(peerConnections);
      peerConnections.clear();
    }
    for (PeerConnection pc : pcs) pc.close();
    disposed = true;
  }
}
