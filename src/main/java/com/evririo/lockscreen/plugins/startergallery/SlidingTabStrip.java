/*
 * Lays out tab titles in a row and paints an indicator bar under the selected tab plus short
 * vertical separators between tabs. onPageScrolled stores the pager position and scroll fraction,
 * and onDraw uses them to slide the bar and blend its colour between the current tab and the next.
 * Colours come from an inner colorizer that cycles through its arrays, unless a custom colorizer
 * has been set. Setting explicit indicator or divider colours discards the custom one.
 */
package com.evririo.lockscreen.plugins.startergallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorHeight;
    private final SimpleTabColorizer defaultTabColorizer;
    private final Paint selectedIndicatorPaint;

    private final int defaultBottomBorderColor;

    private final Paint dividerPaint;
    private final float dividerHeightRatio;


    private int selectedPosition;
    private float positionOffset;
    private CustomSlidingTabLayout.TabColorizer customTabColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so without this the indicator and separators would
        // never be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // Resolves the theme's foreground colour; its RGB is reused below with low alpha for the
        // border and divider colours.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;

        defaultBottomBorderColor = withAlpha(themeForegroundColor, (byte) 0x26);
        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setSelectedIndicatorColors(0xFF33B5E5);
        defaultTabColorizer.setDividerColors(withAlpha(themeForegroundColor, (byte) 0x20));

        bottomBorderThickness = (int) (2.0f * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);

        // Sizes are given in dp and scaled to pixels. At density 3.0 the indicator is 12 px tall
        // and the border 6 px.
        selectedIndicatorHeight = (int) (4.0f * density);
        selectedIndicatorPaint = new Paint();

        dividerHeightRatio = 0.5f;

        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1.0f * density));
    }

    void setCustomTabColorizer(CustomSlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customTabColorizer = null;
        defaultTabColorizer.setSelectedIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customTabColorizer = null;
        defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    void onPageScrolled(int position, float positionOffset) {
        // position is the left page of the pair on screen, and positionOffset is the fraction
        // scrolled toward the next page. Both take effect on the next draw.
        selectedPosition = position;
        this.positionOffset = positionOffset;
        getChildAt(selectedPosition);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // The ratio is clamped to 0..1 before scaling. With 0.5 and a 48 px strip, each separator
        // is 24 px tall and starts 12 px from the top.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeightRatio), 1f) * height);
        final CustomSlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // The bar only moves while scrolling toward an existing next tab, so on the last tab
            // it stays put.
            if (positionOffset > 0.0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);

                if (color != nextColor) {
                    // positionOffset is the weight of the next tab's colour, so the colour shifts
                    // from current to next as the scroll advances.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Both edges are interpolated linearly. With offset 0.25, current left 0 and next
                // left 200, the bar's left edge is at 50.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);
            // The bar fills the bottom selectedIndicatorHeight pixels of the strip.
            canvas.drawRect(left, height - selectedIndicatorHeight, right, height,
                    selectedIndicatorPaint);
        }

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // Draws childCount - 1 separators, each at the right edge of a title, so none follows the
        // last tab. Separator i takes divider colour i.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Set all alpha values in a color to be the specified value.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
     *              0.0 will return {@code color2}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        // Each channel is mixed separately and truncated to int, and alpha is not carried over, so
        // the result is opaque. For example, ratio 0.25 with reds 200 and 0 gives 50.
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Default colorizer. An array holding a single colour applies that colour to every tab.
     */
    private static class SimpleTabColorizer implements CustomSlidingTabLayout.TabColorizer {
        private int[] selectedIndicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            // The position is taken modulo the array length, so colours repeat: with two colours,
            // tab 2 uses the first again.
            return selectedIndicatorColors[position % selectedIndicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setSelectedIndicatorColors(int... colors) {
            selectedIndicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
