/*
 * Applies a typeface from a Typefaces constant, and optionally a fixed text size, to text drawn or
 * measured under this span. Drawing and measuring share one helper. It fakes any bold or italic
 * that the paint's old typeface asked for but the new one lacks, then installs the new typeface.
 */
package com.evririo.lockscreen.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import com.evririo.lockscreen.Application;

public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typefaces typefaces;
    /**
     * -1 means no size override, because applyTypeface only sets sizes above zero.
     */
    private float mTextSize = -1;

    public CustomTypefaceSpan(String family, Typefaces type) {
        super(family);
        typefaces = type;
    }

    public CustomTypefaceSpan(String family, float textSize, Typefaces type) {
        this (family, type);
        mTextSize = textSize;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typefaces.getInstance(Application.getInstance()), mTextSize);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typefaces.getInstance(Application.getInstance()), mTextSize);
    }

    private static void applyTypeface(Paint paint, Typeface tf, float textSize) {
        int oldStyle;

        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Style bits set on the old typeface but missing from the new one: an old BOLD_ITALIC (3)
        // over a plain (0) typeface gives 3, so both fake bold and skew are applied.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew slants glyphs to the right, imitating italic.
            paint.setTextSkewX(-0.25f);
        }
        if (textSize > 0) {
            paint.setTextSize(textSize);
        }

        paint.setTypeface(tf);
    }
}
