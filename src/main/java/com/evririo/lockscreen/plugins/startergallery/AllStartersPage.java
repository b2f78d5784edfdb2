/*
 * Builds the "All" tab of the starter gallery. Each view it makes is a ListView backed by a new
 * StarterListAdapter, and that adapter is registered with the shared StarterGalleryManager so it
 * refreshes when the manager's items change. The pager's view comes from createView, and a
 * separate cached list comes from getListView; each has its own adapter. destroyView unregisters
 * both adapters before dropping them. getFilter reads the adapter of the cached list, so
 * getListView must run before it.
 */
package com.evririo.lockscreen.plugins.startergallery;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.ListView;

import com.evririo.lockscreen.go.R;

class AllStartersPage extends GalleryPageBase implements GalleryPage {
    protected final Context mContext;
    protected View mView;
    private StarterListAdapter adapter;
    private ListView listView;

    public AllStartersPage(Context context, StarterGalleryManager manager, StarterListAdapter.GalleryActionListener actionListener, StarterListAdapter.PopupMenuView popupMenuView) {
        super(manager, actionListener, popupMenuView);
        mContext = context;
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.starter_gallery_tab_title_all);
    }

    @Override
    public void createView() {
        final ListView newView = new ListView(mContext);
        newView.setDivider(null);
        final float density = mContext.getResources().getDisplayMetrics().density;
        // Eight density-independent pixels of top and bottom padding, so 16 px at density 2.0.
        // With clipping to padding off, rows scroll through that gap instead of being cut at it.
        final int pad = (int) (8.0f * density);
        newView.setPadding(0, pad, 0, pad);
        newView.setClipToPadding(false);

        adapter = new StarterListAdapter(mContext, getActionListener(), getManager(),
                getPopupMenuView());
        // destroyView undoes this registration. The manager keeps only weak references, so the
        // list's own hold on the adapter is what keeps it being notified.
        getManager().addListener(adapter);
        newView.setAdapter(adapter);
        mView = newView;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void destroyView() {
        getManager().removeListener(adapter);
        mView = null;
        adapter = null;

        if (listView != null) {
            // getListView registered this adapter, and no field keeps it, so it is reached again
            // through the cached list.
            getManager().removeListener((StarterListObserver) listView.getAdapter());
            listView = null;
        }
    }

    @Override
    public View getListView() {
        // Built once and reused until destroyView clears it. Unlike the list from createView, this
        // one also gets the content background colour.
        if (listView == null) {
            final ListView newView = new ListView(mContext);
            newView.setDivider(null);
            final float density = mContext.getResources().getDisplayMetrics().density;
            final int pad = (int) (8.0f * density);
            newView.setPadding(0, pad, 0, pad);
            newView.setClipToPadding(false);
            newView.setBackgroundResource(R.color.starter_gallery_content_background);
            final StarterListAdapter adapter = new StarterListAdapter(mContext, getActionListener(), getManager(), getPopupMenuView());
            getManager().addListener(adapter);
            newView.setAdapter(adapter);
            listView = newView;
        }
        return listView;
    }

    @Override
    public Filter getFilter() {
        return ((StarterListAdapter) listView.getAdapter()).getFilter();
    }

    @Override
    public String getName() {
        return "All";
    }
}
