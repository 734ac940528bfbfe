// Plain stand-in for the WebRTC fork's Java API (org.webrtc), pure Java, no native code: only the
// members the engine calls. Media goes nowhere.
package org.webrtc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Writes the log lines it is given to one file in dirPath, starting over past maxFileSize. */
public class CallSessionFileRotatingLogSink {
  private final File file;
  private final int maxFileSize;
  private final Logging.Severity severity;

  public CallSessionFileRotatingLogSink(String dirPath, int maxFileSize, Logging.Severity severity) {
    this.file = new File(dirPath, "webrtc_log_0");
    this.maxFileSize = maxFileSize;
    this.severity = severity;
  }

  public synchronized void write(Logging.Severity s, String tag, String msg) {
    if (s.ordinal() < severity.ordinal()) return;
    try (FileWriter w = new FileWriter(file, file.length() < maxFileSize)) {
      w.write(tag + ": " + msg + "\n");
    } catch (IOException e) {
      // the directory may not exist: nothing is kept
    }
  }

  public void dispose() {}
}
