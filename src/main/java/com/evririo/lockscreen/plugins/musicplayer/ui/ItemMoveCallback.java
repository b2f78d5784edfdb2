package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.evririo.lockscreen.plugins.musicplayer.adapter.PlaylistAdapter;

/**
 * Drags the tracks of a stored playlist up and down (after a long press); the adapter remembers
 * that the order changed.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final PlaylistAdapter adapter;

    public ItemMoveCallback(PlaylistAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = adapter.isReorderable() ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        adapter.moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        adapter.setItemMoved(true);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // No swipe.
    }
}
