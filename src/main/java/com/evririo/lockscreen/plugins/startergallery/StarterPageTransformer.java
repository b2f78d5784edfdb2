/*
 * Animates gallery pages during a ViewPager swipe. A page leaving to the left fades out, while the
 * page arriving from the right is held in place and its children slide and fade in along a
 * PageOffset curve.
 */
package com.evririo.lockscreen.plugins.startergallery;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.evririo.lockscreen.ui.animation2.PageOffset;

public class StarterPageTransformer implements ViewPager.PageTransformer {
    Interpolator interpolator = new AccelerateInterpolator(2);
    PageOffset zoomCurve = new PageOffset(null, true, 1.8f);

    @Override
    public void transformPage(View view, float position) {
        // Negative positions are left of centre. AccelerateInterpolator(2) raises its input to the
        // fourth power, so at -0.5 alpha is 0.0625 and the fade speeds up near the end.
        if (position < 0) {
            view.setAlpha(interpolator.getInterpolation(1 + position));
        } else if (position < 0.99f) {
            view.setAlpha(1);
            // Cancels the pager's own horizontal offset, so the page container stays put while its
            // children move.
            view.setTranslationX(-view.getWidth() * position);
            if (view instanceof ViewGroup) {
                final ViewGroup vg = (ViewGroup) view;
                final int n = vg.getChildCount();
                for (int i = 0; i < n; i++) {
                    final View child = vg.getChildAt(i);
                    final float opacity = zoomCurve.getOffset(i, n, 1-position);
                    // An opacity of 1 leaves the child in place, and 0 pushes it a full child
                    // width to the right.
                    child.setTranslationX(child.getWidth() - opacity * child.getWidth());
                    child.setAlpha(opacity);
                }
            }
        } else {
            view.setTranslationX(0);
            view.setAlpha(1);
        }
    }
}
