/*
 * Draws the tab bar's decorations around its child tab views: a thin border across the full width
 * at the bottom, a thicker indicator under the selected tab, and short vertical dividers between
 * neighbouring tabs. The owner reports scroll progress through setScrollPosition. onDraw then
 * slides the indicator and blends its colour toward the next tab as the offset grows. Colours come
 * from a custom colorizer when one is set, otherwise from the built-in DefaultTabColorizer.
 * Setting indicator or divider colours clears the custom colorizer.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.evririo.lockscreen.plugins.startergallery.CustomSlidingTabLayout;

class SlidingTabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final Paint dividerPaint;
    private final float dividerHeightRatio;

    private final DefaultTabColorizer tabColorizer;
    private final int bottomBorderColor;

    private int selectedPosition;
    private float positionOffset;

    private CustomSlidingTabLayout.TabColorizer customColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, so drawing has to be turned on for the indicator and
        // dividers to appear.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;
        TypedValue outValue = new TypedValue();
        // The border and divider colours reuse the RGB of the theme's foreground colour, with the
        // alpha replaced.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        this.bottomBorderColor = withAlpha(themeForegroundColor, (byte) 0x26);
        tabColorizer = new DefaultTabColorizer();
        tabColorizer.setSelectedIndicatorColors2(0xFF33B5E5);
        tabColorizer.setDividerColors(withAlpha(themeForegroundColor, (byte) 0x20));

        // Sizes are in dp and scaled by density. At density 2.0 the border is 4 px and the
        // indicator 16 px.
        this.bottomBorderThickness = (int) (2 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        this.selectedIndicatorThickness = (int) (8 * density);
        selectedIndicatorPaint = new Paint();

        // Dividers span half the strip's height and are centred vertically in onDraw.
        this.dividerHeightRatio = 0.5f;
        dividerPaint = new Paint();
        // The stroke width is truncated to whole pixels, so density 1.5 gives 1 px.
        dividerPaint.setStrokeWidth((int) (1 * density));
    }

    /**
     * A non-null custom colorizer takes priority over the defaults until either colour setter
     * clears it.
     */
    void setCustomTabColorizer(CustomSlidingTabLayout.TabColorizer customTabColorizer) {
        customColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        customColorizer = null;
        tabColorizer.setSelectedIndicatorColors2(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        customColorizer = null;
        tabColorizer.setDividerColors(colors);
        invalidate();
    }

    /**
     * position selects the tab, and positionOffset is the weight, from 0 to 1, that pulls the
     * indicator toward the next tab. Each call triggers a redraw.
     */
    void setScrollPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // The ratio is clamped to 0..1 first. With 0.5 and a height of 48 px, the dividers are 24
        // px tall.
        final int dividerHeightPx =
                (int) (Math.min(Math.max(0f, dividerHeightRatio), 1f) * height);

        final CustomSlidingTabLayout.TabColorizer colorizer =
                customColorizer != null ? customColorizer : tabColorizer;


        if (childCount > 0) {
            // selectedPosition must be a valid child index here.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = colorizer.getIndicatorColor(selectedPosition);

            // Interpolates only when a next tab exists. On the last tab the indicator stays under
            // it whatever the offset.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = colorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // nextColor comes first, so the offset weights it. At offset 0.25 the result
                    // is 25% next colour and 75% current colour.
                    color = blendColors(nextColor, color, positionOffset);
                }

                final View nextTitle = getChildAt(selectedPosition + 1);
                // The edges move linearly. At offset 0.5, moving from a tab at 0..100 toward one
                // at 100..220 gives 50..160.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // The border is drawn after the indicator, so it paints over the indicator's bottom rows.
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // With a height of 48 px and dividers 24 px tall, separatorTop is 12.
        int separatorTop = (height - dividerHeightPx) / 2;
        // Draws childCount - 1 dividers, one at the right edge of each tab except the last.
        // Divider i takes the colour for the tab on its left.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(colorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Keeps the RGB of color and substitutes the given alpha.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Takes a weighted average of each channel, truncated to int. The result is opaque because
     * Color.rgb sets alpha to 255. For example, reds of 200 and 100 at ratio 0.25 give 200*0.25 +
     * 100*0.75 = 125.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Cycles through its arrays by modulo, so with two indicator colours, position 3 uses index 1.
     * Both arrays must be set and non-empty before drawing; the constructor sets both.
     */
    private static class DefaultTabColorizer implements CustomSlidingTabLayout.TabColorizer {

        @Override
        public final int getIndicatorColor(int position) {
            return selectedIndicatorColors[position % selectedIndicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        private int[] selectedIndicatorColors;
        private int[] dividerColors;

        void setSelectedIndicatorColors2(int... colors) {
            selectedIndicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
