/*
 * Custom view that animates a row of dots, one after another, that slide in from the left, pause
 * at rest positions and leave past the right edge. init reads size, colours and count from XML
 * attributes, and setup builds the dots. onMeasure computes the view size and each dot's start,
 * rest and end positions. start then builds one animator sequence per dot from those positions and
 * runs them staggered, and each frame moves a dot and invalidates the last drawn clip area.
 */
package com.evririo.lockscreen.ui.animation.pointloader;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;

import com.evririo.lockscreen.go.R;

import java.lang.ref.WeakReference;

public class PointLoader extends View {

	private LoaderDot[] loaders;
	Integer[] colors;

	private int radius;
	private Rect bounds;

	private float startX;
	private float endX;

	public PointLoader(Context context) {
		super(context);
		init(context, null);
	}

	public PointLoader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PointLoader(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PointLoader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	private void init(Context ctx, AttributeSet attrs) {

		if (attrs != null) {

			// Attribute indices: 0 is the radius, 1 the colour array, 2 the dot count (default 1).
			// Without a colour array every dot gets colour 0. Without attributes the same
			// defaults build the dots.
			TypedArray array = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.DotLoader, 0, 0);

			try {

				float dimension = array.getDimension(0, 0);
				int dotCount = array.getInteger(2, 1);
				// When a colour array is given, its length sets the colour array's size, while
				// setup still creates dotCount dots.
				int colors = array.getResourceId(1, 0);

				Integer[] cols;

				if (colors == 0) {

					cols = new Integer[dotCount];
					for (int i = 0; i < dotCount; i++) {

						cols[i] = 0;
					}
				} else {
					int[] arr = getResources().getIntArray(colors);
					cols = new Integer[arr.length];

					for (int i = 0; i < arr.length; i++) {
						cols[i] = arr[i];
					}
				}

				// The radius is truncated to whole pixels.
				setup(dotCount, cols, (int) dimension);

			} finally {
				array.recycle();
			}
		} else {
			setup(1, new Integer[] { 0 }, 0);
		}
	}

	/**
	 * @param dotCount количество точек
	 * @param colors цвета точек
	 * @param radius радиус точек
	 */
	private void setup(int dotCount, Integer[] colors, int radius) {

		this.colors = colors;
		bounds = new Rect(0, 0, 0, 0);
		// A dotCount of 0 leaves no dots, so the measured width is zero and the listener passed to
		// start is never attached.
		loaders = new LoaderDot[dotCount];
		this.radius = radius;
		
		for (int i = 0; i < dotCount; i++) {

			loaders[i] = new LoaderDot(this, radius);

		}
	}

	public void prepareAnimations() {

		for (int i = 0, l = loaders.length; i < l; i++) {

			loaders[i].animatorSet = createAnimatorSet(loaders[i]);
			// Dot i starts 360 ms after dot i-1. Each sequence lasts 1200 + 400 + 300 = 1900 ms,
			// so three dots finish 2620 ms after the run begins.
			loaders[i].animatorSet.setStartDelay(i * 360);
		}

	}

	public void start(final Animator.AnimatorListener listener) {
		
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				runAnimations(listener);				
			}
		}, 10) ;

	}
	
	private void runAnimations(Animator.AnimatorListener listener) {
		
		// Sets are rebuilt on each run from the current startX, baseX and endX, so they follow the
		// latest measure; before any measure, all three are 0.
		prepareAnimations();

		int dotCounter = 1;

		for (LoaderDot l : loaders) {

			// Only the last dot's set gets the listener; it starts last with the same duration, so
			// its end marks the end of the whole run.
			if (dotCounter++ == loaders.length) {
				l.animatorSet.addListener(listener);
			}
			l.animatorSet.start();
		}		
	}

	private AnimatorSet createAnimatorSet(LoaderDot dot) {

		ValueAnimator anim1 = ValueAnimator.ofFloat(startX, dot.baseX);
		// Slides in from just off the left edge with an anticipate-overshoot curve; anim2 then
		// holds the dot at rest, and anim3 moves it past the right edge.
		anim1.setInterpolator(new AnticipateOvershootInterpolator(1f, 2f));
		anim1.setDuration(1200);
		anim1.addUpdateListener(new PositionUpdateListener(dot, this));

		ValueAnimator anim2 = ValueAnimator.ofFloat(dot.baseX, dot.baseX);
		anim2.setDuration(400);
		anim2.addUpdateListener(new PositionUpdateListener(dot, this));

		ValueAnimator anim3 = ValueAnimator.ofFloat(dot.baseX, endX);
		anim3.setDuration(300);
		anim3.addUpdateListener(new PositionUpdateListener(dot, this));

		AnimatorSet set = new AnimatorSet();
		set.playSequentially(anim1, anim2, anim3);

		return set;
	}

	private void invalidateBounds() {
		
		// A partial redraw happens only when all four stored clip edges are nonzero. A clip
		// touching the left or top edge, or no draw yet, redraws the whole view.
		if (bounds != null && bounds.left != 0 && bounds.top != 0 && bounds.right != 0 && bounds.bottom != 0) {
			invalidate(bounds);
		} else {
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.getClipBounds(bounds);
		for (LoaderDot l : loaders) {
			l.draw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int calculatedWidth = 0;
		// The height fits three dot diameters plus vertical padding: radius 10 gives 60.
		int calculatedHeight = (radius * 2) * 3 + getPaddingTop() + getPaddingBottom();

		if (heightMode == MeasureSpec.EXACTLY) {
			heightSize = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			heightSize = Math.min(calculatedHeight, heightSize);
		} else {
			heightSize = calculatedHeight;
		}

		float dotSpacing = getSpacing();

		// The width fits one spacing per dot, so three dots at radius 10 give 270; EXACTLY takes
		// the given width instead.
		calculatedWidth = (int)(loaders.length * dotSpacing);

		if (widthMode == MeasureSpec.EXACTLY) {
			widthSize = widthSize;
			calculatedWidth = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			widthSize = Math.min(calculatedWidth, widthSize);
		} else {
			widthSize = calculatedWidth;
		}

		for (int i = 0, l = loaders.length; i < l; i++) {

			// With width 270 and radius 10, this gives rest positions 220, 131 and 42, so dot 0
			// rests rightmost and, starting first, arrives first.
			float basePos = (widthSize / 2) + dotSpacing + i + (radius / 2);

			// Every dot waits just off the left edge until its animator moves it; y sits one
			// radius below the vertical centre.
			loaders[i].x = -radius;
			loaders[i].y = (heightSize / 2) + radius;
			loaders[i].baseX = basePos - (radius + i * (dotSpacing));
		}

		startX = -radius;
		endX = radius + widthSize;

		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Расстояние между центрами соседних точек.
	 * 
	 * @return Расстояние между центрами соседних точек.
	 */
	private float getSpacing() {
		// Nine radii: radius 10 gives 90.
		return radius + radius * 8;
	}

	private static class PositionUpdateListener implements ValueAnimator.AnimatorUpdateListener {

		private LoaderDot dot;
		/**
		 * The reference is weak, so this listener does not keep the view reachable; if the view is
		 * collected, the dot still moves but nothing is redrawn.
		 */
		private WeakReference<PointLoader> loaderRef;

		private PositionUpdateListener(LoaderDot dot, PointLoader loader) {

			this.dot = dot;
			loaderRef = new WeakReference<PointLoader>(loader);
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {

			dot.x = (float) animation.getAnimatedValue();

			PointLoader loader = loaderRef.get();
			if (loader != null) {
				loader.invalidateBounds();
			}

		}

	}
}
