/*
 * JobScheduler service that, on each start, logs its parameters and then runs the analytics
 * periodic job synchronously on the calling thread before reporting the job finished.
 */
package com.skt.trtc.utils;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.skt.trtc.TrtcLog;

public class ProfilePeriodicJobService extends JobService {
    final static String TAG = "ProfilePeriodicJobService";

    @Override
    public boolean onStartJob(JobParameters params) {
        TrtcLog.verbose(
                String.format("trtc.sdk.%s", TAG),
                String.format("PeriodicJobService.onStartJob(%s, %s)", params,
                        (params != null) ? params.toString() : "null")
        );

        Analytics.getInstance().runPeriodicJob();

        // Returning false tells JobScheduler the job is complete when this method returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule this run if it is stopped early.
        return false;
    }
}
