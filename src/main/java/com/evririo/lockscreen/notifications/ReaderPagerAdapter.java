package com.evririo.lockscreen.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.start.server.recommender.model.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over a list that only grows on the right. The constructor adds the main item's
 * page, so the count stays at least 1 until releasePages.
 */
public abstract class ReaderPagerAdapter<TPageItem extends ReaderPagerAdapter.ReaderPage> extends PagerAdapter {

    private static final String TAG = ReaderPagerAdapter.class.getSimpleName();
    final ConnectivityStateReceiver cacheReceiver;
    private final List<TPageItem> mData = new ArrayList<>();
    protected final Activity mActivity;
    private final PageItemFactory<TPageItem> pageFactory;
    final Position mPosition;

    private ReaderNavigationProvider navigationProvider;
    protected final LayoutInflater layoutInflater;

    /**
     * Create new instance of reader adapter.
     * @param item main article reference
     * @param pageFactory page factory
     */
    protected ReaderPagerAdapter(@NonNull Activity activity, @NonNull Position position,
                              ReaderPagerController.ReaderItem item, PageItemFactory<TPageItem> pageFactory) {
        mActivity = activity;
        this.pageFactory = pageFactory;
        mData.add(pageFactory.createItem(item));
        mPosition = position;

        cacheReceiver = Application.getInstance().getService(ConnectivityStateReceiver.class);
        layoutInflater = LayoutInflater.from(mActivity);
    }

    /**
     * Create new page item instance.
     * @param item reader item to create page from
     * @return page item wrapper
     */
    @NonNull private TPageItem createPageItem(ReaderPagerController.ReaderItem item) {
        return pageFactory.createItem(item);
    }

    /**
     * Find page in collection.
     * @param page page
     * @return page position in collection, or {@link android.support.v4.view.PagerAdapter#POSITION_NONE} if not found
     */
    @Override
    public int getItemPosition(Object page) {
        // Pages no longer in the list return POSITION_NONE, so after notifyDataSetChanged the
        // pager destroys their views. Kept pages report their current index.
        int index = mData.indexOf(page);
        return index == -1 ? POSITION_NONE : index;
    }

    /**
     * Instantiate page for position and bind appropriate view to it.
     */
    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        TPageItem page = getPageItem(position);
        ViewGroup webLayout = page.getView();
        // The view is inflated and bound only the first time a page is instantiated. Later calls
        // reuse the attached view, so bindPage runs once per page.
        if (webLayout == null) {
            webLayout = (ViewGroup) layoutInflater.inflate(R.layout.reader_page, null, false);

            // add web view to layout
            bindPage(page, webLayout);

            // bind view to page
            page.attachView(webLayout);
        }

        container.addView(webLayout);
        return page;
    }

    /**
     * Remove page from container.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object page) {
        // Only detaches the view from the container. The page keeps its view for reuse.
        container.removeView(((ReaderPage) page).getView());
    }

    /**
     * @return number of pages in collection
     */
    @Override
    public int getCount() {
        return mData.size();
    }

    /**
     * @return <tt>true</tt> if page is the same as view, <tt>false</tt> otherwise
     */
    @Override
    public boolean isViewFromObject(View view, Object page) {
        return view == ((ReaderPage) page).getView();
    }

    /**
     * Bind current model page object to View. Must be implemented by subclasses.
     * Use it to init view by page values, etc.
     * @param page created blank page object
     * @param parent created empty view
     */
    protected abstract void bindPage(@NonNull TPageItem page, @NonNull ViewGroup parent);

    /**
     * Check if there is any opened page and internal logic needs to be notified.
     * @return <tt>true</tt> if in open-page-state, <tt>false</tt> otherwise.
     * @see #closeOpenPage()
     */
    public abstract boolean hasOpenPage();

    /**
     * Notify that open page should be closed.
     * @see #hasOpenPage()
     */
    public abstract void closeOpenPage();

    /**
     * Add new page to collection and notify data change
     * @param item new initial item to be added
     */
    void addPage(ReaderPagerController.ReaderItem item) {
        TPageItem page = createPageItem(item);
        mData.add(page);
        notifyDataSetChanged();
    }

    /**
     * Recycles the removed page. Pages after it shift one position to the left.
     */
    void removePage(int position) {
        recyclePage(mData.remove(position));
        notifyDataSetChanged();
    }

    /**
     * Recycles every page and empties the list. After this, getCount is 0 and getPageItem throws
     * for any position.
     */
    void releasePages() {
        for (TPageItem page: mData) {
            recyclePage(page);
        }
        mData.clear();
    }

    protected abstract void recyclePage(@NonNull TPageItem page);

    public com.handmark.pulltorefresh.library.PullToRefreshWebView getPullToRefresh(int position) {
        return getPageItem(position).getRefreshView();
    }

    boolean isPageLoaded(int position) {
        return getPageItem(position).isLoaded();
    }

    String getPageId(int position) {
        return getPageItem(position).getId();
    }

    @NonNull
    com.handmark.pulltorefresh.library.BottomBarListener getPageProvider(int position) {
        return getPageItem(position).getProvider();
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getCount() - 1.
     */
    TPageItem getPageItem(int position) {
        return mData.get(position);
    }

    void setNavigationProvider(@NonNull ReaderNavigationProvider navigationProvider) {
        this.navigationProvider = navigationProvider;
    }

    protected interface PageItemFactory<TPageItem> {
        /**
         * Create page instance from specified reader item
         * @param item item
         * @return new page instance
         */
        @NonNull
        TPageItem createItem(@NonNull ReaderPagerController.ReaderItem item);
    }

    public interface ReaderPage {
        com.handmark.pulltorefresh.library.BottomBarListener getProvider();
        com.handmark.pulltorefresh.library.PullToRefreshWebView getRefreshView();

        boolean isLoaded();

        void resumePage();

        String getId();

        void attachView(ViewGroup view);

        ViewGroup getView();
    }
}
