/*
 * Draws the saturation/value square of a colour picker for one hue. A vertical white-to-black
 * gradient is multiplied with a horizontal white-to-hue gradient. The shader is built in onMeasure
 * from the measured size, and setHue rebuilds only the horizontal part.
 */
package com.evririo.lockscreen.colorPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerKotak extends View
{
    /**
     * Hue, saturation and value passed to Color.HSVToColor. Only the hue is ever changed, so the
     * horizontal gradient always ends at the fully saturated, full-value colour.
     */
    final float[] hsv = new float[] { 1, 1, 1 };
    Paint paint;
    Shader verticalGradient;

    public ColorPickerKotak(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The view draws into a software layer. The two other constructors repeat this call after
        // delegating here.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        paint = new Paint();
    }

    public ColorPickerKotak(Context context) {
        this(context, null);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public ColorPickerKotak(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Top is white and bottom black. Multiplied with the horizontal gradient, the top edge
        // shows the horizontal gradient unchanged and the bottom edge is black.
        verticalGradient = new LinearGradient(0, 0, 0, getMeasuredHeight(),
                0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
        // For example, a hue of 120 gives 0xff00ff00. The top-right corner is then pure green and
        // the top-left corner white.
        int rgb = Color.HSVToColor(hsv);
        LinearGradient horizontalGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0,
                0xffffffff, rgb, Shader.TileMode.CLAMP);

        ComposeShader shader = new ComposeShader(verticalGradient, horizontalGradient, PorterDuff.Mode.MULTIPLY);
        paint.setShader(shader);
    }

    @Override
     protected void onDraw(Canvas canvas)
     {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Fills the whole measured area. Before the first onMeasure the paint has no shader.
        canvas.drawRect(0, 0, w, h, paint);
     }

    public void setHue(float hue) {
        hsv[0] = hue;
        // Before the first measure there is no vertical gradient yet, so only the hue is stored.
        // onMeasure later builds both gradients with the new hue.
        if (verticalGradient != null) {
            LinearGradient horizontalGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0,
                    0xffffffff, Color.HSVToColor(hsv), Shader.TileMode.CLAMP);
            paint.setShader(new ComposeShader(verticalGradient, horizontalGradient, PorterDuff.Mode.MULTIPLY));
        }
        invalidate();
    }
}
