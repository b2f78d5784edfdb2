package com.squareup.picasso;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

/**
 * Collects cache and bitmap size statistics. The record methods post messages, so the counters are
 * changed on the "Picasso-Stats" handler thread rather than on the callers' threads.
 */
class w {

    /**
     * 从网络加载图片的平均大小，单位：字节
     */
    long bgN;

    /**
     * 从内存缓存获取bitmap的次数
     */
    long bgI;

    /**
     * 内存缓存未命中的次数
     */
    long bgJ;

    /**
     * 下载次数
     */
    int bgQ;

    /**
     * 原始bitmap的总大小
     */
    long bgL;

    /**
     * 记录原始bitmap大小的次数
     */
    int bgR;

    /**
     * 从网络加载图片的全部大小，单位：字节
     */
    long bgK;

    /**
     * 原始bitmap大小的平均值
     */
    long bgO;

    // 转换后bitmap的总大小
    long bgM;

    // 转换后bitmap的平均大小
    long bgP;

    /**
     * 记录转换后bitmap大小的次数
     */
    int bgS;

    final Cache bfh;
    final HandlerThread bgH;
    final Handler handler;

    w(Cache cache) {
        this.bfh = cache;
        this.bgH = new HandlerThread("Picasso-Stats", Process.THREAD_PRIORITY_BACKGROUND);
        bgH.start();
        Utils.flushStackLocalLeaks(bgH.getLooper());
        this.handler = new a(bgH.getLooper(), this);
    }

    /**
     * @description: 记录原始bitmap大小
     */
    void r(Bitmap bitmap) {
        e(bitmap, 2);
    }

    /**
     * @description: 记录转换后bitmap的大小
     */
    void s(Bitmap bitmap) {
        e(bitmap, 3);
    }

    /**
     * @description: 记录下载的bitmap大小
     */
    void Q(long cb) {
        // A long does not fit in arg1, so the size is boxed into msg.obj, and case 4 unboxes it as
        // Long.
        handler.sendMessage(handler.obtainMessage(4, cb));
    }

    /**
     * @description: handler记录此次从命中内存缓存bitmap
     */
    void Sh() {
        handler.sendEmptyMessage(0);
    }

    /**
     * @description: handler记录此次内存缓存未命中
     */
    void Si() {
        handler.sendEmptyMessage(1);
    }

    /**
     * @description: 内存缓存bitmap命中次数加一
     */
    void Sj() {
        bgI++;
    }

    /**
     * @description: 内存缓存bitmap没有命中次数加一
     */
    void Sk() {
        bgJ++;
    }

    /**
     * @description: 记录网络加载bitmap大小
     */
    void e(Long cb) {
        bgQ++;
        bgK += cb;
        // This is a running average with integer division. Downloads of 1000 and 1501 bytes give
        // 2501 / 2 = 1250.
        bgN = c(bgQ, bgK);
    }

    /**
     * @description: 记录原始bitmap大小
     */
    void R(long cb) {
        bgR++;
        bgL += cb;
        bgO = c(bgR, bgL);
    }

    /**
     * @description: 记录转换后bitmap的大小
     */
    void S(long cb) {
        bgS++;
        bgM += cb;
        bgP = c(bgS, bgM);
    }


    /**
     * @description: 创建快照
     */
    StatsSnapshot Sl() {
        // Combines the cache max size and current size with every counter and the current
        // wall-clock time.
        return new StatsSnapshot(bfh.maxSize(), bfh.size(), bgI, bgJ,
                bgK, bgL, bgM,
                bgN, bgO, bgP,
                bgQ, bgR, bgS,
                System.currentTimeMillis());
    }

    /**
     * @description: 发送bitmap大小的消息
     */
    private void e(Bitmap bitmap, int what) {
        int cb = Utils.getBitmapBytes(bitmap);
        // The byte count travels in arg1, an int. The what code decides whether it counts as
        // original (2) or transformed (3) size.
        handler.sendMessage(handler.obtainMessage(what, cb, 0));
    }

    /**
     * The callers always increment count before calling, so count is at least 1 here.
     */
    private static long c(int count, long totalSize) {
        return totalSize / count;
    }


    private static class a extends Handler {
        private final w bfi;

        public a(Looper looper, w stats) {
            super(looper);
            this.bfi = stats;
        }

        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    bfi.Sj();
                    break;
                case 1:
                    bfi.Sk();
                    break;
                case 2:
                    bfi.R(msg.arg1);
                    break;
                case 3:
                    bfi.S(msg.arg1);
                    break;
                case 4:
                    bfi.e((Long) msg.obj);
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
