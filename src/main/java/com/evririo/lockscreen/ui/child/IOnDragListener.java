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
}
