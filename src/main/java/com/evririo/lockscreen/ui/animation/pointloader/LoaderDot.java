/*
 * Holds one loader dot's position and paint and draws it as an anti-aliased filled circle with a
 * shadow; PointLoader's animators move x toward baseX.
 */
package com.evririo.lockscreen.ui.animation.pointloader;

import android.animation.AnimatorSet;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LoaderDot {

	private int radius;
	private Paint mPaint;

	AnimatorSet animatorSet;

	float x;
	float y;
	float baseX;

	LoaderDot(PointLoader loader, int radius) {

		Integer[] colors = loader.colors;
		this.radius = radius;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Every dot uses the loader's first colour, so the colour array needs at least one entry.
		mPaint.setColor(colors[0]);
		mPaint.setShadowLayer(5.5f, 6.0f, 6.0f, 0xff000000);
		mPaint.setStyle(Paint.Style.FILL);
	}

	void draw(Canvas canvas) {

		canvas.drawCircle(x, y, radius, mPaint);
	}
}
