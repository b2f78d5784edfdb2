/*
 * Singleton CoalescingRunner whose process step casts each queued item to String and writes it to
 * the debug log as a feed impression.
 */
package com.evririo.lockscreen.statistics;

import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.throttle.CoalescingRunner;
import com.evririo.lockscreen.utils.throttle.ExpiringSet;

/**
 * This is an throttler class for the feed impressions.
 */
public class FeedImpressionReporter extends CoalescingRunner {

    private static final String TAG = FeedImpressionReporter.class.getSimpleName();

    private static final CoalescingRunner<String> INSTANCE = new FeedImpressionReporter();

    @Override
    protected void process(Object item) {
        final String impressionId = (String) item;
        logImpression(impressionId);
    }

    private FeedImpressionReporter() {
        // The private constructor and the static INSTANCE keep a single runner; 1 << 10 is 1024.
        super(14400L, 1 << 10, new ExpiringSet<String>(30L), true);
    }

    public static CoalescingRunner<String> getInstance() {
        return INSTANCE;
    }

    protected void logImpression(final String impressionId) {
        Logger.d(TAG, "Feed Impression: " + impressionId);
    }

    @Override
    protected boolean onDrainStart() {
        // Both drain hooks are fixed: the start hook always returns true and the end hook does
        // nothing.
        return true;
    }

    @Override
    protected void onDrainEnd() {
    }
}
