/*
 * A checkable text view whose typeface comes from XML: the first attribute of the StyledTextView
 * styleable is read as a style number and the first of FontTextView as a font number, both 0 when
 * missing. StyleFontCreator builds the typeface from the pair; each TypedArray is recycled in
 * finally so it is released even on error.
 */
package com.evririo.lockscreen.settings.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.settings.views.fontManipulation.StyleFontCreator;

public class StyledTextView extends CheckedTextView {

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray styledArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StyledTextView, 0, 0);
        int styleNum = 0;
        try {
            styleNum = styledArray.getInteger(0, 0);
        } finally {
            styledArray.recycle();
        }
        final TypedArray fontArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FontTextView, 0, 0);
        int fontNum = 0;
        try {
            fontNum = fontArray.getInteger(0, 0);
        } finally {
            fontArray.recycle();
        }
        // In the layout editor preview no font is loaded and the typeface is null.
        final Typeface typefaceInstance = isInEditMode() ? null : new StyleFontCreator().createTypeface(styleNum, fontNum).getInstance(context);
        setTypeface(typefaceInstance);
    }
}
