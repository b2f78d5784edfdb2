/*
 * Wraps a non-null Paint and synchronises its setters and most getters on the holder, so calls
 * from different threads run one at a time. getPaint and getColor are not synchronised, and
 * getPaint returns the shared Paint itself, which callers use outside that lock. copyPaint returns
 * an independent Paint made under the lock.
 */
package com.evririo.lockscreen.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.common.base.Preconditions;

public class PaintHolder {
    private Paint paint;

    public PaintHolder(Paint paint) {
        // A null Paint throws NullPointerException here, at construction, rather than on first
        // use.
        this.paint = Preconditions.checkNotNull(paint);
    }

    public Paint getPaint() {
        return paint;
    }

    public synchronized void setAntiAlias(boolean aa) {
        paint.setAntiAlias(aa);
    }

    public synchronized Typeface setTypeface(Typeface typeface) {
        // Returns whatever Paint.setTypeface returns, which is the typeface passed in.
        return paint.setTypeface(typeface);
    }

    public synchronized void setShadowLayer(float radius, float dx, float dy, int color) {
        paint.setShadowLayer(radius, dx, dy, color);
    }

    public int getColor() {
        return paint.getColor();
    }

    public synchronized void setColor(int color) {
        paint.setColor(color);
    }

    public synchronized void setTextSize(float size) {
        paint.setTextSize(size);
    }

    public synchronized void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public synchronized Typeface getTypeface() {
        return paint.getTypeface();
    }

    public synchronized Paint copyPaint() {
        // Built from the shared Paint under the lock, so the copy is unaffected by later setter
        // calls.
        return new Paint(paint);
    }

    public synchronized float getTextSize() {
        return paint.getTextSize();
    }
}
