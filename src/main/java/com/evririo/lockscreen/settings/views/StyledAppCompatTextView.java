/*
 * A text view whose typeface is chosen from XML: the first attribute of the StyledTextView
 * styleable is read as a style number and the first of FontTextView as a font number, each 0 when
 * absent. StyleFontCreator maps the pair to a typeface; both TypedArrays are recycled in finally
 * blocks so they are released even if a read fails.
 */
package com.evririo.lockscreen.settings.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.settings.views.fontManipulation.StyleFontCreator;

public class StyledAppCompatTextView extends AppCompatTextView {

    public StyledAppCompatTextView(Context context, AttributeSet attrs) {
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
        // Edit mode skips font creation, so previews fall back to a null typeface.
        final Typeface typefaceInstance = isInEditMode() ? null : new StyleFontCreator().createTypeface(styleNum, fontNum).getInstance(context);
        setTypeface(typefaceInstance);
    }
}
