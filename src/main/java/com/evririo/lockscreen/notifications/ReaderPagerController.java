/*
 * Drives a ViewPager of reader pages together with a navigation bar that previews the next
 * article. inflateReader builds the adapter and the views. When tools are enabled, setupViews
 * wires the bar and immediately requests data through BaseReaderController, so setReaderController
 * must be called before inflating. The caller answers with showItem or error. showItem fills the
 * bar and loads the thumbnail, plus an optional logo, through Picasso; a shared counter switches
 * the bar to content only after every image callback has arrived. Selecting a page moves the
 * bottom-bar provider to the new page, removes the page that was left when moving back, and
 * schedules a delayed preview reload. finalizeReader releases the pager and the adapter.
 */
package com.evririo.lockscreen.notifications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.ads.AdManager;
import com.evririo.lockscreen.customtabs.UrlOpener;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.lockscreen.plugins.rss.AdTypes;
import com.evririo.lockscreen.plugins.rss.DateTextUtils;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.utils.BannerLayoutHelper;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.start.server.recommender.model.Position;
import com.evririo.start.server.recommender.model.StarterUIConfiguration;
import com.evririo.start.server.recommender.model.ViewType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base controller class for notifications item loaded in reader.
 * It provides basic functionality: navigation bar with some controls: next article, article attribution,
 * article headline, thumbnail, etc.<br>
 * Pages are held by a {@link ReaderPagerAdapter} implementation to which new pages are appended on the right.
 * Each new page is created from some "reader item" (see {@link ReaderItem})
 */
public class ReaderPagerController implements ViewPager.OnPageChangeListener, ReaderNavigationProvider, com.handmark.pulltorefresh.library.BottomBarProvider {

    /**
     * Typical reader item representing currently rendered model of data
     */
    public static interface ReaderItem {
        /**
         * Item title
         */
        String getTitle();
        /**
         * Item description
         */
        String getDescription();
        /**
         * Not null-able icon URL
         */
        @NonNull String getIconUrl();

        /**
         * Click URL
         */
        @NonNull
        String getClickUrl();

        /**
         * Item type.
         * @return item type
         */
        int getItemType();

        /**
         * @return <tt>true</tt> if item has attribution, <tt>false</tt> otherwise
         */
        boolean hasAttribution();

        /**
         * Attribution info: logo and click listener
         * @return {@link NotificationAttribution} instance
         */
        @Nullable NotificationAttribution getAttribution();

        /**
         * @return tracking prefix to be used when reporting impression/click.
         */
        String getTrackingPrefix();

        /**
         * @return item price
         */
        @Nullable String getPrice();
    }

    private static final String TAG = ReaderPagerController.class.getSimpleName();

    /**
     * Passed only to the default WebViewNotification adapter in createAdapter.
     */
    final private boolean compact;
    /**
     * Index of the previously selected page. onPageSelected compares it with the new index to tell
     * forward from back, and clears its provider. It starts at 0 to match the single initial page.
     */
    private int lastPosition = 0;
    /**
     * Preview item whose images finished loading, set in onItemLoaded. The next button and
     * trackPageView act on it.
     */
    private ReaderItem item;
    /**
     * Count of image callbacks still expected for the current preview. It is 1 for the thumbnail
     * alone, and bindAttribution raises it to 2 when a logo also loads. For example, with a logo:
     * the logo loads (2 to 1), then the thumbnail loads (1 to 0), so the count is reset to 1 and
     * onItemLoaded runs.
     */
    private final AtomicInteger pendingImages = new AtomicInteger(1);

    private ViewPager mPager;
    private ReaderPagerAdapter<?> pagerAdapter;
    private final Activity activity;
    /**
     * Bound to the main looper so the delayed reload runs on the UI thread.
     */
    private Handler mHandler;
    private Picasso picasso;
    private View loadingContainer;
    private TextView nextArticleTitle;
    private TextView attributionAuthor;
    private TextView productPrice;
    private ImageView nextArticleThumbnail;
    private ImageView attributionLogo;
    private View nextFeedButton;
    //error widget is a sub-widget of loadingContainer, both widgets related to loading the next article
    private View errorView;
    private View progressAnimation;
    //product price holder
    private View priceHolder;

    private LinearLayout navigationBar;
    private StarterUIConfiguration uiConfiguration;

