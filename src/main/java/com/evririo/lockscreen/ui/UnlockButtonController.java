/*
 * Builds the full-screen theme's unlock button view and turns a horizontal drag on it into an
 * unlock action. Touches on the button go through a GestureDetector whose listener tracks the
 * finger's raw x and swaps lock and unlock images around a threshold of a third of the container
 * width. On release or cancel, a drag ending at or past the threshold calls the listener's onTap,
 * otherwise the lock image returns. A single tap shows the arrow hint and a drag hides it;
 * createView inflates the view only once.
 */
package com.evririo.lockscreen.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.animation.ArrowOpacityAnimation;
import com.evririo.lockscreen.ui.child.SceneChild;

/**
 * Controller for unlock button in full screen theme
 */
public class UnlockButtonController {

	private Context mContext;
	private ImageView unlockButton;
	private Drawable lockDrawable;
	private Drawable unlockDrawable;
	private ArrowDrawable arrowHint;
	private GestureDetector mDetector;
	private SwipeGestureListener gestureListener;
	private ViewGroup container;
	private SceneChild.ActionListener listener;
	/**
	 * Stays 0 until the first global layout, so before that any drag counts as past the threshold.
	 */
	private float threshold;
	private boolean dragging = false;
	/**
	 * Raw screen x of the latest scroll event; reset to 0 when a gesture ends.
	 */
	private float currentX;

	public UnlockButtonController(Context context) {
		// The application context is stored and used for the detector, inflation and the arrow
		// drawable; the passed context is used only to load the two drawables.
		mContext = context.getApplicationContext();
		gestureListener = new SwipeGestureListener();
		mDetector = new GestureDetector(mContext, gestureListener);
		lockDrawable = context.getResources().getDrawable(R.drawable.lock_proportional);
		unlockDrawable = context.getResources().getDrawable(R.drawable.icon_lock);

	}

	public ViewGroup createView(ViewGroup parent, SceneChild.ActionListener listener) {
		this.listener = listener;
		// Later calls reuse the inflated view, resetting the button to the lock image and taking
		// the new listener; the threshold and touch wiring from the first call remain.
		if (container != null) {
			unlockButton.setImageDrawable(lockDrawable);
			return container;
		}
		container = (ViewGroup) LayoutInflater.from(mContext).inflate(
				R.layout.theme_full_screen_unlock_btn, parent, false);

		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				// Integer division before widening: a 1080-wide container gives 360.
				threshold = container.getWidth() / 3;
				// Removed after the first layout, so later resizes do not change the threshold;
				// removeOnGlobalLayoutListener needs API 16, hence the lint suppression.
				container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		unlockButton = (ImageView) container.findViewById(R.id.theme_fullscreen_unlock_btn);
		unlockButton.setOnTouchListener(touchListener);

		arrowHint = new ArrowDrawable(mContext, ArrowOpacityAnimation.Direction.RIGHT);
		ImageView arrowView = (ImageView) container.findViewById(R.id.theme_fullscreen_arrow_hint);
		arrowView.setImageDrawable(arrowHint);

		return container;
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The detector sees every event first, so onScroll has already updated dragging and
			// currentX before the release check below.
			boolean res = mDetector.onTouchEvent(event);
			if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {
				// A cancelled gesture is treated like a release, so a cancel past the threshold
				// also unlocks; onTap receives null.
				if (dragging == true && currentX >= threshold && listener != null) {
					listener.onTap(null);
				} else if (dragging == true) {
					unlockButton.setImageDrawable(lockDrawable);
				}

				dragging = false;
				currentX = 0;
			}
			// Since onDown returns true, the detector's result keeps the button receiving the rest
			// of each gesture.
			return res;
		}
	};

	private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			if (arrowHint.isAnimationRunning()) {
				arrowHint.hideArrows();
			}

			// Uses the latest event's absolute screen x, not a distance from where the drag
			// started.
			currentX = e2.getRawX();
			if (currentX >= threshold) {
				unlockButton.setImageDrawable(unlockDrawable);
			} else {
				unlockButton.setImageDrawable(lockDrawable);
			}
			dragging = true;

			return dragging;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Clears any leftover drag flag at the start of a new gesture; returning true lets the
			// detector go on to report scrolls and taps.
			dragging = false;
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Only a tap the detector confirms as single, not the first tap of a double tap, shows
			// the hint.
			arrowHint.showArrows();
			return true;
		}
	};

}
