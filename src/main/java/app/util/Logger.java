/*
 * Static logger that formats a message as "[" + second argument + "]" + third, with an optional
 * stack trace. The text is split into chunks of at most 3000 characters for logcat, and the whole
 * text then goes to registered sinks whose level is at or below the message level. currentLevel is
 * the threshold: isLoggable and logError pass only levels at or above it. writeLog is
 * synchronized, so the chunks of one message are not interleaved with another call's. The tag is
 * read from BaseApplication once and cached.
 */
package app.util;

import android.os.Process;
import android.util.Log;

import app.base.BaseApplication;

import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {
    static int defaultLevel = 7;
    private static final CopyOnWriteArrayList<LogSinkEntry> listeners = new CopyOnWriteArrayList<>();
    private static String cachedTag;
    private static volatile int currentLevel = defaultLevel;

    private static synchronized void writeLog(String classname, String threadMethod, String message, int level, Throwable exception, boolean format) {
        // The try covers formatting, printing and sinks, so any exception is swallowed and never
        // reaches the caller.
        try {
            // A message below currentLevel is dropped unless format is true, which bypasses the
            // threshold.
            if (level < currentLevel && !format) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append("[")
                    .append(threadMethod)
                    .append("]")
                    .append(message);

            if (exception != null) {
                sb.append("\n")
                        .append(Log.getStackTraceString(exception));
            }
            int length = sb.length();
            // Example: 7000 chars print as 0–3000 and 3000–6000; then 6000+3000 >= 7000, so
            // 6000–7000 prints and the loop breaks. Exactly 3000 chars take the else branch.
            if (length > 3000) {
                int offset = 0;
                int maxLength = 3000;
                while (offset < length) {
                    if (offset + maxLength >= length) {
                        printToLogcat(classname, sb.substring(offset, length), level);
                        break;
                    }

                    printToLogcat(classname, sb.substring(offset, offset + maxLength), level);
                    offset += maxLength;
                }
            } else {
                printToLogcat(classname, sb.toString(), level);
            }
            // Sinks get the full unsplit text, after all logcat output.
            notifyListeners(level, sb.toString());
        } catch (Exception e) {
        }
    }

    private static void notifyListeners(int level, String message) {
        for (LogSinkEntry se : listeners) {
            // A sink receives only messages at or above its own level.
            if (se.level > level) {
                continue;
            }
            se.sink.onLog(Process.myTid(), level, message);
        }
    }

    private static void printToLogcat(String classname, String message, int level) {
        // Levels other than these five, e.g. ASSERT, print nothing to logcat but still reach
        // sinks.
        if (level == android.util.Log.DEBUG) {
            Log.d(classname, message);
        } else if (level == android.util.Log.ERROR) {
            Log.e(classname, message);
        } else if (level == android.util.Log.INFO) {
            Log.i(classname, message);
        } else if (level == android.util.Log.VERBOSE) {
            Log.v(classname, message);
        } else if (level == android.util.Log.WARN) {
            Log.w(classname, message);
        }
    }

    public static void logError(String classname, String threadMethod, Throwable ex) {
        if (currentLevel <= android.util.Log.ERROR) {
            writeLog(getLogTag(), classname, threadMethod, android.util.Log.ERROR, ex, false);
        }
    }

    public static String getLogTag() {
        // If the result is null, or getInstance returns null and the call throws, the cache stays
        // null and the next call tries again.
        if (cachedTag == null) {
            try {
                cachedTag = BaseApplication.getInstance().getLogTag();
            } catch (Exception ignore) {
            }
        }
        return cachedTag;
    }

    public static boolean isLoggable(int level) {
        // A lower currentLevel logs more: with currentLevel at DEBUG (3), isLoggable(INFO = 4) is
        // true and isLoggable(VERBOSE = 2) is false.
        return currentLevel <= level;
    }

    public interface LogSink {
        void onLog(int tid, int level, String message);
    }

    private static class LogSinkEntry {
        private int level;
        private LogSink sink;
    }
}
