/*
 * Shows a drawable at its intrinsic size with no touch handling; setIcon swaps the drawable and
 * calls layout with the current size. Without an icon the child measures 0x0 and draws nothing.
 */
package com.evririo.lockscreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.evririo.lockscreen.ui.child.SceneChild;

public class IconChild extends SceneChild {
    Drawable icon;

    public IconChild(Context context, int index) {
        super(context, index);
    }

    @Override
    public void onMeasure(int width, int height) {
        // The width and height passed in are ignored; size comes only from the drawable.
        if (icon != null) {
            mWidth = icon.getIntrinsicWidth();
            mHeight = icon.getIntrinsicHeight();
            icon.setBounds(0, 0, mWidth, mHeight);
        } else {
            mWidth = 0;
            mHeight = 0;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (icon != null) {
            icon.draw(canvas);
        }
    }


    @Override
    public boolean isAnimated() {
        return false;
    }

    public void setIcon(Drawable drawable) {
        icon = drawable;
        layout(mWidth, mHeight);
    }
}
