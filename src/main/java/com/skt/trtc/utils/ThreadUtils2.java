/*
 * Thread helpers for Handler and Looper code: debug-only assertions that the caller is on a given
 * thread, a process-wide cache of named HandlerThread loopers, run-here-or-post helpers, and a
 * per-key debounce. Both tables are static maps. The looper map is guarded by lock, while
 * pendingTasks has no lock and is read and written on the looper passed to each postDebounced
 * call.
 */
package com.skt.trtc.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.skt.trtc.EngineFactory;

import java.util.HashMap;

public class ThreadUtils2 {
    public static void checkMainThread() {
        // These checks run only while EngineFactory.debugMode is set; otherwise each of the three
        // check methods does nothing.
        if (EngineFactory.debugMode) {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                throw new IllegalStateException("Not on main thread!");
            }
        }
    }

    public static void checkHandlerThread(Handler handler) {
        if (EngineFactory.debugMode) {
            if (handler.getLooper() != Looper.myLooper()) {
                throw new IllegalStateException("Thread check error");
            }
        }
    }

    public static void checkLooperThread(Looper looper) {
        if (EngineFactory.debugMode) {
            if (looper != Looper.myLooper()) {
                throw new IllegalStateException("Thread check error");
            }
        }
    }

    private static final Object lock = new Object();
    private static final HashMap<String, Looper> loopers = new HashMap<>();

    /**
     * Callers already hold lock, which is re-entrant, so the lookup and the insert happen
     * atomically and a given name always maps to the same looper.
     */
    private static Looper createLooper(String name) {
        synchronized (lock) {
            Looper looper = loopers.get(name);
            if (looper != null) {
                return looper;
            }

            HandlerThread handlerThread = new HandlerThread(name);
            handlerThread.start();
            // getLooper blocks until the new thread has prepared its looper.
            looper = handlerThread.getLooper();
            loopers.put(name, looper);
            return looper;
        }
    }

    public static Looper getOrCreateLooper(String name) {
        synchronized (lock) {
            Looper looper = loopers.get(name);
            return looper != null ? looper : createLooper(name);
        }
    }

    public static void runOnHandlerThread(Handler handler, Runnable task) {
        // The task runs synchronously when the caller is already on the handler's thread, so it
        // can run ahead of work queued earlier on that handler.
        if (handler.getLooper() == Looper.myLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    public static void runOnLooperThread(Looper looper, Runnable task) {
        if (looper == Looper.myLooper()) {
            task.run();
        } else {
            // A fresh Handler is created for each post and is used only to queue the task.
            Handler handler = new Handler(looper);
            handler.post(task);
        }
    }
    public static void postToMainDelayed(Runnable task, long delayMillis) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(task, delayMillis);
    }

    private static class PendingTask {
        Handler handler;
        Runnable task;
    }

    private static final HashMap<String, PendingTask> pendingTasks = new HashMap<>();

    /**
     * Within one key, each call cancels the queued task and reschedules it: calls at 0, 100 and
     * 250 ms with a 300 ms delay run only the last task, at 550 ms. The key is removed before the
     * task runs, so a call made during the task starts a new round. A key keeps the handler, and
     * therefore the looper, from its first call until that task runs.
     */
    public static void postDebounced(final String key, final Looper looper, final long delayMillis, final Runnable task) {
        runOnLooperThread(looper, new Runnable() {
            @Override
            public void run() {
                PendingTask pendingTask = ThreadUtils2.pendingTasks.get(key);
                if (pendingTask == null) {
                    pendingTask = new PendingTask();
                    pendingTask.handler = new Handler(looper);
                } else {
                    // removeCallbacks matches the exact Runnable instance, which is why the
                    // wrapper is kept in pendingTask.task.
                    pendingTask.handler.removeCallbacks(pendingTask.task);
                }
                pendingTask.task = new Runnable() {
                    @Override
                    public void run() {
                        ThreadUtils2.pendingTasks.remove(key);
                        task.run();
                    }
                };
                ThreadUtils2.pendingTasks.put(key, pendingTask);
                pendingTask.handler.postDelayed(pendingTask.task, delayMillis);
            }
        });
    }

    public static void runOnMainThread(Runnable task) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            task.run();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(task);
        }
    }

    /**
     * This is the opposite test to runOnMainThread: any non-main thread, including another looper
     * thread, runs the task inline, while a call from the main thread starts a new, unpooled
     * Thread each time.
     */
    public static void runOnWorkerThread(Runnable task) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            task.run();
        } else {
            Thread t = new Thread(task);
            t.start();
        }
    }
}
