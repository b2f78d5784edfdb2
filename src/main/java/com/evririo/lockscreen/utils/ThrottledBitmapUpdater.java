/*
 * Delays and thins bitmap deliveries to an adapter-backed target: each bitmap schedules the
 * parent's onBitmap after delay milliseconds, and bitmaps arriving while one is pending are
 * dropped.
 */
package com.evririo.lockscreen.utils;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.utils.graphics.AdapterBitmapTarget;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ThrottledBitmapUpdater extends AdapterBitmapTarget {
    private final long delay;
    private Future<?> pendingUpdate = null;

    public ThrottledBitmapUpdater(BaseAdapter adapter, long delay) {
        super(adapter);
        this.delay = delay;
    }

    @Override
    public synchronized void onBitmap(final Bitmap bitmap) {
        // With delay 200, bitmaps at 0, 50 and 150 ms yield one delivery of the first bitmap at
        // 200 ms.
        if (pendingUpdate == null || pendingUpdate.isDone()) {
            pendingUpdate = ExecutorsController.INSTANCE.SCHEDULED_EXECUTOR.schedule(new Runnable() {
                @Override
                public void run() {
                    ThrottledBitmapUpdater.super.onBitmap(bitmap);
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }
}
