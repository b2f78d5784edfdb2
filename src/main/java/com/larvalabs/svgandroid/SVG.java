package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.RectF;

public class SVG {
    private RectF limits = null;
    private Picture picture;
    private RectF bounds;

    SVG(Picture picture, RectF rect) {
        this.picture = picture;
        this.bounds = rect;
    }

    void setLimits(RectF rect) {
        this.limits = rect;
    }

    /**
     * Getter for the Picture.
     *
     * @return the picture
     */
    public Picture getPicture() {
        return picture;
    }
}
