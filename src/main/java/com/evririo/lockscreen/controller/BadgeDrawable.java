/*
 * A badge drawable that paints a ring graphic with a count centred on it. The expected order is:
 * setCount sets the text, setBounds passes the bounds to the ring through onBoundsChange, then
 * updateTextBounds centres the text inside the ring. Finally, draw paints the ring and the text.
 */
package com.evririo.lockscreen.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Typefaces;

public class BadgeDrawable extends Drawable {
    private Drawable ringDrawable;
    private Rect textBounds;
    private Paint mTextPaint;
    /**
     * Used only by drawIfVisible and the visibility getter; draw ignores it.
     */
    private boolean visible;
    private String text;

    public BadgeDrawable(Resources resources, int textSize) {
        float density = resources.getDisplayMetrics().density;

        final Context context = Application.getInstance();

        Typeface typeface = Typefaces.WhitneyMedium.getInstance(context);

        mTextPaint = new Paint();
        // textSize is in density-independent units. For example, 12 at density 2.0 gives 24
        // pixels.
        mTextPaint.setTextSize(density * textSize);
        mTextPaint.setColor(ResourcesCompat.getColor(resources, R.color.notification_text_color, null));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setLinearText(true);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTypeface(typeface);

        textBounds = new Rect();

        ringDrawable = resources.getDrawable(R.drawable.ring_number);
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is painted until setCount has given the badge text, whatever the visible flag
        // says.
        if(!TextUtils.isEmpty(text)) {
            ringDrawable.draw(canvas);
            // Draws at the left and bottom of the centred text bounds, using the bottom as the
            // baseline.
            canvas.drawText(text, textBounds.left, textBounds.bottom, mTextPaint);
        }
    }

    /**
     * Draws only the ring, and only when visible.
     */
    public void drawIfVisible(Canvas canvas) {
        if(visible) {
            ringDrawable.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha applies to both ring and text, but setColorFilter below tints only the ring.
        ringDrawable.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        ringDrawable.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return ringDrawable.getOpacity();
    }

    @Override
    public int getIntrinsicHeight() {
        return ringDrawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return ringDrawable.getIntrinsicWidth();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Copies this drawable's bounds to the ring. updateTextBounds must run after this so the
        // text is centred on the new ring position.
        ringDrawable.setBounds(getBounds());
    }

    public void updateTextBounds() {
        if(text != null) {
            // getTextBounds measures the text relative to its baseline. The rectangle is then
            // moved so its size stays the same but it is centred in the ring.
            mTextPaint.getTextBounds(text, 0, text.length(), textBounds);
            Rect ringBounds = ringDrawable.getBounds();
            // For example, ring bounds of (0,0,40,40) and text 10 wide and 14 high give a left of
            // 15 and a top of 13, so draw uses a baseline at 27.
            textBounds.offsetTo(
                    ringBounds.left + (ringBounds.width() - textBounds.width()) / 2,
                    ringBounds.top + (ringBounds.height() - textBounds.height()) / 2);
        }
    }

    public void setCount(int count) {
        // Only stores the text. updateTextBounds has to be called again for the new width, for
        // example when going from "9" to "10".
        this.text = Integer.toString(count);
    }

    public boolean isBadgeVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
