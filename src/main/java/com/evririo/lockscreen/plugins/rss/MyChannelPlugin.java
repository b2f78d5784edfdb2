/*
 * Shows the user's RSS channels as a pull-to-refresh grid of feed cards, with paging at the
 * bottom, plus a web reader that opens either the channel page or a clicked article. The channel
 * page URL is built from preferences, identity parameters and the configured feeds, and rebuilt
 * whenever settings load. initializeLayout inflates the views once; onExpand either restores saved
 * grid state or attaches the adapter and opens the reader when no channels exist. update loads
 * feeds through FeedAdapter, which calls back onLoadFinished; mReaderAttached, kept by
 * attachReader and detachReader, decides what the switch button does.
 */
package com.evririo.lockscreen.plugins.rss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.ads.AdManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.BaseReaderController;
import com.evririo.lockscreen.plugins.controller.RssPluginId;
import com.evririo.lockscreen.plugins.rss.engine.Feed;
import com.evririo.lockscreen.plugins.rss.engine.LightWeightFeedArticle;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;
import com.evririo.lockscreen.plugins.webview.ScrollableWebView;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.sliderPlugin.AnimatedImageView;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MyChannelPlugin extends BaseRssPlugin implements FeedAdapter.FeedClickListener, FeedAdapter.LoadListener, PullToRefreshBase.OnLastItemVisibleListener, PullToRefreshBase.OnRefreshListener<GridView> {

    /**
     * Base for getPluginId; it is taken from RSSPlugin's class name, not this class's.
     */
    public static final String MY_CHANNEL_NAME = RSSPlugin.class.getName();
    private ImageButton mSwitchButton;
    private PullToRefreshGridView mPullToRefreshGridView;
    private ViewGroup mContent;
    private View mStarterContainer;
    private View mNoConnectionView;
    private TextView mNoConnectionText;

    /**
     * True while the reader layout is a child of mContent; set in attachReader, cleared in
     * detachReader.
     */
    private boolean mReaderAttached = false;
    /**
     * Rebuilt by initChannelsUri; also read when the web reader is pulled to refresh.
     */
    private String mChannelUrl;
    private Handler mHandler;
    /**
     * Feed count before the last settings load, compared with the new count to pick the toast
     * text.
     */
    private AtomicInteger mChannelCounter = new AtomicInteger(0);
    private int mScreenDescriptionID;

    /**
     * Toggles between the grid and the channel page: with a reader shown it hides it and reloads
     * feeds, otherwise it opens the channel URL as a non-feed reader; mReaderAttached is read
     * after the switch for reporting.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mReaderAttached) {
                hideReader(true);
                update(0, true);
            } else {
                showReader(mChannelUrl, false, 0);
            }
            GA.getInstance(mContext).reportPluginActive(getPluginId(), mReaderAttached);
        }
    };

    /**
     * Attached only when the reader shows the channel page; pulling reloads the current
     * mChannelUrl.
     */
    private PullToRefreshBase.OnRefreshListener<ScrollableWebView> mWebViewOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ScrollableWebView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ScrollableWebView> refreshView) {
            refreshView.getRefreshableView().loadUrl(mChannelUrl);
        }
    };
    /**
     * Created with the plugin so it exists before any layout; this plugin serves as all three of
     * its listeners.
     */
    private FeedAdapter mRssFeedAdapter = new FeedAdapter(this, this, this);
    private AnimatedImageView mAnimatedImageView;

    public MyChannelPlugin(Context context, int drawerId, int nameResourceId, int descResourceId, Intent settingIntent,
                           boolean isAddMoreEnabled, boolean isAllowByDefault, boolean isVisibleInSettingsByDefault) {
        super(context, drawerId, nameResourceId, descResourceId,
                settingIntent, isAddMoreEnabled, isAllowByDefault, isVisibleInSettingsByDefault,
                createSliderIconFromPreloadedDrawables(context, R.string.drawable_icon_rss,
                        R.drawable.icon_rss));
        // The URL must exist before onExpand or a click can open the reader.
        initChannelsUri();
        mHandler = ExecutorsController.INSTANCE.UI_THREAD;
        mScreenDescriptionID = R.string.my_channel_desc;
        AdManager.getInstance().addListener(this);
    }

    @Override
    protected View getMainLayout() {
        return mContent;
    }

    @Override
    public void onExpand(SliderChild animatedChildWithView) {
        super.onExpand(animatedChildWithView);

        // Restore path: reapplies the grid state saved by onCollapse, then turns restore off so
        // the next expand takes the normal path.
        if (isRestoreStateEnabled()) {
            mPullToRefreshGridView.getRefreshableView().onRestoreInstanceState(mState);
            setRestoreState(false);
        } else {
            mRssFeedAdapter.setAdConfiguration(mAdConfiguration);
            // With no channels the description goes to its first screen and the channel page opens
            // so the user can pick channels.
            if (mFeeds.size() == 0) {
                if (mDescriptionBlock != null) {
                    mDescriptionBlock.scrollToScreen(0);
                }
                showReader(mChannelUrl, false, 0);
            }
            mPullToRefreshGridView.getRefreshableView().setAdapter(mRssFeedAdapter);
        }
    }

    @Override
    public void onCollapse(SliderChild animatedChildWithView) {
        // With restore on, only the grid state is saved and the adapter keeps its data; otherwise
        // the adapter is emptied and detached before the parent collapses.
        if (isRestoreStateEnabled()) {
            mState = mPullToRefreshGridView.getRefreshableView().onSaveInstanceState();
        } else {
            mRssFeedAdapter.unregisterListener();
            mRssFeedAdapter.clear();
            mPullToRefreshGridView.getRefreshableView().setAdapter(null);
            super.onCollapse(animatedChildWithView);
        }
    }

    @Override
    public void update(int type, boolean doFinalJobsOnUpdate) {
        // Example: doFinalJobsOnUpdate false, no update required and 5 items loaded gives no
        // reload; with 0 items a reload starts. Nothing starts while the adapter is already
        // loading.
        boolean updateFeatures = (doFinalJobsOnUpdate || mRssFeedAdapter.getFeedManager().isUpdateRequired()) || mRssFeedAdapter.getCount() <= 0;
        if (updateFeatures && !mRssFeedAdapter.isLoading()) {
            mNoConnectionView.setVisibility(View.GONE);
            mAnimatedImageView.setVisibility(View.VISIBLE);
            // Cleared before loading so old cards do not mix with new ones; the result comes back
            // through onLoadFinished.
            mRssFeedAdapter.clear();
            mRssFeedAdapter.registerListener();
            mRssFeedAdapter.loadFeeds(mFeeds);
        }
    }

    /**
     * Example: counter 3 and 4 feeds shows "added", 4 and 3 shows "removed", equal counts show the
     * pick-a-channel text; the counter then takes the new size for the next comparison. Runs on
     * the UI handler because it shows a Toast.
     */
    private void showChannelAddedToast(final List<RssFeed> feeds) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                String toastMessage = getContext().getString(R.string.chose_any_of_this_channels);
                if (mChannelCounter.get() != feeds.size()) {
                    toastMessage = (mChannelCounter.get() < feeds.size()) ? getContext().getString(R.string.channel_has_ben_added) : getContext().getString(R.string.channel_has_been_removed);
                }
                Toast.makeText(Application.getInstance(), toastMessage, Toast.LENGTH_LONG).show();
                mChannelCounter.set(feeds.size());
            }
        });
    }

    @Override
    public boolean handleBackButton() {
        boolean previous = false;
        // Back is handled, and true returned, only when a reader exists and channels are
        // configured.
        if (mReader != null && mFeeds.size() != 0) {
            mReader.handleBackButton();
            previous = true;
        }
        return previous;
    }

    @Override
    public String getPluginId() {
        Integer index = getPluginIndex();
        // Example: index 2 gives MY_CHANNEL_NAME followed by "2"; with no index the bare name is
        // used.
        return index != null ? MY_CHANNEL_NAME + index : MY_CHANNEL_NAME;
    }

    @Override
    public void initializeFromSettings() {
        // Snapshot taken before the parent reloads mFeeds, so the toast compares old and new
        // counts.
        mChannelCounter.set(mFeeds != null ? mFeeds.size() : 0);
        super.initializeFromSettings();
        // Rebuilt because the URL carries the feed list from settings.
        initChannelsUri();
        // Only while the reader is shown: toast the change and show the switch button only if
        // channels remain.
        if (mReaderAttached) {
            showChannelAddedToast(mFeeds);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mSwitchButton.setVisibility((mFeeds.size() > 0 ? View.VISIBLE : View.GONE));
                }
            });
        }
        initAdConfiguration();
    }

    @Override
    protected void onAttachedToActivity(@NonNull Activity activity) {
        super.onAttachedToActivity(activity);

        // Posted to the UI thread, where the content view is handed to the slider child.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAnimatedChildWithView.setView(mContent);
            }
        });
    }

    @Override
    public void hideReader(boolean doFinalJobsOnUpdate) {
        mSwitchButton.setVisibility(View.VISIBLE);
        // Reloads before the parent hides the reader; update(0, false) still reloads when the grid
        // is empty or the feed manager asks for it.
        if (doFinalJobsOnUpdate) {
            update(0, false);
        }
        super.hideReader(doFinalJobsOnUpdate);
    }

    @Override
    protected void detachReader() {
        // Works only while a layout exists; the reader view is found by the id set in
        // attachReader, and the button goes back to the plus icon.
        if (mContent != null) {
            ((MyChannelReader)mReader).detachListener(0);
            mContent.removeView(mContent.findViewById(R.id.notification_reader_layout_id));
            mStarterContainer.setVisibility(View.VISIBLE);
            mReaderAttached = false;
            mSwitchButton.setImageResource(R.drawable.plus);
        }
    }

    @Override
    protected void initializeLayout() {
        // Inflates once; the views live until destroyLayout nulls mContent.
        if (mContent == null) {
            mContent = (ViewGroup) LayoutInflater.from(Application.getInstance()).inflate(R.layout.rss_feed_tab_layout, null, false);
            mStarterContainer = mContent.findViewById(R.id.mychannel_container);
            mNoConnectionView = mContent.findViewById(R.id.no_connection_view);
            mNoConnectionText = (TextView) mNoConnectionView.findViewById(R.id.no_connection_text);
            mPullToRefreshGridView = (PullToRefreshGridView) mContent.findViewById(R.id.my_channel_rss_feed);
            mPullToRefreshGridView.getRefreshableView().setHorizontalSpacing((int) mContext.getResources().getDimension(R.dimen.rss_plugin_gridview_horizontal_spacing));
            mPullToRefreshGridView.getRefreshableView().setClipToPadding(false);
            mPullToRefreshGridView.getRefreshableView().setVerticalSpacing((int) mContext.getResources().getDimension(R.dimen.rss_plugin_gridview_vertical_spacing));
            int padding = (int) mContext.getResources().getDimension(R.dimen.rss_plugin_gridview_padding);
            mPullToRefreshGridView.getRefreshableView().setPadding(padding, padding, padding, padding);
            mSwitchButton = (ImageButton) mContent.findViewById(R.id.switch_button);
            mSwitchButton.setOnClickListener(mOnClickListener);
            mPullToRefreshGridView.setOnRefreshListener(this);
            mPullToRefreshGridView.setOnLastItemVisibleListener(this);
            mAnimatedImageView = (AnimatedImageView) mContent.findViewById(R.id.my_channel_progress_animation);
            // The adapter goes on the pull-to-refresh wrapper here; onExpand sets it on the inner
            // grid.
            mPullToRefreshGridView.setAdapter(mRssFeedAdapter);
        }
    }

    @Override
    public int getScreenCount(LockerActivity.PluginViewType type) {
        // The plugin reports no screens for any view type.
        return 0;
    }

    @Override
    public String getScreenDescription(int position) {
        return getContext().getString(mScreenDescriptionID);
    }


    @Override
    public void updateAll() {

    }

    @Override
    public void destroyLayout() {
        // Dropping the references makes the next initializeLayout inflate again; the adapter is
        // cleared but kept.
        mContent = null;
        mStarterContainer = null;
        if (mPullToRefreshGridView != null) {
            mPullToRefreshGridView.getRefreshableView().setOnItemClickListener(null);
            mPullToRefreshGridView = null;
        }
        mRssFeedAdapter.clear();
    }

    @Override
    public void onRefresh(PullToRefreshBase<GridView> refreshView) {
        // A pull always forces a full reload.
        update(0, true);
    }

    @Override
    public void onLastItemVisible() {
        // Reaching the last card asks the adapter for the next page.
        mRssFeedAdapter.loadMore2();
    }

    @Override
    public void onLoadFinished(boolean loadResultSuccess, String errorMessage) {
        // Results are ignored while the plugin is disabled; otherwise progress hides, the pull
        // ends, and the error view shows only on failure with the given message.
        if (isEnabled()) {
            mAnimatedImageView.setVisibility(View.GONE);
            mPullToRefreshGridView.onRefreshComplete();
            mNoConnectionText.setText(errorMessage);
            mNoConnectionView.setVisibility((loadResultSuccess ? View.GONE : View.VISIBLE));
            if (mDescriptionBlock != null) {
                mDescriptionBlock.scrollToScreen(0);
            }
        }
    }

    private void showReader(String url, boolean isFeed, int articlePosition) {
        // Does nothing while a reader is attached. With isFeed true the URL is an article link and
        // articlePosition indexes the adapter's articles, whose channel name is reported;
        // otherwise "Gallery" is reported.
        if (!mReaderAttached) {
            List<LightWeightFeedArticle> articleList = getAllArticles();
            BaseReaderController reader = new MyChannelReader(LockerActivity.getCurrentActivity(), this, getPluginId(), articleList, isFeed, articlePosition);
            ((MyChannelReader) reader).setReaderStartUrl(url);
            ((MyChannelReader) reader).setSourceForReporting(isFeed ? articleList.get(articlePosition).getChannelName() : "Gallery");
            showReader(reader);
        }
    }

    @Override
    protected boolean showReader(BaseReaderController reader) {
        // The switch is hidden for articles and when no channels exist, and shows the feed-tab
        // icon while a reader is open.
        mSwitchButton.setVisibility(((MyChannelReader) reader).isFeed() || mFeeds.size() == 0 ? View.GONE : View.VISIBLE);
        mSwitchButton.setImageResource(R.drawable.feed_tab_drawable);
        return super.showReader(reader);
    }

    @Override
    protected void attachReader(View readerLayout) {
        // The id lets detachReader find this view; it is added as the first child of mContent.
        readerLayout.setId(R.id.notification_reader_layout_id);
        mStarterContainer.setVisibility(View.GONE);
        mContent.addView(readerLayout, 0);
        mReaderAttached = true;
    }

    public List<LightWeightFeedArticle> getAllArticles() {
        return mRssFeedAdapter.getArticles();
    }

    private void initChannelsUri() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A stored marketPluginsUrl preference takes the place of the configured default.
        String url = sp.getString("marketPluginsUrl", Application.getInstance().getResources().getString(R.string.config_customization_MARKET_URI));
        // Parameters are added only when opt-out is Boolean.FALSE; null or true keeps the base
        // URL.
        if (IdentityManager.getInstance().getOptOut() == Boolean.FALSE) {
            Uri.Builder urlBuilder = Uri.parse(AppUtils.appendCommonParams(mContext, url)).buildUpon();

            for (NameValuePair nvp : IdentityManager.getInstance().getTransportParams()) {
                urlBuilder.appendQueryParameter(nvp.getName(), nvp.getValue());
            }

            // Each appended group is joined to the next by "&".
            url = AppUtils.appendPluginNames(urlBuilder.build().toString() + "&") + "&";
            url = AppUtils.appendRssFeeds(mContext, url) + "&";
            url = AppUtils.appendVersionParams(url) + "&host_plugin=" + RssPluginId.DEFAULT.getId();
            url = AppUtils.appendFeedsInPlugin(mContext, url, RssPluginId.DEFAULT.getId());
        }
        mChannelUrl = url;
        // While the channel page is shown, its pull-to-refresh is hooked to reload mChannelUrl.
        if (mReaderAttached && !((MyChannelReader) mReader).isFeed()) {
            ((MyChannelReader) mReader).attachRefreshListener(0, mWebViewOnRefreshListener);
        }
    }

    /**
     * return a list of Channels
     *
     * @return - a list of Channels
     */
    public List<RssFeed> getChannels() {
        // Returns the inherited mFeeds list itself.
        return mFeeds;
    }

    @Override
    public void onFeedClick(Feed feed, int index) {
        // Opens the article at its adapter index, then reports the click.
        showReader(feed.getClickUrl(), true, index);
        GA.getInstance(mContext).reportFeedClick(getPluginId(), feed.getSource(), feed.getClickUrl(), feed.getFeedType());
    }

    @Override
    public void onResetPluginState() {
        // Same teardown as the non-restore path of onCollapse, without the parent collapse, and
        // restore is turned off.
        mRssFeedAdapter.unregisterListener();
        mRssFeedAdapter.clear();
        mPullToRefreshGridView.getRefreshableView().setAdapter(null);
        setRestoreState(false);
    }
}
