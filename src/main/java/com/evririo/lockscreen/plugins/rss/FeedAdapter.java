/*
 * Fills a list view with news articles interleaved with native ads and loads an image for each
 * row. loadFeeds asks the FeedManager for articles; onFeedLoaded stores them in pendingArticles
 * and calls loadMore2, which either requests ads from the AdManager (answered through onAdsLoaded)
 * or goes on with no ads. appendFeeds then moves up to eight articles plus ads into mFeeds,
 * reports impressions on a background executor and notifies the list. setAdConfiguration must be
 * called before a batch is built, and registerListener before ads can arrive. getView rebinds
 * recycled rows and replaces missing, failing or undersized images with generic ones taken in turn
 * from a shared array.
 */
package com.evririo.lockscreen.plugins.rss;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.rss.engine.AdFeed;
import com.evririo.lockscreen.plugins.rss.engine.AdManager;
import com.evririo.lockscreen.plugins.rss.engine.Feed;
import com.evririo.lockscreen.plugins.rss.engine.FeedArticleWrapper;
import com.evririo.lockscreen.plugins.rss.engine.LightWeightFeedArticle;
import com.evririo.lockscreen.plugins.rss.feedAbstract.FeedManager;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.sliderPlugin.AnimatedImageView;
import com.evririo.lockscreen.ui.utils.BannerLayoutHelper;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.suspendMonetization.MonetizationAsset;
import com.evririo.start.server.recommender.model.AdConfiguration;
import com.brilerex.plugin.MainWebViewActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedAdapter extends BaseAdapter implements
        AdFeed.AdFeedListener,AdManager.AdManagerListener, FeedManager.FeedListener {
    private static final String TAG = FeedAdapter.class.getCanonicalName();

    private LoadListener loadListener;
    private FeedManager feedManager;

    private List<Feed> mFeeds;
    /**
     * Articles loaded but not yet shown; appendFeeds pops them from the front in batches.
     */
    private Deque<LightWeightFeedArticle> pendingArticles;
    private FeedClickListener feedClickListener;

    private AdManager engine;
    private Picasso picasso;

    private Typefaces headerTypeface;
    private Typefaces italicTypeface;

    /**
     * Set by loadFeeds and cleared by onFeedLoaded; feed results that arrive while it is false are
     * ignored.
     */
    private boolean loadPending;

    /**
     * Target row image size in pixels; also the reference for the small-image check, which treats
     * a bitmap as too small when either side is at most 1/3.5 of this size.
     */
    private int imageMaxHeight;
    private int imageMaxWidth;
    private ILockScreenPlugin mPlugin;

    // Holds references to views used to display feed items
    private class ViewHolder implements View.OnClickListener{
        /**
         * position and feed are reassigned on every getView, so a holder describes the row its
         * view currently shows.
         */
        int position;
        Feed feed;

        View contentView;
        AnimatedImageView imageView;
        TextView descriptionView;
        TextView channelView;
        TextView timeView;
        TextView adMarkerView;

        ImageLoadCallback imageCallback;

        /**
         * The latest target is kept in a field so it stays referenced while Picasso loads, since
         * Picasso holds targets weakly.
         */
        ImageLoadCallback createImageCallback(){
            imageCallback = new ImageLoadCallback(this);
            return imageCallback;
        }
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rss_item_content:
                    // The index is the article's place in getArticles: shown articles without ads,
                    // followed by pending ones.
                    feedClickListener.onFeedClick(feed, getArticles().indexOf(feed.getContent()));
                    break;
                case R.id.my_channel_rss_channel_name:
                    // This listener is attached to the channel name in attachAdListener, for ad
                    // rows; before the link opens, the plugin is flagged to restore its state and
                    // moved to position 0.
                    if (!TextUtils.isEmpty(feed.getAdditionalInfoUrl())) {
                    	// Set state of the Rss Plugin has to be restored
                    	((BaseRssPlugin)mPlugin).setRestoreState(true);

                        LockerActivity.getCurrentActivity().setPluginPosition(mPlugin.getPluginId(), 0, true);

                        Intent intent = new Intent(Application.getInstance(), MainWebViewActivity.class);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(feed.getAdditionalInfoUrl()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        v.getContext().startActivity(intent);
                    }
                    break;
                default:
            }
        }
    }

    // Sets the loaded image or replaces it with a generic one
    // when it is too small or failed to load
    private class ImageLoadCallback implements Target{
        /**
         * URL the load was started for; it is compared with the holder's current feed URL so that
         * a late result for a recycled row is discarded.
         */
        String url;
        ViewHolder viewHolder;

        ImageLoadCallback(ViewHolder viewHolder){
            this.viewHolder = viewHolder;
            this.url = viewHolder.feed.getImageUrl();
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Ensure that target did not change in case of view recycling
            if(viewHolder.feed.getImageUrl().equals(url)){
                // Example: with imageMaxHeight 350, a bitmap 100 pixels tall gives 3.5 and is
                // swapped for the next generic image, unless the feed already reports a replaced
                // image; the counter then advances and wraps through the array by modulo.
                if(!viewHolder.feed.isImageReplaced() && (
                        ((float)imageMaxHeight / (float)bitmap.getHeight()) >= 3.5 ||
                                ((float)imageMaxWidth / (float)bitmap.getWidth()) >= 3.5)){
                    // to replace small images with generic ones
                    ((LightWeightFeedArticle)viewHolder.feed.getContent())
                            .iconUrl(genericImages[genericImageIndex % genericImages.length]).setIsGenericImage(true);
                    // Setup callback for replacement image
                    picasso.load(viewHolder.feed.getImageUrl()).error(R.mipmap.ic_launcher).noFade().into(viewHolder.createImageCallback());
                    ++genericImageIndex;
                }else{
                    // set actual image
					BannerLayoutHelper.setImageOrDefault(viewHolder.imageView, bitmap);
                }
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Ensure that target did not change in case of view recycling
            if(viewHolder.feed.getImageUrl().equals(url)){
                // The first failure switches the article to a generic image and reloads; if that
                // reload fails too, the error drawable (the launcher icon set through error()) is
                // shown.
                if(!viewHolder.feed.isImageReplaced()){
                    // replace the image with a generic one
                    ((LightWeightFeedArticle)viewHolder.feed.getContent())
                            .iconUrl(genericImages[genericImageIndex % genericImages.length]).setIsGenericImage(true);
                    // Setup callback for replacement image
                    picasso.load(viewHolder.feed.getImageUrl()).noFade().error(R.mipmap.ic_launcher).into(viewHolder.createImageCallback());
                    ++genericImageIndex;
                }else{
                    // set replacement image
                    viewHolder.imageView.setImageDrawable(errorDrawable);
                }
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Ensure that target did not change in case of view recycling
            if(viewHolder.feed.getImageUrl().equals(url)){
				// Passes null so the helper applies its default while the new image loads, instead
				// of leaving the previous item's picture in a recycled row.
				BannerLayoutHelper.setImageOrDefault(viewHolder.imageView, null);
            }
        }
    }

    // Groups feeds by source and reports them in a background thread
    private class FeedSorter implements  Runnable{
        /**
         * Keys are an article's source or an ad's ad-type value, so articles and ads are counted
         * separately.
         */
        private Map<String, List<Feed>> feedsBySource;
        private List<Feed> feeds;
        public FeedSorter(List<Feed> feeds){
            this.feeds = feeds;
            feedsBySource = new HashMap<String, List<Feed>>();
        }

        @Override
        public void run() {
            for(Feed feed : feeds){
                // Channel is source for articles
                if(feed.getFeedType() == Feed.FeedType.ARTICLE){
                    feedsBySource.put(feed.getSource(), ensureList(feedsBySource.get(feed.getSource())));
                    feedsBySource.get(feed.getSource()).add(feed);
                }
                // Ad type is source for ads
                else{
                    feedsBySource.put(((AdFeed)feed).getAdType().getValue(),
                            ensureList(feedsBySource.get(((AdFeed)feed).getAdType().getValue())));
                    feedsBySource.get(((AdFeed) feed).getAdType().getValue()).add(feed);
                }
            }
            // One impression event per key, carrying the group size and the feed type of the
            // group's first entry.
            for(String key : feedsBySource.keySet()){
                if(feedsBySource.get(key).size() > 0){
                    GA.getInstance(Application.getInstance()).reportFeedImpression(
                            PluginsController.getDefaultInstance().getMyChannelPlugin().getPluginId(),
                            key, feedsBySource.get(key).size(), feedsBySource.get(key).get(0).getFeedType());
                }
            }
            feedsBySource.clear();
            feedsBySource = null;
        }

        private List<Feed> ensureList(List<Feed> feeds){
            return feeds == null ? new ArrayList<Feed>() : feeds;
        }
    }

    public FeedAdapter(FeedClickListener feedClickListener, LoadListener loadListener, ILockScreenPlugin plugin) {
        // genericImages is static, so each new adapter reloads the shared array from resources.
        genericImages = Application.getInstance().getResources().getStringArray(R.array.generic_rss_images);
        mFeeds = new ArrayList<Feed>();
        pendingArticles = new ArrayDeque<LightWeightFeedArticle>();
        this.feedClickListener = feedClickListener;
        this.loadListener = loadListener;
        this.feedManager = FeedManager.getInstance();
        // Feed results are subscribed to here; ad results need a separate registerListener call.
        feedManager.registerListener(this);
        engine = AdManager.getInstance();
        picasso = BitmapResolver.getInstance().getPicasso();

        headerTypeface = Typefaces.WhitneyMedium;
        italicTypeface = Typefaces.WhitneyLightItalic;

        imageMaxHeight = Application.getInstance().getResources().getDimensionPixelSize(R.dimen.my_channel_image_height);
        imageMaxWidth = Application.getInstance().getResources().getDimensionPixelSize(R.dimen.my_channel_image_width);
        mPlugin = plugin;
    }

    @Override
    public int getCount() {
        return mFeeds.size();
    }

    @Override
    public Object getItem(int position) {
        return mFeeds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The row type is the FeedType ordinal, which the list requires to be 0 or 1 to fit the
        // count of 2 declared above.
        return mFeeds.get(position).getFeedType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_feed_item, parent, false);
        }

        // A holder is created once per inflated view and stored as its tag; recycled views reuse
        // it.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if(holder == null){
            holder = new ViewHolder();
            holder.contentView = convertView.findViewById(R.id.rss_item_content);
            AnimatedImageView imageView = (AnimatedImageView) convertView.findViewById(R.id.my_channel_rss_loading_image);
            imageView.setSquareType(1);
            holder.imageView = imageView;
            holder.descriptionView = (TextView) convertView.findViewById(R.id.my_channel_rss_description);
            holder.descriptionView.setTypeface(headerTypeface.getInstance(parent.getContext()));
            holder.channelView = (TextView) convertView.findViewById(R.id.my_channel_rss_channel_name);
            holder.channelView.setTypeface(italicTypeface.getInstance(parent.getContext()));
            holder.timeView = (TextView) convertView.findViewById(R.id.my_channel_rss_updated_time);
            holder.timeView.setTypeface(italicTypeface.getInstance(parent.getContext()));
            holder.adMarkerView = (TextView)convertView.findViewById(R.id.ad_marker);
            convertView.setTag(holder);
        }

        // Ensure that ad is released and is no longer bound to the recycled view
        recycleAd(holder);

        // recycleAd has to run before this reassignment, because it reads the feed the view showed
        // previously.
        holder.position = position;
        holder.feed = mFeeds.get(holder.position);
        // Bind holder to view finally
        bindViewHolder(holder);
        return convertView;
    }

    @Override
    public void onFeedLoaded(List<LightWeightFeedArticle> articleList) {
        // The result is used only after loadFeeds has set loadPending; the flag is then cleared
        // either way, so another callback for the same load is dropped.
        if(loadPending){
            // replace pending articles with the newly loaded ones
            genericImageIndex = 0;
            // Articles pending from an earlier load are discarded, and the generic image cycle
            // restarts from its first entry.
            pendingArticles.clear();
            pendingArticles.addAll(articleList);
            if(articleList.size() > 0){
                loadMore2();
            }else{
                loadListener.onLoadFinished(false, "No articles available");
            }
        }
        loadPending = false;
    }

    @Override
    public void error() {
        // Unlike onFeedLoaded, this reports failure whatever loadPending is and leaves the flag
        // unchanged.
        loadListener.onLoadFinished(false, "Error while downloading feeds.Server unavailable");
    }

    @Override
    public void onAdsLoaded(Deque<AdFeed> ads) {
        // append pending articles together with the loaded ads
        appendFeeds(ads);
    }

    public void loadFeeds(List<RssFeed> subscribedFeeds) {
        // The flag is set before the network check, so with no connection it stays true and a
        // later onFeedLoaded is still accepted.
        loadPending = true;
        if(DateTextUtils.isNetworkAvailable()) {
            feedManager.loadFeeds(subscribedFeeds);
        }else{
            loadListener.onLoadFinished(false, "No internet connection");
        }
    }

    /**
     * Synchronized so that concurrent calls make the check and start the request one at a time.
     */
    public synchronized void loadMore2(){
        // Don't start a new load until current is finished and there are articles to load ads for
        if(engine.isRequesting() || pendingArticles.isEmpty()){
            return;
        }
        if(Application.getInstance().getSuspendMonetization().isMonetizationEnabled(MonetizationAsset.NATIVE_AD) && engine.isEnabled()){
            //Request ads for the next batch of feeds
            loadNativeAd();

        }else{
            Logger.d(TAG, "loadMore() - MonetizationAsset is NOT enabled!");
            // An empty ad deque makes appendFeeds fill the whole batch with articles.
            appendFeeds(new ArrayDeque<AdFeed>());
        }
    }

    private void loadNativeAd() {
        // Ads are requested for a batch of 8, the same batch size appendFeeds uses, with spacing
        // derived from the current ad configuration.
        engine.requestAds(AdManager.computeAdSpacing(8, mAdConfiguration));
    }

    private void appendFeeds(Deque<AdFeed> ads) {
        List<Feed> chunk = new ArrayList<Feed>();
        // Example: with an empty list, 20 pending articles, 2 ads and ad frequency 4, limit is
        // 0+8+2 = 10; positions 4 and 8 take ads and the other 8 take articles. With only 3
        // pending the limit is 5, but the loop stops after position 3 when the articles run out,
        // so no ad is placed.
        int maxSize = 8;
        int limit = maxSize > pendingArticles.size() ?
                getCount() + pendingArticles.size() + ads.size() : getCount() + maxSize + ads.size();

        // i counts 1-based positions in the whole list, starting after the rows already shown, so
        // ad spacing carries on across batches; ads that are not placed stay in the deque and are
        // not added.
        for (int i = getCount() + 1; i <= limit && !pendingArticles.isEmpty(); ++i) {
            // A slot gets an article when ads are disabled, none are left, or its position is not
            // a multiple of the frequency.
            if (!engine.isEnabled() || ads.isEmpty() || (i % mAdConfiguration.getAdFrequency() != 0)) {
                chunk.add(new FeedArticleWrapper(pendingArticles.pop()));
            } else {
                chunk.add(ads.poll());

            }
        }
        // Impression reporting runs on the queue executor, while the chunk is added to the list
        // right away on the current thread.
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new FeedSorter(chunk));
        addFeeds(chunk);
    }

    public void addFeeds(List<Feed> moreFeeds) {
        mFeeds.addAll(moreFeeds);
        notifyDataSetChanged();
        // Success is reported even when the chunk is empty.
        loadListener.onLoadFinished(true, "");
    }

    private void bindViewHolder(ViewHolder holder) {
        holder.contentView.setOnClickListener(holder);
        attachAdListener(holder);
        String imageUrl = holder.feed.getImageUrl();
        // A row with no image URL gets a generic image if it is an article, or an empty image if
        // it is an ad.
        if (TextUtils.isEmpty(imageUrl)) {
            loadGenericImage(holder);
        } else {
            // The bitmap is scaled down, never up, to the row size and center-cropped; the result
            // still goes through ImageLoadCallback, which may swap it for a generic image.
            picasso.load(imageUrl)
                    .noFade()
                    .error(R.mipmap.ic_launcher)
                    .resize(imageMaxWidth, imageMaxHeight)
                    .onlyScaleDown().centerCrop().into(holder.createImageCallback());
        }
        holder.adMarkerView.setVisibility(holder.feed.getFeedType() == Feed.FeedType.AD ? View.VISIBLE : View.GONE);
        holder.descriptionView.setText(mFeeds.get(holder.position).getTitle());
        holder.channelView.setText(holder.feed.getSource());
        holder.timeView.setText(holder.feed.getDate());
    }

    // Used to release ad resources when view is recycled
    private void recycleAd(ViewHolder holder){
        // Detaches the ad the recycled view showed, so it stops reporting to this adapter.
        if(holder.feed != null && holder.feed.getFeedType() == Feed.FeedType.AD){
            AdFeed adFeed = (AdFeed)(holder.feed);
            adFeed.releaseAd();
            adFeed.setListener(null);
        }
    }

    // Binds the ad to the item view and listens to it
    private void attachAdListener(ViewHolder holder) {
        if (holder.feed != null && holder.feed.getFeedType() == Feed.FeedType.AD) {
            AdFeed feed = (AdFeed) (holder.feed);
            // Ad rows also get the channel-name click handler, which opens the feed's
            // additional-info URL.
            feed.bindView(holder.contentView);
            feed.setListener(this);
            holder.channelView.setOnClickListener(holder);
        }
    }

    private void loadGenericImage(ViewHolder holder) {
        // Assure the cycling on generic images;
        if (holder.feed.getFeedType() == Feed.FeedType.AD){
            // The ad row's image is cleared; the article branch gives the article the next generic
            // image URL, which then loads through the same callback as any other image.
            holder.imageView.setImageBitmap(null);
        }else{
            ((LightWeightFeedArticle)holder.feed.getContent()).iconUrl(genericImages[genericImageIndex % genericImages.length])
                    .setIsGenericImage(true);
            // The counter is advanced before the load starts, so rows bound one after another take
            // consecutive generic images.
            ++genericImageIndex;
            picasso.load(holder.feed.getImageUrl()).noFade().error(R.mipmap.ic_launcher).into(holder.createImageCallback());
        }

    }


    public void clear() {
        // On the UI thread the list is emptied at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mFeeds.clear();
            notifyDataSetChanged();
            return;
        }
        // Off the UI thread, emptying the list and the refresh are posted to the UI thread so
        // clear can be called from other threads.
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                mFeeds.clear();
                notifyDataSetChanged();
            }
        });
    }

    public void registerListener(){
        // Needed for onAdsLoaded to be called; pair it with unregisterListener.
        engine.addListener(this);
    }

    public void unregisterListener(){
        engine.removeListener(this);
    }

    public boolean isLoading() {
        // True while either articles or ads are being fetched.
        return feedManager.isLoading() || engine.isRequesting();
    }

    public List<LightWeightFeedArticle> getArticles() {
        // Builds a new list of shown articles in list order, ads skipped, followed by the pending
        // articles.
        List<LightWeightFeedArticle> articles = new ArrayList<LightWeightFeedArticle>();
        for (Feed feed : mFeeds) {
            if (feed.getFeedType() == Feed.FeedType.ARTICLE) {
                articles.add((LightWeightFeedArticle) feed.getContent());
            }
        }
        articles.addAll(pendingArticles);
        return articles;
    }

    public static interface FeedClickListener {
        public void onFeedClick(Feed feed, int index);
    }

    public static interface LoadListener {
        public void onLoadFinished(boolean success, String errorMsg);
    }


    public FeedManager getFeedManager() {
        return feedManager;
    }

    //Ad configurable parameters
    private AdConfiguration mAdConfiguration;

    public void setAdConfiguration(AdConfiguration adConfiguration){
        // Stored both in the engine and here; appendFeeds and loadNativeAd read the local copy, so
        // it must be set before the first batch.
        engine.setAdConfiguration(adConfiguration);
        mAdConfiguration = adConfiguration;
    }
    /**
     * Shared by initial binding and by image-failure replacements, so the cycle order follows the
     * order in which rows need a generic image.
     */
    private int genericImageIndex;
    private static String[] genericImages;

    /**
     * Returns the array loaded by the most recently constructed adapter, or null before any
     * adapter exists.
     */
    public static String[] getGenericImages() {
        return genericImages;
    }

}
