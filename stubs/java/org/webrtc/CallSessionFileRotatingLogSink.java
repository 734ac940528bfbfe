// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the log lines it is given to one file in a folder of dirPath named after the time the
 * sink starts (yyyyMMdd_HHmmss, one folder a run, as the app's log sender reads them), starting
 * over past maxFileSize. Like the native sink, it gets every line logged until it is disposed.
 */
public class CallSessionFileRotatingLogSink {
  private final File file;
  private final int maxFileSize;
  private final Logging.Severity severity;

  public CallSessionFileRotatingLogSink(String dirPath, int maxFileSize, Logging.Severity severity) {
    File dir = new File(dirPath, new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.ROOT).format(new java.util.Date()));
    dir.mkdirs();
    this.file = new File(dir, "webrtc_log_0");
    this.maxFileSize = maxFileSize;
    this.severity = severity;
    Logging.fileSinks.add(this);
  }

  public synchronized void write(Logging.Severity s, String tag, String msg) {
    if (s.ordinal() < severity.ordinal()) return;
    try (FileWriter w = new FileWriter(file, file.length() < maxFileSize)) {
      w.write(tag + ": " + msg + "\n");
    } catch (IOException e) {
      // the directory may not exist: nothing is kept
    }
  }

  public void dispose() {
    Logging.fileSinks.remove(this);
  }
}
