/*
 * Redraws a list adapter whenever a bitmap arrives, without keeping the bitmap itself.
 */
package com.evririo.lockscreen.utils.graphics;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class AdapterBitmapTarget extends BitmapTarget {
    private final BaseAdapter adapter;

    public AdapterBitmapTarget(BaseAdapter adapter) {
        assert adapter != null;
        this.adapter = adapter;
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public ImageView getView2() {
        assert false;
        // A null view makes BitmapResolver's toTarget fetch instead and report through onBitmap or
        // onError.
        return null;
    }

}
