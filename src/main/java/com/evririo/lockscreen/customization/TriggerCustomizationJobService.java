/*
 * Schedules a one-shot JobScheduler job (id 1099). When it runs, it queues a CustomizationService
 * sync request with the trigger "after_period". The real work happens in CustomizationService, so
 * the job finishes as soon as the request is queued.
 */
package com.evririo.lockscreen.customization;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

import java.util.Locale;

public class TriggerCustomizationJobService extends JobService {

    private static final String TAG = TriggerCustomizationJobService.class.getSimpleName();

    public static void scheduleSync(Context context, long delay) {
        ComponentName componentName = new ComponentName(context,
                TriggerCustomizationJobService.class);

        long curTime = System.currentTimeMillis();
        // The delay argument is taken as an absolute epoch-millis time, and nextSync is the time
        // left until it. For example, delay = now + 60000 gives nextSync 60000.
        long nextSync = delay - curTime;

        // The job may start after nextSync and must start within 30 s after it, so 60000 gives a
        // window of 60000 to 90000 ms. Scheduling again with the same id replaces any pending job.
        JobInfo.Builder builder = new JobInfo.Builder(1099, componentName)
                .setMinimumLatency(nextSync)
                .setOverrideDeadline(nextSync + (30 * 1000));

        Logger.d(TAG, "schedule() - delay time = " + delay + " current = " + curTime);
        Logger.d(TAG, "schedule() - next sync in: " + nextSync);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        Logger.d(TAG, "schedule() - calling jobSchedeuler!");

        jobScheduler.schedule(builder.build());
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean onStartJob(JobParameters params) {
        // The resource value is used only when no "envrefresh" long is stored in the default
        // preferences.
        int REFRESH_DELAY = getResources().getInteger(R.integer.config_customization_env_refresh_default_value);
        long delayTime = PreferenceManager.getDefaultSharedPreferences(this)
                .getLong("envrefresh", REFRESH_DELAY);
        String trigger = String.format(Locale.US, "after_period", delayTime);
        Logger.d(TAG, "TriggerCustomizationJobService.onStartJob() trigger = " + trigger + " REFRESH_DELAY= " + REFRESH_DELAY);
        CustomizationService.enqueueWork(CustomizationService.createIntent(true, false, trigger, this));
        // Returning false tells JobScheduler that no work continues on another thread, so the job
        // ends here.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.d(TAG, "TriggerCustomizationJobService.onStopJob() - starts..");
        // Returning false means a stopped job is not rescheduled by JobScheduler.
        return false;
    }
}
