/*
 * Shows a loaded bitmap in one ImageView, acting only while the ViewTarget holder still reports
 * the view as active. onBitmap and onError are final and route through getActiveView to the
 * overridable showBitmap and onErrorView, and a shown bitmap notifies the optional listener and
 * invalidates the SurfaceView instance if one exists.
 */
package com.evririo.lockscreen.utils.graphics;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.evririo.lockscreen.surface.SurfaceView;

public class ImageViewTarget extends BitmapTarget {
    private final ImageView imageView;
    private final ViewTarget<ImageView> viewHolder;
    private SuccessListener listener;

    public ImageViewTarget(ImageView imageView) {
        this.imageView = imageView;
        this.viewHolder = new ViewTarget<>(imageView);
    }

    public void setListener(SuccessListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the view of the holder if it is still active.
     * @return active view according to holder, or {@code null}
     */
    protected final ImageView getActiveView() {
        ImageView activeView = viewHolder.getView();
        if (activeView != null) {
            // The view is dropped unless clearIfTagged returns true, so neither a bitmap nor an
            // error reaches it.
            if (!viewHolder.clearIfTagged()) {
                activeView = null;
            }
        }

        return activeView;
    }

    @Override
    public final void onBitmap(Bitmap bitmap) {
        ImageView view = getActiveView();
        if (view != null) {
            showBitmap(bitmap, view);
        }
    }

    protected void showBitmap(Bitmap bitmap, ImageView view) {
        view.setImageBitmap(bitmap);
        if (listener != null) {
            listener.onSuccess();
        }
        if (SurfaceView.getInstance() != null) {
            SurfaceView.getInstance().invalidateView();
        }
    }

    @Override
    public final void onError(Exception error) {
        ImageView view = getActiveView();
        if (view != null) {
            onErrorView(view);
        }
    }

    /**
     * Returns the view regardless of the holder; BitmapDrawableResolver then sets the bitmap
     * itself and skips onBitmap.
     */
    @Override
    public ImageView getView2() {
        return imageView;
    }

    protected void onErrorView(ImageView view) {

    }

    public interface SuccessListener {
        void onSuccess();
    }
}
