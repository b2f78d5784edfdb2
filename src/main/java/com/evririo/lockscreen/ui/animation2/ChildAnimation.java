package com.evririo.lockscreen.ui.animation2;

import com.evririo.lockscreen.ui.PanelChild;
import com.evririo.lockscreen.ui.child.SceneChild;

/**
 * Subclasses turn a child's position and a shared progress into a change on a SceneChild.
 */
public abstract class ChildAnimation {

    /**
     * Stays 0 until updateChildCount is called.
     */
    protected int childCount;

    public ChildAnimation(PanelChild panel) {
    }

    /**
     * refreshes the child count from the panel, 1 when there is no panel
     *
     * @param panel
     * @param from
     * @param to
     */
    public void updateChildCount(PanelChild panel, int from, int to) {
        if (panel != null) {
            childCount = panel.getChildCount();
        } else {
            childCount = 1;
        }
    }

    public abstract void applyProgress(int position, SceneChild child, float progress);
}
