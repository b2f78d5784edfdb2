package com.evririo.lockscreen.plugins.startergallery;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import java.util.List;

/**
 * The item popup as a {@link PopupMenu} at the row's menu button. A new popup replaces the open
 * one.
 */
class PopupMenuViewImpl implements StarterListAdapter.PopupMenuView {

    private PopupMenu popupMenu;

    @Override
    public void show(View anchor, List<String> actionNames, List<String> actionTitles,
                     PopupMenu.OnMenuItemClickListener listener) {
        dismiss();
        popupMenu = new PopupMenu(anchor.getContext(), anchor);
        // The item id is the action's index.
        for (int i = 0; i < actionTitles.size(); i++) {
            popupMenu.getMenu().add(Menu.NONE, i, i, actionTitles.get(i));
        }
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }

    @Override
    public void dismiss() {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }
}
