package com.evririo.lockscreen.plugins.startergallery;

/**
 * What every gallery page shares: the manager its lists come from, the listener of the user's
 * actions and the item popup.
 */
abstract class GalleryPageBase {

    private final StarterGalleryManager manager;
    private final StarterListAdapter.GalleryActionListener actionListener;
    private final StarterListAdapter.PopupMenuView popupMenuView;

    GalleryPageBase(StarterGalleryManager manager, StarterListAdapter.GalleryActionListener actionListener,
                    StarterListAdapter.PopupMenuView popupMenuView) {
        this.manager = manager;
        this.actionListener = actionListener;
        this.popupMenuView = popupMenuView;
    }

    protected StarterGalleryManager getManager() {
        return manager;
    }

    protected StarterListAdapter.GalleryActionListener getActionListener() {
        return actionListener;
    }

    protected StarterListAdapter.PopupMenuView getPopupMenuView() {
        return popupMenuView;
    }
}
