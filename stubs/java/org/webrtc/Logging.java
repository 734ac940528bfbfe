// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import android.util.Log;

public class Logging {
  public enum Severity { LS_SENSITIVE, LS_VERBOSE, LS_DEBUG, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

  public interface DirectLogSinkListener {
    void onLogMessage(Severity severity, String tag, String msg);
  }

  private static volatile DirectLogSinkListener sink;
  static final java.util.List<CallSessionFileRotatingLogSink> fileSinks = new java.util.concurrent.CopyOnWriteArrayList<>();
  private static volatile Severity minSeverity = Severity.LS_NONE;

  /**
   * Here this only sets the level for android.util.Log output; in WebRTC this call switches on its
   * native logging at that level.
   */
  public static void enableLogToDebugOutput(Severity severity) { minSeverity = severity; }
  public static void setDirectLogSinkListener(DirectLogSinkListener listener) { sink = listener; }

  public static void log(Severity severity, String tag, String message) {
    DirectLogSinkListener l = sink;
    if (l != null) {
      l.onLogMessage(severity, tag, message);
    }
    for (CallSessionFileRotatingLogSink f : fileSinks) {
      f.write(severity, tag, message);
    }
    if (minSeverity == Severity.LS_NONE || severity.ordinal() < minSeverity.ordinal()) {
      return;
    }
    switch (severity) {
      case LS_ERROR: Log.e(tag, message); break;
      case LS_WARNING: Log.w(tag, message); break;
      case LS_INFO: Log.i(tag, message); break;
      default: Log.d(tag, message); break;
    }
  }

  public static void d(String tag, String message) { log(Severity.LS_DEBUG, tag, message); }
  public static void e(String tag, String message) { log(Severity.LS_ERROR, tag, message); }
  public static void i(String tag, String message) { log(Severity.LS_INFO, tag, message); }
  public static void v(String tag, String message) { log(Severity.LS_VERBOSE, tag, message); }
  public static void w(String tag, String message) { log(Severity.LS_WARNING, tag, message); }
}
