/*
 * Paints the body of the search slider: a white panel clipped to the slider's width and height,
 * with the search provider's icon drawn near the left edge and centered vertically. Expanding the
 * slider unlocks through the plugin right away, passing the side as 0 or 1. Touch handling only
 * claims a down and the up that follows it. Nearly all of the container, scroll and listener
 * callbacks are empty.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.search.SearchIconUtils;
import com.evririo.lockscreen.plugins.search.SearchProviders;

public class SearchDescriptionBlock extends AbstractSliderTouchHandler implements
                                                                       SliderContainer,
                                                                       SliderChildListener {
	/**
	 * Set on ACTION_DOWN and cleared by the following ACTION_UP, so onTouch claims an up only when
	 * it closes a down this block saw.
	 */
	private boolean touchDown;
	private Paint mPaint = null;
	/**
	 * Only this paint's color is used in draw, to fill the clipped panel white; mPaint is handed
	 * out through getPaint.
	 */
	private Paint backgroundPaint = null; // Background paint

	private Bitmap bitmap = null;

	/**
	 * Icon destination rectangle, cached per height; currentHeight starts at -1 so the first draw
	 * always builds it.
	 */
	private Rect bitmapBounds = null;
	private int currentHeight = -1;

	/**
	 * Creates new description block
	 */
	public SearchDescriptionBlock(int width, Context context) {
		super(width);
		mPaint = new Paint();
		mPaint.setColor(ContextCompat.getColor(context, R.color.search_slider_body));
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.WHITE);

		bitmap = SearchIconUtils.getInnerIconBitmap(context, SearchProviders.getProviderEntity(context));
	}

	@Override
	public void addListener(SlidingControler.ScrollListener listener) {
		// Unnecessary
	}

	@Override
	public void onCollapse(final SliderChild slider) {
		// Unnecessary
	}

	@Override
	public void onExpand(final SliderChild slider) {
		// The slider goes straight to unlock on expand: index 0 for the left side, 1 for any other
		// side.
		mPlugin.unlock(side == SliderChild.Side.Left ? 0 : 1);
	}

	@Override
	public void onSlide(float percent) {
		// Unnecessary
	}

	@Override
	public void onScroll(int offset, int newIndex) {
		// Unnecessary
	}

	@Override
	public void draw(final Canvas canvas) {
		canvas.save();
		canvas.translate(offsetX, 0);
		// The clip keeps the fill and the icon inside sliderWidth by mHeight, counted after the
		// offsetX shift.
		canvas.clipRect(0, 0, sliderWidth, mHeight);
		canvas.drawColor(backgroundPaint.getColor());
		// This 10,5 shift comes on top of the rect's own left of 10, so the icon's left edge lands
		// 20 px into the panel.
		canvas.translate(10, 5);
		if(currentHeight != mHeight){
			currentHeight = mHeight;
			// Centers the icon vertically: with mHeight 100 and a 40 px icon the rect spans 30 to
			// 70, and the earlier translate moves it to 35 to 75 on screen.
			bitmapBounds = new Rect(10,(mHeight - bitmap.getHeight())/2, 10 + bitmap.getWidth(), (mHeight - bitmap.getHeight())/2 + bitmap.getHeight());
		}
		canvas.drawBitmap(bitmap, null, bitmapBounds, null);

		canvas.restore();
	}

	public void onSizeChanged(final int width, final int height) {
		// Unnecessary
	}

	@Override
	public void scrollToPosition(final int position, final int offset) {
		// Unnecessary
	}

	@Override
	public void scrollToScreen(final int index) {
		// Unnecessary
	}

	@Override
	public void setCurrentIndex(final int index) {
		// Unnecessary
	}

	@Override
	public boolean onTouch(final MotionEvent event) {
		boolean rc = true;
		switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                    touchDown = true;
                break;
            case MotionEvent.ACTION_UP:
                    // An ACTION_UP with no recorded down skips this break and falls into default,
                    // so the method returns false.
                    if (touchDown) {
                        touchDown = false;
                        break;
                    }
            default:
                // Moves and any other actions are not claimed.
                rc = false;
		}

		return rc;
	}

	@Override
	public void removeListener(final SlidingControler.ScrollListener listener) {
		// Unnecessary
	}

	@Override
	public boolean isAnimated() {
		return false;
	}

	@Override
	public void reset() {
		// Unnecessary
	}

	@Override
	public Paint getPaint() {
		return mPaint;
	}

	@Override
	public void onStartDrag(SliderChild slider) {
		// Do nothing
	}
}
