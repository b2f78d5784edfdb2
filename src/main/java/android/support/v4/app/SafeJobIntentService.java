package android.support.v4.app;

import android.content.Intent;
import android.util.Log;

/**
 * A {@link JobIntentService} that survives the SecurityException which the job scheduler throws on
 * Android O and later when a job's work is dequeued or completed after the job was already
 * stopped. The lost work item is dropped instead of crashing the process.
 * <p>It lives in this package because {@link #dequeueWork()} is package-private.
 */
public abstract class SafeJobIntentService extends JobIntentService {

    private static final String TAG = SafeJobIntentService.class.getSimpleName();

    @Override
    GenericWorkItem dequeueWork() {
        final GenericWorkItem item;
        try {
            item = super.dequeueWork();
        } catch (SecurityException e) {
            Log.w(TAG, "dequeueWork: job no longer running", e);
            return null;
        }
        return item == null ? null : new SafeWorkItem(item);
    }

    private static final class SafeWorkItem implements GenericWorkItem {
        private final GenericWorkItem item;

        SafeWorkItem(GenericWorkItem item) {
            this.item = item;
        }

        @Override
        public Intent getIntent() {
            return item.getIntent();
        }

        @Override
        public void complete() {
            try {
                item.complete();
            } catch (SecurityException e) {
                Log.w(TAG, "complete: job no longer running", e);
            }
        }
    }
}
