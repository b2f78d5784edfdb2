package com.evririo.lockscreen.ui.child;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.evririo.lockscreen.ui.sliderPlugin.SliderViewController;

/**
 * scene child hosting an android view through a {@link SliderViewHelper}
 */
public class ViewChild extends ProgressAnimatedChild {

    protected View mView;
    protected int width;
    protected int height;
    protected final SliderViewHelper helper = new SliderViewHelper();
    /** Whether the in and out animations run; on by default. */
    private boolean animationEnabled = true;

    public ViewChild(Context context, int id) {
        super(context, id);
    }

    public void setAnimationEnabled(boolean enabled) {
        animationEnabled = enabled;
    }

    @Override
    public synchronized boolean startInAnimation() {
        return animationEnabled && super.startInAnimation();
    }

    @Override
    public synchronized boolean startOutAnimation() {
        return animationEnabled && super.startOutAnimation();
    }

    @Override
    protected void onAnimationFinished() {
        // stub
    }

    public void setView(View view) {
        mView = view;
        helper.setView(view);

    }

    public void setSliderViewController(SliderViewController sliderViewController) {
        helper.setSliderViewController(sliderViewController);
    }

    /* (non-Javadoc)
     * @see com.evririo.lockscreen.ui.child.SceneChild#onMeasure(int, int)
     */
    @Override
    public void onMeasure(int w, int h) {
        // stub

    }

    /* (non-Javadoc)
     * @see com.evririo.lockscreen.ui.child.SceneChild#onDraw(android.graphics.Canvas)
     */
    @Override
    @SuppressLint("WrongCall")
    public void onDraw(Canvas cnv) {
        // Nothing is painted on the canvas. The helper only attaches the shadow layout to the
        // container once it is visible.
        helper.onDraw(cnv);
    }

    /**
     * shows or hides the hosted view when the display status changes
     *
     * @param yesOrNo
     */
    public void onScreenDisplayStatusChange(int screen, boolean yesOrNo) {
        // false removes the shadow layout, true schedules it to be shown.
        if (!yesOrNo) {
            helper.hide();
        } else {
            helper.show();
        }
    }

    public void onReady() {}


    public void layoutAt(int w, int h, int top) {
        width = w;
        height = h;
        // Shadow bounds span x 0..w and y top..top+h. SceneChild's mWidth and mHeight are left
        // unchanged.
        helper.layout(0, top, w, h);
    }

    public void setShadowEnabled(boolean b) {
        helper.setShadowEnabled(b);
    }

    /**
     * Hides shadow from child
     */
    public void hide(){
        helper.hide();
    }

}
