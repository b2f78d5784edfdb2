package com.evririo.lockscreen.utils.graphics;

import android.view.View;

import com.evririo.lockscreen.go.R;

import java.lang.ref.WeakReference;

import static com.evririo.lockscreen.utils.Preconditions.checkNotNull;

/**
 * Marks a {@code ViewType} view with this instance as its tag, so that it can later
 * be checked whether the view is still associated with this target.
 * @param <ViewType> The type of the view.
 */
public class ViewTarget<ViewType extends View> {
    /**
     * A weak reference, so this target does not keep the view alive.
     */
    private final WeakReference<ViewType> viewRef;

    /**
     * Tags the view with this instance. The view is held by a weak reference.
     *
     * @param view The view associated with the current instance.
     */
    public ViewTarget(final ViewType view) {
        checkNotNull(view);
        viewRef = new WeakReference<>(view);
        // A newer ViewTarget on the same view replaces this tag, after which clearIfTagged here
        // returns false.
        view.setTag(R.string.application_name, this);
    }

    /**
     * Clears the tag of the view if it is still this instance.
     *
     * @return true if the corresponding view was still tagged with this instance
     */
    public boolean clearIfTagged() {
        boolean result;
        final ViewType holdView = viewRef.get();
        if (holdView == null) {
            result = false;
        } else {
            if (this == holdView.getTag(R.string.application_name)) {
                holdView.setTag(R.string.application_name, null);
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * @return The views that this target is defined for.
     */
    public ViewType getView() {
        return viewRef.get();
    }
}
