package com.evririo.lockscreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.evririo.lockscreen.ui.animation.ArrowOpacityAnimation;

/**
 * A row of chevrons pointing in the given direction that pulse one after another while the
 * animation of {@link ArrowOpacityAnimation} runs; they are invisible otherwise.
 */
public class ArrowDrawable extends Drawable {

    private static final int ARROW_COUNT = 3;
    private static final float ARROW_WIDTH_DP = 8;
    private static final float ARROW_HEIGHT_DP = 16;
    private static final float ARROW_GAP_DP = 4;

    private final ArrowOpacityAnimation animation;
    private final ArrowOpacityAnimation.Direction direction;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float arrowWidth;
    private final float arrowHeight;
    private final float gap;
    private int alpha = 255;

    public ArrowDrawable(Context context, ArrowOpacityAnimation.Direction direction) {
        this.direction = direction;
        final float density = context.getResources().getDisplayMetrics().density;
        arrowWidth = ARROW_WIDTH_DP * density;
        arrowHeight = ARROW_HEIGHT_DP * density;
        gap = ARROW_GAP_DP * density;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        animation = new ArrowOpacityAnimation(direction);
        animation.setCount(ARROW_COUNT);
    }

    public boolean isAnimationRunning() {
        return animation.isRunning();
    }

    public void showArrows() {
        animation.setState(ArrowOpacityAnimation.State.RunAnimation);
        invalidateSelf();
    }

    public void hideArrows() {
        animation.setState(ArrowOpacityAnimation.State.Invisible);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        animation.update();
        if (!animation.isRunning()) {
            return;
        }
        final float left = getBounds().left;
        final float centerY = getBounds().exactCenterY();
        final float halfHeight = arrowHeight / 2;
        for (int i = 0; i < ARROW_COUNT; i++) {
            final float x = left + i * (arrowWidth + gap);
            path.reset();
            if (direction == ArrowOpacityAnimation.Direction.RIGHT) {
                path.moveTo(x, centerY - halfHeight);
                path.lineTo(x + arrowWidth, centerY);
                path.lineTo(x, centerY + halfHeight);
            } else {
                path.moveTo(x + arrowWidth, centerY - halfHeight);
                path.lineTo(x, centerY);
                path.lineTo(x + arrowWidth, centerY + halfHeight);
            }
            paint.setAlpha((int) (alpha * animation.getOpacity(i)));
            canvas.drawPath(path, paint);
        }
        // keeps a hosting view redrawing until the animation ends
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (ARROW_COUNT * arrowWidth + (ARROW_COUNT - 1) * gap + paint.getStrokeWidth());
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (arrowHeight + paint.getStrokeWidth());
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
