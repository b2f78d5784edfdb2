package com.evririo.lockscreen.ui.sliderPlugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, centred in the view; the selected page's dot is opaque and the
 * others are faded.
 */
public class PageIndicatorView extends View {

    private static final float DOT_RADIUS_DP = 3;
    private static final float DOT_SPACING_DP = 6;
    private static final int UNSELECTED_ALPHA = 90;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private int pageCount;
    private int selectedPage;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = context.getResources().getDisplayMetrics().density;
        radius = DOT_RADIUS_DP * density;
        spacing = DOT_SPACING_DP * density;
        paint.setColor(Color.WHITE);
    }

    public void setPageCount(int count) {
        pageCount = Math.max(0, count);
        invalidate();
    }

    public void setSelectedPage(int page) {
        selectedPage = page;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        final float step = 2 * radius + spacing;
        final float rowWidth = pageCount * 2 * radius + (pageCount - 1) * spacing;
        final float startX = (getWidth() - rowWidth) / 2 + radius;
        final float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setAlpha(i == selectedPage ? 255 : UNSELECTED_ALPHA);
            canvas.drawCircle(startX + i * step, centerY, radius, paint);
        }
    }
}
