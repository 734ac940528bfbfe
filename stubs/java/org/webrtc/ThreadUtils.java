// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {
  public static class ThreadChecker {
    private Thread thread = Thread.currentThread();

    public void checkIsOnValidThread() {
      if (thread == null) thread = Thread.currentThread();
      if (Thread.currentThread() != thread) throw new IllegalStateException("Wrong thread");
    }
    public void detachThread() { thread = null; }
  }

  public static void checkIsOnMainThread() {
    if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
      throw new IllegalStateException("Not on main thread!");
    }
  }

  /**
   * Time left is counted on the wall clock (System.currentTimeMillis), whereas the library counts
   * it with SystemClock.elapsedRealtime. A clock change during an interrupted wait can therefore
   * shorten or stretch the time that remains.
   */
  public static boolean awaitUninterruptibly(CountDownLatch latch, long timeoutMs) {
    final long end = System.currentTimeMillis() + timeoutMs;
    boolean wasInterrupted = false;
    boolean result = false;
    long left = timeoutMs;
    while (true) {
      try {
        result = latch.await(left, TimeUnit.MILLISECONDS);
        break;
      } catch (InterruptedException e) {
        wasInterrupted = true;
        left = end - System.currentTimeMillis();
        if (left <= 0) break;
      }
    }
    if (wasInterrupted) Thread.currentThread().interrupt();
    return result;
  }

  public static void awaitUninterruptibly(CountDownLatch latch) {
    boolean wasInterrupted = false;
    while (true) {
      try {
        latch.await();
        break;
      } catch (InterruptedException e) {
        wasInterrupted = true;
      }
    }
    if (wasInterrupted) Thread.currentThread().interrupt();
  }

  /** Runs r on the handler's thread ahead of queued work and waits for it. */
  public static void invokeAtFrontUninterruptibly(Handler handler, final Runnable r) {
    if (handler.getLooper().getThread() == Thread.currentThread()) {
      r.run();
      return;
    }
    final CountDownLatch done = new CountDownLatch(1);
    final RuntimeException[] error = new RuntimeException[1];
    handler.postAtFrontOfQueue(new Runnable() {
      @Override public void run() {
        try {
          r.run();
        } catch (RuntimeException e) {
          error[0] = e;
        }
        done.countDown();
      }
    });
    awaitUninterruptibly(done);
    // The runnable's own RuntimeException is rethrown unchanged, whereas the library wraps what it
    // caught in a new RuntimeException.
    if (error[0] != null) throw error[0];
  }
}
