/*
 * A button whose typeface is chosen from XML. The first attribute of the StyledTextView styleable
 * gives a style number and the first attribute of FontTextView gives a font number, both 0 when
 * absent, and StyleFontCreator turns the pair into a typeface. Each TypedArray is recycled in a
 * finally block, so it is released even if reading it throws.
 */
package com.evririo.lockscreen.settings.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.settings.views.fontManipulation.StyleFontCreator;

public class StyledAppCompatButton extends AppCompatButton {

    public StyledAppCompatButton(Context context, AttributeSet attrs) {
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
        // In the layout editor preview no font is loaded and a null typeface is set.
        final Typeface typefaceInstance = isInEditMode() ? null : new StyleFontCreator().createTypeface(styleNum, fontNum).getInstance(context);
        setTypeface(typefaceInstance);
    }
}
