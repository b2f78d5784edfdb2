/*
 * Panel group that draws nothing itself and turns its scroll progress into an alpha from 0 to 255,
 * pushed to registered opacity listeners alongside the child animation updates done by PanelChild.
 * After layout it offsets itself by half its measured size.
 */
package com.evririo.lockscreen.ui;

import android.content.Context;
import android.graphics.Canvas;

import com.evririo.lockscreen.ui.child.SceneChild;

import java.util.ArrayList;

/**
 * A group which adjusts the opacity of its listeners depending on its progress
 */
public class OpacityGroup extends PanelChild {

    /**
     * Kept in insertion order and never removed by this class; adding a listener twice makes it
     * receive each update twice.
     */
    ArrayList<OpacityListener> opacityListeners = new ArrayList<OpacityListener>();

    public OpacityGroup(Context context, SceneChild overlayChild, int index) {
        super(context, overlayChild, index);
    }

    @Override
    public void onLayout() {
        super.onLayout();

        // Offset the group by half of its size
        setOffset(mWidth / 2, mHeight / 2);
    }

    @Override
    public void onDraw(Canvas canvas) {
    }

    @Override
    public boolean isAnimated() {
        return false;
    }

    @Override
    public void applyProgress(float progress) {
        super.applyProgress(progress);

        // Maps progress -1..0 linearly onto 0..255: progress -0.5 gives 127 after truncation and 0
        // gives 255; positive progress clamps to 255, below -1 to 0.
        int opacity = (int) (progress * 255f + 255f);

        if (opacity > 255) opacity = 255;
        else if (opacity < 0) opacity = 0;

        for (OpacityListener opacityListener : opacityListeners) {

            // addOpacityListener accepts null, so null entries are skipped here.
            if (opacityListener != null) {
                opacityListener.setOpacity(opacity);
            }
        }
    }

    public void addOpacityListener(OpacityListener opacityListener) {
        opacityListeners.add(opacityListener);
    }
}
