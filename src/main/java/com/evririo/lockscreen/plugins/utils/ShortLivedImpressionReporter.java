/*
 * Holds the burst-mode reporter, passing expiry 60 and maxSize 100. Its Deduplicator reports every
 * URL as new and records nothing, so repeated URLs are never filtered out.
 */
package com.evririo.lockscreen.plugins.utils;

import com.evririo.lockscreen.utils.throttle.Deduplicator;

public class ShortLivedImpressionReporter extends ImpressionReporter {

    private static ShortLivedImpressionReporter instance = new ShortLivedImpressionReporter();

    private ShortLivedImpressionReporter() {
        super(60L, 100, new Deduplicator<String>() {
            @Override
            public boolean isNew(String item) {
                return true;
            }

            @Override
            public void add(String item) {

            }

            @Override
            public void remove(String item) {

            }
        }, true);

    }

    public static ShortLivedImpressionReporter getInstance() {
        return instance;
    }

}
