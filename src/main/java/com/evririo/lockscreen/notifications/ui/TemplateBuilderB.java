/*
 * Builds the B layout, whose main container background is a flat color with a round hole cut near
 * its top right corner. It also binds a starter icon, a styled title and description, the bitmap
 * and the shared buttons. CircleCutoutDrawable makes that background: its radius and offsets are
 * set first, and the masked bitmap is rebuilt from them whenever the view gives it new bounds.
 */
package com.evririo.lockscreen.notifications.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.AbsNotification;
import com.evririo.lockscreen.notifications.TaboolaNotification;

public class TemplateBuilderB extends TemplateBuilder {

	TemplateBuilderB(Context context) {
		super(context);
	}

	@Override
	public View createContentView(AbsNotification.NotificationContent content) {
		loadText(content);
		View contentView = createView();
		if (content instanceof TaboolaNotification.TaboolaItem) {
			bindAttribution(contentView.findViewById(R.id.attribution_container), content, R.drawable.logo_taboola);
		}
		return contentView;
	}

	private View createView() {
		final View contentView = LayoutInflater.from(mContext).inflate(R.layout.notification_layout_b, null, false);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		RelativeLayout mainNotification = (RelativeLayout) contentView.findViewById(R.id.main_notification_container);

		final float topMargin = mContext.getResources().getDimension(R.dimen.layout_b_margin_top);
		final float rightMargin = mContext.getResources().getDimension(R.dimen.layout_b_margin_right);
		final float circleDiametr = mContext.getResources().getDimension(R.dimen.layout_b_circle_diametr);
		final float circleMargin = mContext.getResources().getDimension(R.dimen.layout_b_circle_margin);

		// Moves the hole's center away from the container's top right corner: x by rightMargin
		// minus the circle radius, and y by the radius minus topMargin. Example: rightMargin 30,
		// diameter 40 and topMargin 10 give offsets of 10 and 10, so the center lands at width +
		// 10 and 10.
		float[] offset = { rightMargin - circleDiametr / 2, circleDiametr / 2 - topMargin };

		final CircleCutoutDrawable circleCutoutDrawable = new CircleCutoutDrawable(mContext);
		// Radius and offsets must be set before the drawable gets bounds, because only
		// onBoundsChange rebuilds the mask and the setters do not.
		circleCutoutDrawable.setRadius(circleDiametr / 2 + circleMargin);
		circleCutoutDrawable.setOffsets(offset);
		com.handmark.pulltorefresh.library.internal.ViewCompat.setBackground(mainNotification, circleCutoutDrawable);

		bindStarterIcon(contentView);

		TextView title = (TextView) contentView.findViewById(R.id.notification_title);
		title.setTypeface(mMediumTypeface.getInstance(mContext));
		bindTitleWithDescription(title, mContext.getResources().getDimension(R.dimen.layout_b_text_size_author));

		bindImage(contentView);

		bindOpenButton(contentView);
		bindCloseButton(contentView);
		bindAdChoices(contentView);
		return contentView;
	}


	/**
	 * Background drawable that paints one prebuilt bitmap scaled to its bounds; the bitmap is the
	 * notification color with a transparent circle cut out.
	 */
	public static class CircleCutoutDrawable extends Drawable {

		private float[] offsets;

		@Override
		public void setColorFilter(ColorFilter arg0) {
		}

		@Override
		public int getOpacity() {
			// Reports translucent because the cutout leaves transparent pixels.
			return PixelFormat.TRANSLUCENT;
		}

		private Bitmap mBitmap;
		private float mRadius;
		private int mColor;
		private Paint paint = new Paint();

		public CircleCutoutDrawable(Context context) {
			paint.setAntiAlias(true);
			mColor = ContextCompat.getColor(context, R.color.notification_main_color);
		}

		@Override
		public void draw(Canvas canvas) {
			// No bitmap exists before the first bounds change, so nothing is drawn.
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, null, getBounds(), paint);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			rebuildMask();
		}

		/**
		 * Fills a bitmap the size of the bounds with mColor, then draws a circle with a
		 * transparent paint in SRC_OUT mode. Because the source alpha is zero, every pixel inside
		 * the circle becomes fully transparent. The circle center starts at the top right corner,
		 * with x equal to the width and y equal to 0, and offsets shift it only when exactly two
		 * values are given.
		 */
		private void rebuildMask() {
			Paint maskPaint = new Paint();
			maskPaint.setAntiAlias(true);
			maskPaint.setColor(Color.TRANSPARENT);
			maskPaint.setStyle(Paint.Style.FILL);
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

			// A new bitmap is made on every bounds change, replacing the previous one.
			mBitmap = Bitmap.createBitmap(getBounds().width(), getBounds().height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mBitmap);
			float centerX = getBounds().width();
			float centerY = 0;
			if (offsets != null && offsets.length == 2) {
				centerX += offsets[0];
				centerY += offsets[1];
			}
			canvas.drawColor(mColor);
			canvas.drawCircle(centerX, centerY, mRadius, maskPaint);
		}

		public void setRadius(float radius) {
			mRadius = radius;
		}

		public void setOffsets(float[] offsets) {
			this.offsets = offsets;
		}

	}
}
