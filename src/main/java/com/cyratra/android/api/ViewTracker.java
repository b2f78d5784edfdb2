/*
 * Decides when to ask a ThumbnailImageView or RecommendationView to check its own visibility,
 * using two timers on the manager's Handler. A periodic check runs every 400 ms from the start of
 * tracking. A scroll listener posts a check 300 ms after a scroll event. isScrolling is shared
 * between the two: once a scroll is seen, the periodic check stops rescheduling itself and later
 * checks come from scrolling. stopTracking removes the listener and both pending runnables.
 */
package com.cyratra.android.api;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;

class ViewTracker {
    private static final String TAG = ViewTracker.class.getSimpleName();

    private View view;
    private Handler handler;
    private boolean isScrolling = false;
    /**
     * Time of the last scroll event let through the 100 ms rate limit, not of every event.
     */
    private long lastScrollTimeMillis = 0;
    private long startTimeMillis;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private Runnable scrollCheckRunnable;
    private Runnable periodicCheckRunnable;

    ViewTracker(View view) {
        this.view = view;
        handler = RecommendationsManager.getInstance().getHandler();
    }

    void startTracking() {
        startPeriodicCheck();
        startScrollTracking();
    }

    void stopTracking() {
        stopScrollTracking();
        stopPeriodicCheck();
    }

    private void startPeriodicCheck() {
        // Cancels any earlier runnable so that calling startTracking again does not leave two
        // periodic checks running.
        stopPeriodicCheck();
        startTimeMillis = System.currentTimeMillis();

        periodicCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // The check reschedules itself every 400 ms only if no scroll has been seen and
                // less than 5000 ms (100 * 50) have passed since start. Either way it checks
                // visibility once per run.
                boolean isStillFromPreviousWindow = startTimeMillis + 100 * 50L > System.currentTimeMillis();
                if (!isScrolling && isStillFromPreviousWindow && handler != null) {
                    handler.postDelayed(periodicCheckRunnable, 8 * 50);
                }
                checkVisibility(view);
            }
        };
        handler.postDelayed(periodicCheckRunnable, 50 * 8);
    }

    private void stopPeriodicCheck() {
        handler.removeCallbacks(periodicCheckRunnable);
    }

    private void startScrollTracking() {
        // Removes any listener left from an earlier start, so repeated starts do not stack
        // listeners.
        stopScrollTracking();

        scrollCheckRunnable = new Runnable() {
            @Override
            public void run() {
                checkVisibility(view);
            }
        };

        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                long time = System.currentTimeMillis();
                final int rateLimit = 100;
                // Events within 100 ms of the last one let through are dropped. For example, after
                // one at t=0, events at 50 ms and 100 ms are ignored and one at 101 ms is handled.
                if (lastScrollTimeMillis + rateLimit < time) {
                    isScrolling = true;
                    lastScrollTimeMillis = time;

                    // Cancelling first means a burst of scrolling produces a single check 300 ms
                    // after the last event let through.
                    handler.removeCallbacks(scrollCheckRunnable);
                    handler.postDelayed(scrollCheckRunnable, 6 * 50);
                }
            }
        };

        view.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }

    private void stopScrollTracking() {
        view.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        handler.removeCallbacks(scrollCheckRunnable);
    }

    private void checkVisibility(View view) {
        if (this.view != null) {
            // The type is taken from the argument, while the call is made on the tracked view;
            // every caller passes the tracked view.
            if (view instanceof ThumbnailImageView) {
                ((ThumbnailImageView) this.view).onViewVisible();
            } else if (view instanceof RecommendationView) {
                ((RecommendationView) this.view).releaseIfVisible();
            }
        }
    }
}
