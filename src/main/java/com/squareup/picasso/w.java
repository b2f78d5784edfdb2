/*
 * Keeps image-loading statistics and updates them on its own background thread. Calls from any
 * thread go through the dispatch methods, which only post messages to a Handler on the
 * "Picasso-Stats" HandlerThread. StatsHandler maps message codes 0 to 4 onto the perform methods,
 * which change the counters, so all updates to them run on that one thread. createSnapshot copies
 * the counters, the cache sizes and the current time into a StatsSnapshot.
 */
package com.squareup.picasso;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

class w {

    /**
     * 从网络加载图片的平均大小，单位：字节
     */
    long averageDownloadSize;

    /**
     * 从内存缓存获取bitmap的次数
     */
    long cacheHits;

    /**
     * 内存缓存未命中的次数
     */
    long cacheMisses;

    /**
     * 下载次数
     */
    int downloadCount;

    /**
     * 原始bitmap的总大小
     */
    long totalOriginalBitmapSize;

    /**
     * 记录原始bitmap大小的次数
     */
    int originalBitmapCount;

    /**
     * 从网络加载图片的全部大小，单位：字节
     */
    long totalDownloadSize;

    /**
     * 原始bitmap大小的平均值
     */
    long averageOriginalBitmapSize;

    // 转换后bitmap的总大小
    long totalTransformedBitmapSize;

    // 转换后bitmap的平均大小
    long averageTransformedBitmapSize;

    /**
     * 记录转换后bitmap大小的次数
     */
    int transformedBitmapCount;

    /**
     * Read only in createSnapshot, for its maximum and current size.
     */
    final Cache cache;
    final HandlerThread statsThread;
    final Handler handler;

    w(Cache cache) {
        this.cache = cache;
        this.statsThread = new HandlerThread("Picasso-Stats", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper is called, because the Handler below is
        // built on that looper.
        statsThread.start();
        Utils.flushStackLocalLeaks(statsThread.getLooper());
        this.handler = new StatsHandler(statsThread.getLooper(), this);
    }

    /**
     * @description: 记录原始bitmap大小
     */
    void dispatchBitmapDecoded(Bitmap bitmap) {
        // Code 2 is handled by performBitmapDecoded, and code 3 by performBitmapTransformed.
        processBitmap(bitmap, 2);
    }

    /**
     * @description: 记录转换后bitmap的大小
     */
    void dispatchBitmapTransformed(Bitmap bitmap) {
        processBitmap(bitmap, 3);
    }

    /**
     * @description: 记录下载的bitmap大小
     */
    void dispatchDownloadFinished(long cb) {
        // The download size goes in obj as a boxed Long, whereas bitmap sizes travel in the int
        // field arg1.
        handler.sendMessage(handler.obtainMessage(4, cb));
    }

    /**
     * @description: handler记录此次从命中内存缓存bitmap
     */
    void dispatchCacheHit() {
        handler.sendEmptyMessage(0);
    }

    /**
     * @description: handler记录此次内存缓存未命中
     */
    void dispatchCacheMiss() {
        handler.sendEmptyMessage(1);
    }

    /**
     * @description: 内存缓存bitmap命中次数加一
     */
    void performCacheHit() {
        cacheHits++;
    }

    /**
     * @description: 内存缓存bitmap没有命中次数加一
     */
    void performCacheMiss() {
        cacheMisses++;
    }

    /**
     * @description: 记录网络加载bitmap大小
     */
    void performDownloadFinished(Long cb) {
        downloadCount++;
        totalDownloadSize += cb;
        // The count is raised before the average, so the divisor is at least 1. For example,
        // downloads of 1000 and 1500 bytes give a total of 2500, a count of 2 and an average of
        // 1250.
        averageDownloadSize = getAverage(downloadCount, totalDownloadSize);
    }

    /**
     * @description: 记录原始bitmap大小
     */
    void performBitmapDecoded(long cb) {
        originalBitmapCount++;
        totalOriginalBitmapSize += cb;
        averageOriginalBitmapSize = getAverage(originalBitmapCount, totalOriginalBitmapSize);
    }

    /**
     * @description: 记录转换后bitmap的大小
     */
    void performBitmapTransformed(long cb) {
        transformedBitmapCount++;
        totalTransformedBitmapSize += cb;
        averageTransformedBitmapSize = getAverage(transformedBitmapCount, totalTransformedBitmapSize);
    }


    /**
     * @description: 创建快照
     */
    StatsSnapshot createSnapshot() {
        return new StatsSnapshot(cache.maxSize(), cache.size(), cacheHits, cacheMisses,
                totalDownloadSize, totalOriginalBitmapSize, totalTransformedBitmapSize,
                averageDownloadSize, averageOriginalBitmapSize, averageTransformedBitmapSize,
                downloadCount, originalBitmapCount, transformedBitmapCount,
                System.currentTimeMillis());
    }

    /**
     * @description: 发送bitmap大小的消息
     */
    private void processBitmap(Bitmap bitmap, int what) {
        int cb = Utils.getBitmapBytes(bitmap);
        // arg2 is unused and set to 0.
        handler.sendMessage(handler.obtainMessage(what, cb, 0));
    }

    private static long getAverage(int count, long totalSize) {
        // Integer division drops the remainder: a total of 7 over 2 gives 3.
        return totalSize / count;
    }


    private static class StatsHandler extends Handler {
        private final w stats;

        public StatsHandler(Looper looper, w stats) {
            super(looper);
            this.stats = stats;
        }

        @Override
        public void handleMessage(final Message msg) {
            // Codes must match the dispatch methods: 0 for a hit, 1 for a miss, 2 for decoded, 3
            // for transformed and 4 for a download.
            switch (msg.what) {
                case 0:
                    stats.performCacheHit();
                    break;
                case 1:
                    stats.performCacheMiss();
                    break;
                case 2:
                    stats.performBitmapDecoded(msg.arg1);
                    break;
                case 3:
                    stats.performBitmapTransformed(msg.arg1);
                    break;
                case 4:
                    stats.performDownloadFinished((Long) msg.obj);
                    break;
                default:
                    // Unknown codes throw from a runnable posted to Picasso.HANDLER instead of inside
                    // this handler.
                    Picasso.HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            throw new AssertionError("Unhandled stats message." + msg.what);
                        }
                    });
            }
        }
    }
}
