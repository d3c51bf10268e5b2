// Stand-in for ExoPlayer's PlatformScheduler, written from the app's calls.
package com.google.android.exoplayer2.scheduler;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

/**
 * Schedules nothing: the stand-in DownloadService runs actions while it is started.
 */
public final class PlatformScheduler {
    public PlatformScheduler(Context context, int jobId) {}

    /**
     * Declared in the app's manifest. No job is ever scheduled, so it has nothing to do.
     */
    public static final class PlatformSchedulerService extends JobService {
        @Override
        public boolean onStartJob(JobParameters params) {
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            return false;
        }
    }
}
