package com.evririo.lockscreen.utils.throttle;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.utils.AppUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract class that allows for coalescing and consuming of queued actions to limit the
 * perceived impact of variable input.
 *
 * @param <T>   type of the incoming item.
 */
public abstract class CoalescingRunner<T> {
    private static final ScheduledExecutorService executor = ExecutorsController.INSTANCE.SCHEDULED_EXECUTOR;

    private final BlockingQueue<T> pending;
    private final BlockingQueue<T> incoming;
    private final long delaySeconds;
    /**
     * An item is accepted only while isNew, and it is removed only after processing, so an equal
     * item offered while one is queued is dropped.
     */
    private final Deduplicator<? super T> listener;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private boolean immediate;
    private Future<?> pendingFuture = null;

    /**
     * Construct a coalescing runner
     * @param delaySeconds  the maximum time to wait before processing an item in the listener queue.
     * @param backlogLimit  The largest number of items that can be queued.
     * @param listener      the listener interested in tracking the queued items.
     * @param immediate     controls whether or not the items are handled as quickly as possible, or they may
     *                      be coalesced until the delaySeconds expires.
     */
    public CoalescingRunner(long delaySeconds, int backlogLimit, Deduplicator<? super T> listener, boolean immediate) {
        this.listener = listener;
        this.delaySeconds = delaySeconds;
        this.immediate = immediate;

        // ArrayBlockingQueue rejects a capacity below 1, so backlogLimit must be at least 1.
        pending = new ArrayBlockingQueue<T>(backlogLimit);
        incoming = new ArrayBlockingQueue<T>(backlogLimit);
    }

    /**
     * Add an item to be processes.
     *
     * @param item
     */
    public void offer(final T item) {
        final boolean accepted = listener.isNew(item);
        assert AppUtils.logCaller("action=%s accepted=%s", item, accepted);
        if (accepted) {
            listener.add(item);
            if (!incoming.offer(item)) {
                listener.remove(item);
            }
            // While a drain runs, new items stay in incoming so the running loop never sees them;
            // DrainTask reschedules for them afterwards.
            if (!running.get()) {
                incoming.drainTo(pending);
            }
            if (!immediate) {
                scheduleDrain();
            } else {
                scheduleDrainNow();
            }
        }
    }

    /**
     * Start a timer, if one has not already been started
     */
    private void scheduleDrain() {
        final Future<?> future = pendingFuture;
        // Only the first offer of a burst starts the timer, so an item waits at most delaySeconds
        // after that first offer.
        if (future == null || future.isDone()) {
            pendingFuture = executor.schedule(new DrainTask(), delaySeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Cancel a delayed execution, and start draining immediately
     */
    public final void scheduleDrainNow() {
        final Future<?> future = pendingFuture;
        // cancel(false) fails for a task that is already running, and then nothing is submitted;
        // that running task reschedules if incoming is not empty.
        if (future == null || future.isDone() || future.cancel(false)) {
            pendingFuture = executor.submit(new DrainTask());
        }
    }

    private class DrainTask implements Runnable {
        @Override
        public void run() {
            CoalescingRunner.this.drain();
            // Cleared because scheduleDrain treats this still-running future as pending and would
            // not reschedule.
            pendingFuture = null;
            // Picks up items that arrived while this drain was running.
            if (!incoming.isEmpty() || !pending.isEmpty()) {
                if (!immediate) {
                    scheduleDrain();
                } else {
                    scheduleDrainNow();
                }
            }
        }
    }

    private final void drain() {
        incoming.drainTo(pending);
        // The CAS ensures only one drain processes pending at a time; a drain that loses only
        // moves incoming into pending.
        if (running.compareAndSet(false, true)) {
            try {
                onDrainStart();
                T item;
                while ((item = pending.poll()) != null) {
                    process(item);
                    // Removing after processing lets an equal item be offered again. With
                    // ExpiringSet this does nothing, so duplicates stay blocked until they expire.
                    listener.remove(item);
                }
                onDrainEnd();
            } finally {
                // Runs even if process throws, so later drains are not locked out. onDrainEnd is
                // skipped then, and unprocessed items stay in pending.
                running.compareAndSet(true, false);
            }
        }
    }

    /**
     * Called at the start of a drain, before any item is processed.
     *
     * @return a flag that the drain does not evaluate.
     */
    protected abstract boolean onDrainStart();

    /**
     * Called after all items are processed in a drain.
     */
    protected abstract void onDrainEnd();

    /**
     * Processes a single drained item.
     * @param item the item to process.
     */
    protected abstract void process(T item);

}
