/*
 * Runs an optional Runnable on an AsyncTask worker thread, then hands an optional completion
 * Runnable to ThreadUtils2.runOnMainThread once that work returns; the Boolean result is always
 * TRUE and nothing reads it.
 */
package com.skt.prod.together.activity.view;

import android.os.AsyncTask;

import com.skt.trtc.utils.ThreadUtils2;

public class BackgroundRunTask extends AsyncTask<Void, Void, Boolean> {
    private Runnable backgroundTask = null;
    private Runnable completionTask = null;

    public BackgroundRunTask(Runnable backgroundTask) {
        this.backgroundTask = backgroundTask;
    }

    public BackgroundRunTask(Runnable backgroundTask, Runnable completionTask) {
        this.backgroundTask = backgroundTask;
        this.completionTask = completionTask;
    }

    /**
     * A null background task is skipped, and the completion step still runs afterwards.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        if (this.backgroundTask != null) {
            backgroundTask.run();
        }

        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (this.completionTask != null) {
            ThreadUtils2.runOnMainThread(completionTask);
        }
    }
}
