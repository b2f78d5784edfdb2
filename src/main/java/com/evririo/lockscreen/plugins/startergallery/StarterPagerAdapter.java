/*
 * Backs a ViewPager with a fixed array of GalleryPage objects, which also serve as the pager's
 * item keys. A page builds its view when the pager instantiates it and tears it down when the
 * pager destroys it. The page the pager marks as primary is tracked and reported to a listener
 * only when it changes.
 */
package com.evririo.lockscreen.plugins.startergallery;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

class StarterPagerAdapter extends PagerAdapter {
    private final GalleryPage[] pages;
    private final OnActivePageChangedListener listener;
    private GalleryPage activePage;

    public StarterPagerAdapter(OnActivePageChangedListener listener, GalleryPage[] pages) {
        this.listener = listener;
        this.pages = pages;
    }

    @NonNull
    public static StarterPagerAdapter create(Context context, StarterListAdapter.GalleryActionListener listener,
                                             OnActivePageChangedListener pageChangedListener, StarterGalleryManager manager,
                                             StarterListAdapter.PopupMenuView popupMenuView) {
        // Two pages in fixed order, AllStartersPage at index 0 and then ActiveStarterPage. Both
        // share the manager, action listener and popup view.
        final GalleryPage[] tmpPages = new GalleryPage[]{
                new AllStartersPage(context, manager, listener, popupMenuView),
                new ActiveStarterPage(context, manager, listener, popupMenuView)
        };
        return new StarterPagerAdapter(pageChangedListener, tmpPages);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the keys, so a view belongs to a key when it is that page's current view.
        return view == ((GalleryPage) object).getView();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages[position].getTitle();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final GalleryPage page = pages[position];
        page.createView();
        // -1, -1 is MATCH_PARENT for width and height, so the page view fills the pager.
        container.addView(page.getView(), -1, -1);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        final GalleryPage page = (GalleryPage) object;
        container.removeView(page.getView());
        page.destroyView();
        // Cleared so that when the page is recreated and made primary again, the listener is told
        // once more.
        if (activePage == page) {
            activePage = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // ViewPager calls this repeatedly, so the listener fires only on a real change.
        if (activePage != object) {
            activePage = (GalleryPage) object;
            listener.onActivePageChanged(activePage);
        }
    }

    public GalleryPage getActivePage() {
        return activePage;
    }

    public interface OnActivePageChangedListener {
        void onActivePageChanged(GalleryPage page);
    }
}
