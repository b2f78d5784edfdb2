/*
 * A custom view that forwards touch, layout and drawing to a DrawController and posts a redraw
 * whenever the controller asks for one. When the on-screen stats setting is enabled, it overlays a
 * smoothed per-frame draw time and the current heap use. Attaching and detaching hand the parent
 * to the controller, and the most recently constructed view is kept in a static field for
 * getInstance.
 */
package com.evririo.lockscreen.surface;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.OsdStatsSettings;
import com.evririo.lockscreen.ui.DrawController;
import com.brilerex.plugin.util.DeviceInfo;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings("FieldCanBeLocal")
public class SurfaceView extends View implements View.OnAttachStateChangeListener {
    private static final String TAG = SurfaceView.class.getSimpleName();

    private Context mContext;
    private DrawController mDrawController;
    private Paint textPaint = new Paint();
    private boolean touchActive;

    /**
     * Exponential moving average of draw duration in nanoseconds; 0 means no sample yet, so the
     * overlay text is skipped on that frame.
     */
    long time = 0;

    private static long lastTime = System.nanoTime();
    private final static Random random = new Random();
    private static SurfaceView instance;
    private final OsdStatsSettings performanceMonitor;

    public SurfaceView(final Context context , AttributeSet attrs) {
        super(context , attrs);
        // Assigned before the edit-mode return, so even the layout editor's instance becomes the
        // static one.
        instance = this;
        mContext = context;

        collapseStatusBar(mContext);

        performanceMonitor = Application.getInstance().getService(OsdStatsSettings.class);

        if(isInEditMode()) return; // don't do the rest of the logic when running in GUI editor

        mDrawController = new DrawController(context , this);

        // On a 240x320 display the view drops its padding to use the whole screen.
        if(DeviceInfo.getDisplayMetrics(context).widthPixels == 240 &&
                DeviceInfo.getDisplayMetrics(context).heightPixels == 320){
            setPadding(0, 0, 0, 0);

        }
        textPaint.setTextSize(60);

        addOnAttachStateChangeListener(this);
    }

    private void randomizePaintColor() {
        // Fully opaque with zero red, green 0x88 and a random blue from 0 to 255, so the overlay
        // changes colour on each frame it is drawn.
        textPaint.setARGB(255, 0, 0x88, random.nextInt(256));
    }

    public static void collapseStatusBar(Context context) {
        try {
            // StatusBarManager.collapse is a hidden platform method, so it is reached by
            // reflection; any failure, such as a missing service or method, is ignored and the
            // view is still created.
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusbarManager.getMethod("collapse");
            collapse.setAccessible(true);
            collapse.invoke(statusBarService);
        } catch(final Exception e){

        }
    }

    public DrawController getDrawController() {
        return mDrawController;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // touchActive records whether the previous event was consumed. A redraw is posted for
        // every consumed event and once more for the first unconsumed event after them; results
        // true, true, false, false post three redraws.
        boolean result = mDrawController.onTouch(event);
        if ( (!result) && touchActive) {
            invalidateView();
            touchActive = false;
        }

        if (result) {
            invalidateView();
            touchActive = true;
        }

        return result;
    }

    public void invalidateView() {
        // postInvalidate may be called from any thread; the redraw itself happens on the UI
        // thread.
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;
        // A zero-sized pass is skipped, so the controller only lays out with non-zero dimensions.
        if (width == 0 || height == 0)
            return;
        mDrawController.layout(width, height);
    }

    public static SurfaceView getInstance() {
        return instance;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        long now = System.nanoTime();

        if (now - lastTime < 1000 * 16)
            return;

        boolean needInvalidate = mDrawController.draw(canvas);

        if(performanceMonitor.isOsdStatsEnabled()){
            randomizePaintColor();

            if (time != 0) {
                final Runtime runtime = Runtime.getRuntime();
                long usedMemInBytes = runtime.totalMemory() - runtime.freeMemory();
                // Used heap is total minus free; integer division truncates, so 5.9 MB shows as 5.
                long usedMemInMegabytes = usedMemInBytes / 1024L / 1024L;

                // The text sits one text size (60 px) from the left and 150 px above the bottom:
                // 60 * 2 + 30.
                canvas.drawText(String.format(Locale.US, "%d ms; %d MB", (time / 1000 / 1000),
                        usedMemInMegabytes), textPaint.getTextSize(), getBottom() - (textPaint.getTextSize()*2.0f + 30), textPaint);
            }

            // Each frame moves the average 10% toward the new sample: from 10 ms, a 20 ms frame
            // gives 0.1 * 20 + 0.9 * 10 = 11 ms. The sample also covers drawing the overlay.
            final float alpha = 0.1f;
            time = (long)((System.nanoTime() - now)*alpha + time*(1.0f - alpha));
        }


        if (needInvalidate)
            invalidateView();

        // Stamped after drawing, so the gap checked at the top of the next draw runs from the end
        // of this one.
        lastTime = System.nanoTime();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // The controller holds the parent only while attached and null after detach.
        mDrawController.setContainer(getParent());
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        mDrawController.setContainer((ViewParent) null);
    }
}
