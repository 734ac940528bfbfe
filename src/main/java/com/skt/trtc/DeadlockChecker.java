/*
 * Arms a watchdog on construction: a task posted to the main looper logs and throws a
 * RuntimeException after 10000 ms, which crashes the main thread unless cancel removes it first.
 */
package com.skt.trtc;

import android.os.Handler;
import android.os.Looper;

public class DeadlockChecker {
    private Runnable timeoutTask;
    private Handler handler;

    // Throws on the main thread unless cancel() is called within 10 seconds.
    public DeadlockChecker(final String location) {
        TrtcLog.debug("DeadlockChecker", "start timeout: " + 10000 + ", at: " + location);

        handler = new Handler(Looper.getMainLooper());
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                TrtcLog.error("DeadlockChecker", "DeadlockChecker deadlock occurred at: " + location);
                throw new RuntimeException("DeadlockChecker deadlock occurred at: " + location);
            }
        };

        handler.postDelayed(timeoutTask, 10000);
    }

    public void cancel() {
        TrtcLog.debug("DeadlockChecker", "");
        // Removes only this instance's pending task; after the timeout has fired it has no effect.
        handler.removeCallbacks(timeoutTask);
    }
}
