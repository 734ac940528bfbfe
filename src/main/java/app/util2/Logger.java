package app.util2;

import android.util.Log;

/**
 * Debug log of the classroom SDK: one line a call, under the caller's tag.
 */
public class Logger {
    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