    /**
     * Kept as one instance so removeCallbacks in onPageSelected and finalizeReader can cancel a
     * pending delayed reload.
     */
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            reloadData();
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Items of type 3 hide the panel and open their click URL through UrlOpener. All other
            // types are appended as a page and the pager moves onto it.
            if (item.getItemType() == 3) {
                final LockerActivity activity = LockerActivity.getCurrentActivity();
                if (activity != null) {
                    activity.showPanelPlugin(false);
                }
                new UrlOpener(ReaderPagerController.this.activity, false).openUrlString(item.getClickUrl());
            } else {
                // Pages to the right are removed when moving back, so the current page is normally
                // the last one. After the append, for example with 1 page and current 0, the count
                // becomes 2 and goToNextPage moves to index 1.
                pagerAdapter.addPage(item);
                goToNextPage();
            }
        }
    };

    private View.OnClickListener previousClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reloadData();
        }
    };

    private String targetStarter;
    private BaseReaderController readerController;

    /**
     * Must be set before any reloadData call, and setupViews makes one right away when tools are
     * enabled.
     */
    void setReaderController(@NonNull BaseReaderController readerController) {
        this.readerController = readerController;
    }

    public ReaderPagerController(Activity activity, String targetStarter, boolean compact) {
        this.activity = activity;
        this.targetStarter = targetStarter;
        this.compact = compact;

        // The delayed reload posted in onPageSelected goes to this handler.
        mHandler = new Handler(Looper.getMainLooper());

        picasso = BitmapResolver.getInstance().getPicasso();
        // Reports the fallback once per controller, and only when that next-article ad
        // configuration is enabled for this starter.
        if (AdManager.getInstance().getConfiguration(this.targetStarter, AdTypes.MOBITECH_NEXT_ARTICLE).isEnabled()) {
            GA.getInstance(activity).reportMobitechFallback(targetStarter);
        }

        // Runs in the constructor so getPosition already sees the stored configuration when
        // inflateReader is called.
        loadUiConfiguration();
    }


    /**
     * createAdapter receives the position before setupViews runs, so the adapter and the bar use
     * the same placement.
     */
    @SuppressLint("InflateParams")
    public final ViewGroup inflateReader(ReaderItem stub, boolean tools, NotificationDAO.Source source) {
        return setupViews(
                tools,
                createAdapter(stub, source, getPosition())
        );
    }

    /**
     * Create particular adapter based on input args.
     */
    @NonNull
    protected ReaderPagerAdapter<?> createAdapter(ReaderItem stub, NotificationDAO.Source source, Position position) {
        // Subclasses override this method to supply a different adapter type.
        return new WebViewNotification(stub, activity, targetStarter, source, position, compact);
    }

    /**
     * Wires the adapter to the pager and, when tools are enabled, binds every bar widget that the
     * show* methods and the image targets later touch. Without tools, those fields stay null.
     */
    @SuppressLint("InflateParams")
    private ViewGroup setupViews(boolean tools, ReaderPagerAdapter<?> adapter) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(activity.getApplicationContext()).inflate(
                R.layout.reader_layout,
                null, false);

        mPager = (ViewPager) view.findViewById(R.id.webview_pager);
        pagerAdapter = adapter;
        pagerAdapter.setNavigationProvider(this);
        mPager.setOnPageChangeListener(this);
        mPager.setAdapter(pagerAdapter);

        navigationBar = (LinearLayout) view.findViewById(R.id.reader_navigation_bar);
        if (tools) {

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) navigationBar.getLayoutParams();
            // At the top, the bar would cover the page, so the pager's top padding grows by the
            // bar height. At the bottom, no padding is added.
            if (getPosition() == Position.TOP) {
                params.gravity = Gravity.TOP;
                mPager.setPadding(
                        mPager.getPaddingLeft(),
                        (int) (mPager.getPaddingTop() + activity.getResources().getDimension(R.dimen.reader_navigation_bar_height)),
                        mPager.getPaddingRight(),
                        mPager.getPaddingBottom());
            } else {
                params.gravity = Gravity.BOTTOM;
            }
            navigationBar.setLayoutParams(params);

            BannerLayoutHelper.addBannerWithShadow(null, navigationBar, null, uiConfiguration, false);

            nextFeedButton = view.findViewById(R.id.next_feed_btn);
            nextFeedButton.setOnClickListener(nextClickListener);

            view.findViewById(R.id.previous_feed_btn).setOnClickListener(previousClickListener);

            nextArticleThumbnail = (ImageView) view.findViewById(R.id.next_article_thumbnail);
            nextArticleTitle = (TextView) view.findViewById(R.id.next_article_title);
            nextArticleTitle.setTypeface(Typefaces.WhitneyLightItalic.getInstance(activity.getApplicationContext()));
            attributionAuthor = (TextView) view.findViewById(R.id.next_article_attribution_author);
            attributionAuthor
                    .setTypeface(Typefaces.WhitneyLightItalic.getInstance(activity.getApplicationContext()));
            loadingContainer = view.findViewById(R.id.next_article_loading_container);
            progressAnimation = view.findViewById(R.id.progress_animation);
            errorView = view.findViewById(R.id.next_artilce_loading_error);
            attributionLogo = (ImageView) view.findViewById(R.id.next_article_attribution_logo);
            priceHolder = view.findViewById(R.id.product_price_holder);
            productPrice = (TextView) view.findViewById(R.id.product_price);
            errorView.setOnClickListener(retryClickListener);
            // Requests data for page 0 at once. INVISIBLE keeps the bar in the layout while it is
            // hidden, unlike the GONE used when tools are off.
            reloadData();
            navigationBar.setVisibility(View.INVISIBLE);
        } else {
            //hide navigation bar only if navigation features like
            //next feed button, previous button and next article preview should be disabled
            navigationBar.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * @return position taken from config
     */
    @NonNull
    protected Position getPosition() {
        // Falls back to BOTTOM when no configuration row was loaded.
        return uiConfiguration != null ? uiConfiguration.getPosition() : Position.BOTTOM;
    }

    /**
     * Loads the first stored configuration that matches this starter and the next-article view
     * type. On a SQL error the error is logged and uiConfiguration stays null; getPosition and
     * tracking then use BOTTOM.
     */
    private void loadUiConfiguration() {
        try {
            uiConfiguration = Application
                    .getInstance()
                    .getPersistencyManager()
                    .getDao(StarterUIConfiguration.class)
                    .queryBuilder()
                    .where()
                    .eq("target_starter", targetStarter)
                    .and()
                    .eq("view_type", ViewType.NEXT_ARTICLE)
                    .queryForFirst();
        } catch (SQLException e) {
            Logger.e(TAG, "initUIConfiguration", e);
        }
    }

    /**
     * Closes any open page while the adapter is still attached, then cancels the pending reload,
     * because reloadData reads mPager. Next it detaches the adapter, recycles the pages and clears
     * both references. Afterwards the show* methods do nothing because mPager is null.
     */
    void finalizeReader() {
        pagerAdapter.closeOpenPage();
        Logger.d(TAG, "finalizeReader()");
        mHandler.removeCallbacks(reloadRunnable);
        mPager.setAdapter(null);
        mPager.removeAllViews();
        pagerAdapter.releasePages();
        pagerAdapter = null;
        mPager = null;
    }

    /**
     * Reloading data for current
     *
     * @see BaseReaderController#requestData(int)
     */
    private void reloadData() {
        // The answer comes back through showItem or error, carrying the page index requested here.
        showLoading();
        readerController.requestData(mPager.getCurrentItem());
    }

    /**
     * Each show* method checks mPager so that callbacks arriving after finalizeReader change
     * nothing.
     */
    private void showLoading() {
        if (mPager != null) {
            nextFeedButton.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            progressAnimation.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showContent() {
        if (mPager != null) {
            nextFeedButton.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            progressAnimation.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.GONE);
        }
    }

    private void showError() {
        if (mPager != null) {
            nextFeedButton.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            progressAnimation.setVisibility(View.GONE);
            loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves only when a page exists to the right. The flip-page event goes to the interstitials
     * manager only when the reader's parent is a plugin.
     */
    private void goToNextPage() {
        int currentItem = mPager.getCurrentItem();
        if (currentItem < (pagerAdapter.getCount() - 1)) {
            // Go to the next page
            mPager.setCurrentItem(currentItem + 1, true);

            // Handle interstitials manager flip-page events
            if (readerController.getParent() instanceof ILockScreenPlugin) {
                ILockScreenPlugin plugin = (ILockScreenPlugin) readerController.getParent();
                InterstitialsManager.getInstance(activity).handlePluginEvent(plugin, "starterFlipPage");
            }
        }
    }

    /**
     * Closing an open page uses up the back press. Otherwise, goBack decides.
     */
    public boolean handleBackButton() {
        if (pagerAdapter.hasOpenPage()) {
            pagerAdapter.closeOpenPage();
            return true;
        }

        return goBack();
    }

    /**
     *
     * @return <tt>false</tt> if the reader was hidden, <tt>true</tt> otherwise
     */
    private boolean goBack() {
        // When the current page reports isLoaded, the back press is used up without moving.
        if ((pagerAdapter != null
                && mPager != null
                && pagerAdapter.isPageLoaded(mPager.getCurrentItem())))
        {
            return true;
        } else {
            // Moving left fires onPageSelected, which then removes the page that was left.
            if (mPager != null
                    && mPager.getCurrentItem() > 0) {
                // move to previous page in the pager
                mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
                return true;
            } else {
                // no previous page: close the reader
                readerController.getParent().hideReader(true);
            }
        }
        return false;
    }

    /**
     * pageNumber is the page index the data was requested for. Results for any other page are
     * dropped; for example, data asked for page 0 arrives after a swipe to page 1 and is ignored.
     * Page 0 registers its provider here because onPageSelected does not fire for the initial
     * page.
     */
    @UiThread
    public void showItem(ReaderItem item, int pageNumber) {
        if (mPager != null) {
            // Update navigation bar info only for the pager's current position
            int pos = mPager.getCurrentItem();
            if (pos == 0) {
                pagerAdapter.getPageProvider(pos).setProvider(this);
            }
            if (pageNumber == pos) {
                // A null icon URL is treated as a load error even though the interface marks it
                // non-null.
                if (item.getIconUrl() != null) {
                    bindAttribution(item);
                    bindPrice(item);
                    nextArticleTitle.setText(item.getTitle());
                    attributionAuthor.setText(item.getDescription());
                    ThumbnailTarget target = new ThumbnailTarget(nextArticleThumbnail, item);
                    // Picasso keeps only a weak reference to a Target, so the view tag holds it
                    // and its callback is not lost.
                    nextArticleThumbnail.setTag(target);
                    picasso.load(item.getIconUrl()).into(target);
                } else {
                    showError();
                }

            }
        }
    }

    /**
     * With attribution, the pending count becomes 2 before the thumbnail load starts, so both
     * images must report back. An empty logo URL falls back to the resource id. Without
     * attribution, the logo is hidden and the count is left as it is.
     */
    private void bindAttribution(ReaderItem item) {
        if (item.hasAttribution()) {
            NotificationAttribution att = item.getAttribution();
            attributionLogo.setVisibility(View.VISIBLE);
            attributionLogo.setOnClickListener(att.getClickListener());
            ThumbnailTarget target = new ThumbnailTarget(attributionLogo, item);
            attributionLogo.setTag(target);

            pendingImages.set(2);
            if (TextUtils.isEmpty(att.getLogoUrl())) {
                picasso.load(att.getLogoResId()).into(target);
            } else {
                picasso.load(att.getLogoUrl()).into(target);
            }
        } else {
            attributionLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Only items of type 2 show the price row.
     */
    private void bindPrice(ReaderItem item) {
        if (item.getItemType() == 2) {
            priceHolder.setVisibility(View.VISIBLE);
            productPrice.setText(item.getPrice());
        } else {
            priceHolder.setVisibility(View.GONE);
        }
    }

    public void error() {
        // As in showItem: page 0 registers this controller as its provider, so its bar shows the error too.
        if (mPager != null && mPager.getCurrentItem() == 0) {
            pagerAdapter.getPageProvider(0).setProvider(this);
        }
        // Does nothing once finalizeReader has cleared mPager.
        showError();
    }

    /**
     * Used for both the thumbnail and the logo. Both share pendingImages, so only the callback
     * that brings the count to zero acts.
     */
    private class ThumbnailTarget implements Target {

        ImageView thumbnail;
        ReaderItem item;

        ThumbnailTarget(ImageView thumbnail, ReaderItem item) {
            this.thumbnail = thumbnail;
            this.item = item;
        }

        /**
         * On the last pending callback, a failure of the logo, or any failure when allowErrorView
         * is false, hides that image and still finishes the item. Only a main-thumbnail failure
         * shows the error. If the thumbnail fails first and the logo then loads, the load callback
         * finishes the item.
         */
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if (pendingImages.decrementAndGet() == 0) {
                pendingImages.set(1);
                if (!allowErrorView() || thumbnail.getId() != R.id.next_article_thumbnail) {
                    //hide just one attribution thumbnail, and show the next article content
                    thumbnail.setVisibility(View.GONE);
                    onItemLoaded(item);
                } else {
                    //report error only for main thumbnail
                    showError();
                }
            }
        }

        /**
         * Shows the bitmap at once, but finishes the item only when this is the last pending
         * callback.
         */
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            thumbnail.setImageBitmap(bitmap);
            thumbnail.setVisibility(View.VISIBLE);
            if (pendingImages.decrementAndGet() == 0) {
                // reset pending count
                pendingImages.set(1);
                onItemLoaded(item);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    @Override
    public void onPageScrollStateChanged(int arg0) {
        // noop
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // noop
    }

    /**
     * Moves the bottom-bar provider from the old page to the new one. Going back removes the page
     * just left; for example, going from 2 to 1 removes page 2 and resumes page 1. Going forward
     * reports a page view with the new page's id.
     */
    @Override
    public void onPageSelected(int position) {
        pagerAdapter.getPageProvider(position).setProvider(this);
        pagerAdapter.getPageProvider(lastPosition).setProvider(null);
        if (lastPosition > position) {
            pagerAdapter.removePage(lastPosition);
            // when user goes back to previous off-screen loaded page.
            pagerAdapter.getPageItem(position).resumePage();
        } else if (lastPosition < position) {
            trackPageView(pagerAdapter.getPageId(position));
        }
        lastPosition = position;

        // reload the next article preview after a 3 second delay
        mHandler.removeCallbacks(reloadRunnable);
        // Cancelling first means rapid swipes end in a single request, 3000 ms after the last
        // selection.
        mHandler.postDelayed(reloadRunnable, 3000);

        showLoading();
        readerController.getParent().onReaderPageSelected(position);
    }

    /**
     * One-based for callers. Returns 0 after finalizeReader.
     */
    public int getCurrentPageNumber() {
        return (mPager != null)
                ? mPager.getCurrentItem() + 1
                : 0;
    }

    /**
     * Builds the tracking prefix as the item's prefix plus "_" plus the lower-case position, for
     * example "<prefix>_bottom". Nothing is reported without a target starter.
     */
    private void trackPageView(String id) {
        if (targetStarter != null) {
            String prefix = item.getTrackingPrefix() + "_";
            String positionType = uiConfiguration != null
                    ? uiConfiguration.getPosition().name().toLowerCase()
                    : Position.BOTTOM.name().toLowerCase();
            prefix += positionType;
            GA.getInstance(activity.getApplicationContext()).reportNextArticleClick(targetStarter, id, prefix);
        }
    }

    /**
     * Returns null after finalizeReader.
     */
    public ReaderPagerAdapter<?> getAdapter() {
        return pagerAdapter;
    }

    /**
     * Returns null until setupViews has run.
     */
    @Nullable
    @Override
    public View getBottomBarView() {
        return navigationBar;
    }


    /**
     * Stores the item the next button will act on and switches the bar to content. The impression
     * is reported only while the network is available. Does nothing after finalizeReader.
     */
    private void onItemLoaded(ReaderItem item) {
        if (mPager != null) {
            this.item = item;
            showContent();

            if (DateTextUtils.isNetworkAvailable()) {
                String prefix = this.item.getTrackingPrefix() + "_";
                String positionType = (uiConfiguration != null)
                        ? uiConfiguration.getPosition().name().toLowerCase()
                        : Position.BOTTOM.name().toLowerCase();
                prefix += positionType;
                GA.getInstance(activity.getApplicationContext()).reportNextArticleImpression(targetStarter, prefix);
            }
        }
    }

    /**
     * If set to <tt>true</tt> we must always check if main bitmap loading failed (displaying error screen).
     * @return <tt>true</tt> use some extra logic in callback on error
     */
    protected boolean allowErrorView() {
        // When a subclass returns false, a thumbnail failure never shows the error view.
        return true;
    }

}
