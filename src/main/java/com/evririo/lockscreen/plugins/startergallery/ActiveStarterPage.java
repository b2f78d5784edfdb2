/*
 * Supplies the gallery tab that lists enabled starters, building list views whose
 * EnabledStartersAdapter is registered as a listener on the shared StarterGalleryManager.
 * createView and getListView each build their own padded ListView with a separate adapter: the
 * first is kept in mView, and the second is cached in the listView field and reused. destroyView
 * unregisters both adapters and drops the views. getFilter reads the cached list's adapter, so
 * getListView must have run before it.
 */
package com.evririo.lockscreen.plugins.startergallery;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.ListView;

import com.evririo.lockscreen.go.R;

class ActiveStarterPage extends GalleryPageBase implements GalleryPage {

    protected Context mContext;

    protected View mView;

    private EnabledStartersAdapter adapter;

    private ListView listView;

    public ActiveStarterPage(Context context, StarterGalleryManager presenter, StarterListAdapter.GalleryActionListener actionListener, StarterListAdapter.PopupMenuView popupMenuView) {
        super(presenter, actionListener, popupMenuView);
        mContext = context;
    }

    /**
     * Each call registers a new adapter with the presenter. destroyView must run before the next
     * createView, or the earlier adapter stays registered.
     */
    @Override
    public void createView() {
        final ListView listView = new ListView(mContext);
        listView.setDivider(null);
        // Eight dp converted to pixels; at density 2.0 this gives 16 px above and below the list.
        final int dp = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        listView.setPadding(0, dp, 0, dp);
        // Lets rows scroll through the padding instead of being cut off at its edge.
        listView.setClipToPadding(false);
        adapter = new EnabledStartersAdapter(mContext, getActionListener(), getManager(), getPopupMenuView());
        // The adapter now hears manager changes until destroyView removes it again.
        getManager().addListener(adapter);
        listView.setAdapter(adapter);
        mView = listView;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.starter_gallery_tab_title_active);
    }

    @Override
    public void destroyView() {
        // Removes the adapter built in createView; the cached list's adapter is removed separately
        // below.
        getManager().removeListener(adapter);
        mView = null;
        adapter = null;
        if (listView != null) {
            // This is the adapter built in getListView, not the one held in the adapter field
            // cleared above.
            StarterListObserver listviewAdapter = (StarterListObserver) listView.getAdapter();
            getManager().removeListener(listviewAdapter);
            listView = null;
        }
    }

    @Override
    public View getListView() {
        // Built once and cached, so repeated calls return the same list and register only one
        // extra adapter until destroyView.
        if (listView == null) {
            final ListView listView = new ListView(mContext);
            listView.setDivider(null);
            int dp = (int) (8 * mContext.getResources().getDisplayMetrics().density);
            listView.setPadding(0, dp, 0, dp);
            listView.setClipToPadding(false);
            listView.setBackgroundResource(R.color.starter_gallery_content_background);
            EnabledStartersAdapter adapter =
                    new EnabledStartersAdapter(mContext, getActionListener(), getManager(), getPopupMenuView());
            getManager().addListener(adapter);
            listView.setAdapter(adapter);
            this.listView = listView;
        }
        return listView;
    }

    @Override
    public Filter getFilter() {
        // Reads the cached list from getListView, not mView, so getListView must have been called
        // first.
        StarterListAdapter adapter = (StarterListAdapter) listView.getAdapter();
        return adapter.getFilter();
    }

    @Override
    public String getName() {
        // Fixed name that is passed to analytics as the page name in impression and enable
        // reports.
        return "Active";
    }
}
