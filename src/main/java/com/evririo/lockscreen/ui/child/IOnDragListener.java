package com.evririo.lockscreen.ui.child;

/**
 *  Interface for drag event messages.
 *
 */
public interface IOnDragListener {
    /**
     * A drag is reported as BeginDrag, then Drag events, then EndDrag.
     */
    enum DragEvent { BeginDrag, Drag, EndDrag };

    /**
     * Reports a step of dragging the given child, at the given position.
     */
    void onDrag(SceneChild drawnChild, DragEvent event, int x, int y);
}
