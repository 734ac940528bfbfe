// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import javax.microedition.khronos.egl.EGLContext;

public class EglBase {
  public static final int[] CONFIG_PLAIN = {0};
  public static final int[] CONFIG_RGBA = {1};
  public static final int[] CONFIG_PIXEL_BUFFER = {2};
  public static final int[] CONFIG_RECORDABLE = {3};

  public static class Context {
    private final Context shared;
    Context(Context shared) { this.shared = shared; }
    public Context getShared() { return shared; }
  }

  private final Context context;
  private boolean hasSurface;
  private boolean released;

  private EglBase(Context sharedContext) { this.context = new Context(sharedContext); }

  public static EglBase create() { return new EglBase(null); }
  public static EglBase create(Context sharedContext) { return new EglBase(sharedContext); }
  /**
   * configAttributes is ignored and the CONFIG_ arrays are one-value markers; in WebRTC they are
   * EGL attribute lists that choose the config.
   */
  public static EglBase create(Context sharedContext, int[] configAttributes) { return new EglBase(sharedContext); }

  public Context getEglBaseContext() { return context; }
  public void createDummyPbufferSurface() { checkNotReleased(); hasSurface = true; }
  public void createPbufferSurface(int width, int height) { checkNotReleased(); hasSurface = true; }
  public void createSurface(Object surface) { checkNotReleased(); hasSurface = true; }
  public boolean hasSurface() { return hasSurface; }
  public void releaseSurface() { hasSurface = false; }
  public void makeCurrent() {
    checkNotReleased();
    if (!hasSurface) throw new RuntimeException("No EGLSurface - can't make current");
  }
  public void detachCurrent() {}
  public void swapBuffers() { checkNotReleased(); }
  public void release() { releaseSurface(); released = true; }
  private void checkNotReleased() { if (released) throw new RuntimeException("This object has been released"); }
}
