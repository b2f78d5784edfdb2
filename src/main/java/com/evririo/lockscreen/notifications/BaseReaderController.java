package com.evririo.lockscreen.notifications;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Provides interactions between specific implementations of readers (e.g Outbrain, Taboola, etc) and parent {@link ReaderParent}
 * that provides paging between reader items
 */
public abstract class BaseReaderController implements WebViewHolder {

    /**
     * Empty until setReaderStartUrl is called, so the first item's click URL is "" by default.
     */
    protected String mReaderStartUrl = "";
    protected ReaderPagerController mReaderLayout;
    protected ReaderParent mParent;
    private boolean mNavigationEnabled = false;

    public BaseReaderController(ReaderParent parent, ReaderPagerController readerLayout) {
        mParent = parent;
        mReaderLayout = readerLayout;
        // this is handed to the layout before subclass constructors run, so subclass fields such
        // as GenericReader's source are still unset at this point.
        mReaderLayout.setReaderController(this);
    }

    public BaseReaderController(Activity activity, ReaderParent parent, String pluginID, boolean isOutbrain) {
        this(parent, new ReaderPagerController(activity, pluginID, isOutbrain));
    }

    /**
     * Bootstrap method, creates layout and initializes with first item to display
     *
     * @return reader layout
     */
    public ViewGroup getReaderLayout() {
        // The navigation flag and source are read at this call; set them before inflating.
        ReaderPagerController.ReaderItem firstItem = getFirstItem();
        return mReaderLayout.inflateReader(firstItem, isNavigationEnabled(), getSource());
    }

    @NonNull
    protected ReaderPagerController.ReaderItem getFirstItem() {
        return new StartUrlItem(mReaderStartUrl);
    }

    /**
     * Hides reader if active
     *
     * @return true is action is consumed (e.g reader hidden), false if not
     */
    public boolean handleBackButton() {
        return mReaderLayout.handleBackButton();
    }

    /**
     * Performs required actions upon finishing of reader (e.g release resources)
     */
    public void finalizeReader() {
        mReaderLayout.finalizeReader();
    }

    /**
     * get current reader screen number
     *
     * @return current reader screen number
     */
    public int getReaderScreenCount() {
        return mReaderLayout.getCurrentPageNumber();
    }

    /**
     * requests item for specified position, transmits it to {@link ReaderPagerController}
     *
     * @param position position of item in pager
     */
    @UiThread
    public abstract void requestData(int position);

    /**
     * @return {@link ReaderParent} provides hosting for {@link ReaderPagerController}
     */
    public ReaderParent getParent() {
        return mParent;
    }

    public abstract NotificationDAO.Source getSource();

    public boolean isNavigationEnabled() {
        return mNavigationEnabled;
    }

    public void setNavigationEnabled(boolean navigationEnabled) {
        mNavigationEnabled = navigationEnabled;
    }

    public void setReaderStartUrl(String readerStartUrl) {
        mReaderStartUrl = readerStartUrl;
    }

    @Override
    public final WebView getWebView() {
        // This class implements WebViewHolder only as a marker; calling this always throws.
        throw new AssertionError("should not be called (marker interface only)");
    }

    public String getReaderStartUrl() {
        return mReaderStartUrl;
    }

    /**
     * Provides safe way to host {@link ReaderPagerController}
     */
    public interface ReaderParent {
        /**
         * Provides notification that specified position became selected
         *
         * @param position position of selected item
         */
        public void onReaderPageSelected(int position);

        /**
         * Provides notification that reader should be hidden
         *
         * @param toStart whether should be hidden to start screen
         */
        public void hideReader(boolean toStart);
    }

    /**
     * Carries only the start URL. Icon, title and description are null and the tracking prefix is
     * empty.
     */
    protected class StartUrlItem extends DefaultPriceInfo {

        private String startUrl;

        public StartUrlItem(String startUrl) {
            this.startUrl = startUrl;
        }

        @Override
        @NonNull
        public String getIconUrl() {
            return null;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        @NonNull
        public String getClickUrl() {
            return startUrl;
        }

        @Override
        public String getTrackingPrefix() {
            return "";
        }

    }

}
