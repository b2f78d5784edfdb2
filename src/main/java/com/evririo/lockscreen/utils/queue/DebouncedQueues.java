package com.evririo.lockscreen.utils.queue;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.ProvisionHandler;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.preference.Checker;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.preference.ResourceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds registries that queue resources and resolve them together in one batch, about ten seconds
 * after the first registration of a burst.
 */
public final class DebouncedQueues {
    /** Registry that always allows resources to be initialized */
    public static final ResourceRegistry alwaysAllow = createQueue(new Checker() {
        @Override
        public boolean isValid(final String key) {
            return true;
        }
    });

    /**
     * Registry of the app's settings, created at app start. It always allows initialization: the
     * provisioning check of {@link #provisionedFilter} reads these settings itself, so filtering
     * them by it would recurse.
     */
    public static final ResourceRegistry appStart = createQueue(new Checker() {
        @Override
        public boolean isValid(final String key) {
            return true;
        }
    });

    /** Registry that only allows initialization if Lockscreen is provisioned */
    public static final ResourceRegistry provisionedFilter = createQueue(new Checker() {
        @Override
        public boolean isValid(final String key) {
            final Span span = Span.getNullSpan();
            boolean isProvisioned = ProvisionHandler.isProvisioned(Application.getInstance());
            span.done();

            return isProvisioned;
        }
    });

    /**
     * Shared logic to check validity before queueing, and schedule its resolution.
     * @param checker the filter that should be applied to this queue
     * @return a new, debounced registry.
     */
    public static ResourceRegistry createQueue(final Checker checker) {
        // Each call returns an independent registry with its own queue and timer, so registries
        // never share pending resources.
        return new ResourceRegistry() {
            private final BlockingQueue<Resource> queue = new LinkedBlockingQueue<Resource>();
            private final Runnable drainTask = new Runnable() {
                @Override
                public void run() {
                    // Cleared before draining because register() only schedules when no unfinished
                    // future exists; a resource registered during this run then gets its own
                    // drain.
                    scheduledFuture = null;

                    if (!queue.isEmpty()) {
                        // Draining into a local list first means resources registered while get()
                        // runs wait for the next drain.
                        List<Resource> temp = new ArrayList<Resource>();
                        queue.drainTo(temp);
                        for (Resource resource : temp) {
                            resource.get();
                        }
                    }
                }
            };
            private volatile ScheduledFuture<?> scheduledFuture;

            @Override
            public boolean shouldInitialize(final String key) {
                return checker.isValid(key);
            }

            @Override
            public void register(Resource<?> resource) {
                // LinkedBlockingQueue is unbounded by default, so offer fails only past
                // Integer.MAX_VALUE entries.
                Assert.assertTrue("queue must have capacity", queue.offer(resource));

                final ScheduledFuture<?> future = scheduledFuture;
                // Only the first registration of a burst schedules a drain, so a resource waits at
                // most about ten seconds.
                if (future == null || future.isDone()) {
                    scheduledFuture = ExecutorsController.INSTANCE.SCHEDULED_EXECUTOR.schedule(drainTask, 10, TimeUnit.SECONDS);
                }
            }
        };
    }
}
