/*
 * Holds the single long-lived reporter, created eagerly. It passes expiry 14400, maxSize 1024 and
 * burstMode false to ImpressionReporter, and filters repeated URLs through an ExpiringSet built
 * with 60.
 */
package com.evririo.lockscreen.plugins.utils;

import com.evririo.lockscreen.utils.throttle.CoalescingRunner;
import com.evririo.lockscreen.utils.throttle.ExpiringSet;

public class LongLivedImpressionReporter extends ImpressionReporter {

    private static final CoalescingRunner<String> instance = new LongLivedImpressionReporter();

    private LongLivedImpressionReporter() {
        super(14400L, 1024, new ExpiringSet<String>(60L), false);
    }

    public static CoalescingRunner<String> getInstance() {
        return instance;
    }
}
