package com.evririo.lockscreen;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Robolectric's JobScheduler keeps the job of a JobIntentService.enqueueWork but drops its work
 * item; this one also keeps the work's intents, so that a test can hand them to the service as the
 * system would.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Intent> work = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.add(item.getIntent().setComponent(job.getService()));
            work.notifyAll();
        }
        return super.enqueue(job, item);
    }

    /**
     * Takes the oldest work enqueued for the service, waiting up to 10 s (the app enqueues from
     * its executors); null if none came.
     */
    public static Intent take(Class<?> service) throws InterruptedException {
        synchronized (work) {
            for (int waits = 0; ; waits++) {
                for (Intent intent : work) {
                    if (intent.getComponent().getClassName().equals(service.getName())) {
                        work.remove(intent);
                        return intent;
                    }
                }
                if (waits == 100) {
                    return null;
                }
                work.wait(100);
            }
        }
    }

    /**
     * The work enqueued so far for the service, without taking it.
     */
    public static List<Intent> enqueued(Class<?> service) {
        List<Intent> result = new ArrayList<>();
        synchronized (work) {
            for (Intent intent : work) {
                if (intent.getComponent().getClassName().equals(service.getName())) {
                    result.add(intent);
                }
            }
        }
        return result;
    }

    /**
     * Forgets the recorded work (the list is static, shared by the tests of a class).
     */
    public static void clear() {
        synchronized (work) {
            work.clear();
        }
    }
}
