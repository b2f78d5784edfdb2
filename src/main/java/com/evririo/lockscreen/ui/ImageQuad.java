package com.evririo.lockscreen.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A square view showing a bitmap cropped to its centre so that it fills the square.
 */
public class ImageQuad extends View {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Rect source = new Rect();
    private final Rect target = new Rect();
    private Bitmap bitmap;

    public ImageQuad(Context context) {
        super(context);
    }

    public ImageQuad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageQuad(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int side = getMeasuredWidth();
        setMeasuredDimension(side, resolveSize(side, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Bitmap current = bitmap;
        if (current == null || current.getWidth() == 0 || current.getHeight() == 0) {
            return;
        }
        target.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        if (target.isEmpty()) {
            return;
        }
        // The largest part of the bitmap with the target's proportions, centred.
        final float scale = Math.min((float) current.getWidth() / target.width(),
                (float) current.getHeight() / target.height());
        final int w = (int) (target.width() * scale);
        final int h = (int) (target.height() * scale);
        final int left = (current.getWidth() - w) / 2;
        final int top = (current.getHeight() - h) / 2;
        source.set(left, top, left + w, top + h);
        canvas.drawBitmap(current, source, target, paint);
    }
}
