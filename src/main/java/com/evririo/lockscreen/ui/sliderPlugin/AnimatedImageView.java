package com.evririo.lockscreen.ui.sliderPlugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows a spinning loading indicator while it has no image of its own. Once an
 * image is set, the image is shown instead.
 */
public class AnimatedImageView extends ImageView {

    /** {@link #setSquareType(int)}: the view is as tall as it is wide. */
    public static final int SQUARE_BY_WIDTH = 1;

    private static final float SPINNER_RADIUS_DP = 16;
    private static final float SPINNER_STROKE_DP = 3;
    private static final long TURN_DURATION_MS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final float radius;
    private int marginBottom;
    private int squareType;

    public AnimatedImageView(Context context) {
        this(context, null);
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = context.getResources().getDisplayMetrics().density;
        radius = SPINNER_RADIUS_DP * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(SPINNER_STROKE_DP * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.GRAY);
    }

    /**
     * Keeps the indicator centred above a bottom strip of the given height, e.g. a banner.
     */
    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
        invalidate();
    }

    /**
     * @param squareType {@link #SQUARE_BY_WIDTH} makes the view square; any other value keeps the
     *                   measured size
     */
    public void setSquareType(int squareType) {
        this.squareType = squareType;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (squareType == SQUARE_BY_WIDTH) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() != null) {
            return;
        }
        final float cx = getWidth() / 2f;
        final float cy = (getHeight() - marginBottom) / 2f;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        final float turn = (SystemClock.uptimeMillis() % TURN_DURATION_MS) / (float) TURN_DURATION_MS;
        canvas.drawArc(arcBounds, 360 * turn, 270, false, paint);
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
