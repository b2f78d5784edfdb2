package com.evririo.lockscreen.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.evririo.lockscreen.ui.animation2.ChildAnimation;
import com.evririo.lockscreen.ui.child.SceneChild;

import java.util.ArrayList;

/**
 * Ordered by progress. compareTo throws ClassCastException for anything that is not a PanelChild.
 */
public abstract class PanelChild extends SceneChild implements Comparable {
    protected float progress; // current progress for all children
    private final ArrayList<ChildAnimation> listeners = new ArrayList<ChildAnimation>();
    private boolean mSelected = false; // is the panel selected
    private SceneChild selectedChild = null; // child selected from self
    private boolean wasDrawing = false; // used for idle detection

    @Override
    public int compareTo(Object another) {
        return compareProgress((PanelChild) another);
    }

    private SceneChild overlayChild;

    public PanelChild(Context context, SceneChild overlayChild, int index) {
        super(context, index);
        this.overlayChild = overlayChild;
    }

    protected void applyProgress(float progress) {
        this.progress = progress;
        // updating animation listeners
        for (int i = 0; i < mChilds.size(); i++) {
            SceneChild child = mChilds.get(i);
            if (child != null) {
                for (ChildAnimation listener : listeners) {

                    float p = this.progress;

                    // the selected child stays in place while progress is between -1 and 0
                    if (child == selectedChild && this.progress < 0 && this.progress >= -1) {
                        p = 0;
                    }

                    // Every listener sees every non-null child with its index, so listener count
                    // times child count calls happen per update.
                    listener.applyProgress(i, child, p);
                }
            }
        }
    }

    @Override
    public void onMeasure(int width, int height) {
        // owner size
        mWidth = width;
        // The size is the owner's size passed in, not one derived from the children.
        mHeight = height;

        // notify all listeners of size
        for (ChildAnimation listener : listeners) {
            listener.updateChildCount(this, width, height);
        }
    }

    @Override
    public void onLayout() {
        // Re-running applyProgress lets animations reposition the children for the new size.
        super.onLayout();

        // make sure animation is updated with current progress
        applyProgress(progress);
    }

    @Override
    public int getChildCount() {
        return mChilds.size();
    }

    public int compareProgress(PanelChild other) {
        return Float.compare(progress, other.progress);
    }

    /**
     * Draws all child
     *
     * During drawing there is check of idle state.
     */
    @Override
    public synchronized boolean draw(Canvas canvas) {
        boolean isDrawingAllow = false; // if any of the children drew itself we are still running
        for (SceneChild child : mChilds) {
            // Uses |= rather than ||, so every child draws even after one has reported activity.
            isDrawingAllow |= child.draw(canvas);
        }

        // was drawing and not anymore?
        if (wasDrawing && !isDrawingAllow) {
            // generate notification about the transition.
            onIdle();
        }
        // Remembering the last result makes onIdle fire once per active-to-idle transition, not
        // every idle frame.
        wasDrawing = isDrawingAllow;
        return isDrawingAllow;
    }

    protected void onIdle() {
        // do nothing. override this for special idle handling
    }

    /**
     * Set selected child on self
     *
     * @param child the child to set selected or null to deselect all
     */
    private void setSelectedChild(SceneChild child) {

        if (child != selectedChild) {

            // toggle off last selected child
            if (selectedChild != null) {
                selectedChild.setSelected(false);
            }

            selectedChild = child;

            // toggle on new child
            if (selectedChild != null) {
                selectedChild.setSelected(true);
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Don't set the same selection status
        if (mSelected != selected) {
            mSelected = selected;

            // if selecting panel, clear selected child
            if(selected) {
                // Deselecting the panel leaves any selected child as it was.
                setSelectedChild(null);
            }
        }
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public boolean onTouch(MotionEvent e) {

        boolean actionDone = false;

        for (SceneChild child : mChilds) {
            // Every child and the overlay get the event, even after one has handled it.
            actionDone |= child.onTouch(e);
        }

        // if we have an overlay child, send to it the action
        if (overlayChild != null) {
            actionDone |= overlayChild.onTouch(e);
        }

        return actionDone;
    }
}
