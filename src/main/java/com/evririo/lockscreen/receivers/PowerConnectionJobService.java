/*
 * Schedules a periodic job that the system runs only while the device is charging, at most once
 * every two hours. Each run only closes a null debug span and reports the work as finished.
 */
package com.evririo.lockscreen.receivers;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.evririo.lockscreen.utils.debug.Span;

import java.util.concurrent.TimeUnit;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PowerConnectionJobService extends JobService {

    public static final String TAG = PowerConnectionJobService.class.getSimpleName();
    private static final long periodMillis = TimeUnit.HOURS.toMillis(2);
    @Override
    public boolean onStartJob(JobParameters params) {

        Span.getNullSpan().done();
        // Returning false tells JobScheduler the work is done and nothing is still running for
        // this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule the job if it is stopped early.
        return true;
    }

    public static void scheduleNextLoad(Context context){
        Log.d(TAG, "schedule  next load (MinimumLatency)= " + periodMillis);
        final JobScheduler js = (JobScheduler)context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);

        ComponentName component = new ComponentName(context, PowerConnectionJobService.class);

        // Scheduling again with the same job id replaces the pending job instead of adding
        // another.
        final JobInfo jobInfo = new JobInfo.Builder(10008, component)
                .setPeriodic(periodMillis)
                .setRequiresCharging(true)
                .build();

        js.schedule(jobInfo);
    }
}
