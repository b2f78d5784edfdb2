package com.larvalabs.svgandroid;

import android.graphics.Picture;
import android.graphics.RectF;

public class b {
    private RectF aKU = null;
    private Picture aKS;
    private RectF aKT;

    b(Picture picture, RectF rect) {
        this.aKS = picture;
        this.aKT = rect;
    }

    void a(RectF rect) {
        this.aKU = rect;
    }

    /**
     * Getter for the Picture.
     *
     * @return the picture
     */
    public Picture getPicture() {
        return aKS;
    }
}
