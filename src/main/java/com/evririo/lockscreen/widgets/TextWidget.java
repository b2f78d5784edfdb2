package com.evririo.lockscreen.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

import com.evririo.lockscreen.theme.Theme2;
import com.evririo.lockscreen.utils.preference.Resource;

/**
 * A widget showing lines of text, centred on each other. Its text size is a base size scaled by
 * the percentage chosen in the widget size settings. Its position is its top left corner.
 */
abstract class TextWidget extends AbstractWidget {

    private static final float MAX_SCALE = 2f;
    private static final int DEFAULT_SHADOW_COLOR = Color.argb(128, 0, 0, 0);

    private final float baseTextSize;
    private final float shadowRadius;
    private final Resource<Integer> defaultPercent;
    private final String sizeKey;
    private float scale = 1f;
    private String[] lines = new String[0];

    /**
     * @param baseTextSizeSp text size at 100%
     * @param defaultPercent size setting used until the user chooses one
     */
    TextWidget(Context context, int z, WidgetManager wm, String name, WidgetPersistenceData data,
               float baseTextSizeSp, Resource<Integer> defaultPercent) {
        super(context, z, wm, name, data);
        baseTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, baseTextSizeSp,
                context.getResources().getDisplayMetrics());
        shadowRadius = context.getResources().getDisplayMetrics().density * 2;
        this.defaultPercent = defaultPercent;
        sizeKey = data.getWidgetId() + ".sizePercent";
        mTextShadowColor = DEFAULT_SHADOW_COLOR;
        mPaint.setTextSize(baseTextSize);
    }

    /**
     * Replaces the text; the widgets are laid out again for its new size.
     */
    protected final void setText(String... newLines) {
        lines = newLines;
        onMeasure(0, 0);
        mWidgetManager.requestRelayout();
    }

    @Override
    public int getSizeFromPreference() {
        return mPreference.getInt(sizeKey, getDefaultSize(mContext));
    }

    @Override
    public void saveSizeToPreference(int size) {
        mPreference.edit().putInt(sizeKey, size).apply();
    }

    @Override
    public void restoreDefaultSizes() {
        mPreference.edit().remove(sizeKey).apply();
    }

    @Override
    public int getDefaultSize(Context context) {
        return defaultPercent.get();
    }

    @Override
    public float getMaxScaleValue() {
        return MAX_SCALE;
    }

    @Override
    public boolean isScalableByUser() {
        return true;
    }

    /**
     * @param size the scale of the text, 1 for the base size; other values than positive ones
     *             are ignored
     */
    @Override
    public void setSize(float size) {
        if (size > 0) {
            scale = size;
            mPaint.setTextSize(baseTextSize * scale);
            onMeasure(0, 0);
        }
    }

    @Override
    public float getSize() {
        return scale;
    }

    @Override
    public void updateStyle() {
        final Theme2 theme = getThemeManager().getCurrentTheme();
        setTypeface(theme.getTypeface());
        setColorFromPreference();
        setSize(getSizeFromPreference() / 100f);
        setOpacity(mOpacity);
    }

    @Override
    public void setOpacity(int opacity) {
        super.setOpacity(opacity);
        mPaint.setAlpha(opacity);
        // the shadow fades with the text
        final int shadowAlpha = Color.alpha(mTextShadowColor) * opacity / 255;
        mPaint.setShadowLayer(shadowRadius, 0, shadowRadius / 2,
                (mTextShadowColor & 0x00ffffff) | (shadowAlpha << 24));
    }

    @Override
    public void onMeasure(int w, int h) {
        final Paint paint = mPaint.getPaint();
        int width = 0;
        for (String line : lines) {
            width = Math.max(width, (int) Math.ceil(paint.measureText(line)));
        }
        mWidth = width;
        mHeight = lines.length == 0 ? 0 : (int) Math.ceil(lines.length * paint.getFontSpacing());
    }

    @Override
    public void onLayout() {
        // the position is the top left corner
        setOffset(0, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        final Paint paint = mPaint.getPaint();
        final float spacing = paint.getFontSpacing();
        float baseline = -paint.ascent();
        for (String line : lines) {
            canvas.drawText(line, (mWidth - paint.measureText(line)) / 2, baseline, paint);
            baseline += spacing;
        }
    }
}
