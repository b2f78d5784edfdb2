/*
 * Narrows the manager's local starters to the enabled ones for a list adapter. Any item it has
 * already shown stays listed, so switching a starter off does not make its row vanish at once.
 */
package com.evririo.lockscreen.plugins.startergallery;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EnabledStartersAdapter extends StarterListAdapter {
    private List<StarterItem> enabledItems;

    public EnabledStartersAdapter(Context context, GalleryActionListener actionListener, StarterGalleryManager manager, PopupMenuView popupMenuView) {
        super(context, actionListener, manager, popupMenuView);
    }

    @Override
    public void refresh() {
        setNotifyOnChange(false);
        final List<StarterItem> items = new ArrayList<>(manager.getLocalItems());
        final List<StarterItem> enabled = new ArrayList<>(items.size());
        for (final StarterItem item : items) {
            if (item.isEnabled()) enabled.add(item);
        }
        // Items shown before stay listed, even if they were disabled since
        if (enabledItems != null) {
            enabled.addAll(enabledItems);
            // Keeps local items that are enabled now or were shown before, in the manager's order,
            // and drops any the manager no longer lists. For example, local [A on, B off, C on]
            // with previous [A, B] gives [A, B, C].
            items.retainAll(enabled);
            enabledItems = items;
        } else {
            enabledItems = enabled;
        }
        clear();
        addAll(enabledItems);
        sort(comparator);
        setNotifyOnChange(true);
        notifyDataSetChanged();
    }
}
