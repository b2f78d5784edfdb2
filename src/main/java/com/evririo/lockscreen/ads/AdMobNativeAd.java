/*
 * Loads and renders AdMob native ads of two kinds, app-install and content, into an optional
 * container. The constructor builds one AdLoader whose per-kind callbacks inflate the layout
 * chosen by AdLayoutData, fill in the ad assets, and register the ad with its view. Only then do
 * they mark the ad loaded and tell the callback, provided the ad is still in the Request state.
 * Load failures are counted and reported through the inherited tracking, then turned into either a
 * retry signal or an error for the callback. MobileAds is initialized when the class is first
 * loaded. Each instance is expected to be destroyed; finalize logs where any undestroyed instance
 * was created.
 */
package com.evririo.lockscreen.ads;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.LocationProvider;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.start.server.recommender.model.NativeAdsData;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.concurrent.atomic.AtomicBoolean;

public class AdMobNativeAd extends AbstractNativeAd {

    private static final String TAG = AdMobNativeAd.class.getSimpleName();

    private final Context mContext;
    private final AdLoader adLoader;
    private final AdLayoutData layoutData;
    /**
     * Created at construction, so its stack trace shows where an instance was made. finalize logs
     * it if destroy was never called.
     */
    private final Exception creationStack;

    /**
     * Set by destroy and checked by finalize.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Root of the most recently inflated ad layout. Each populate call replaces it, and getView
     * returns it; it is null until an ad has loaded.
     */
    private RelativeLayout adLayoutView;

    /**
     * Each variant pairs a content-ad layout and an app-install layout with full, half and empty
     * star drawables. Big and Small use the plain stars; BigAlt, Inline and InlineAlt use the dark
     * versions.
     */
    enum AdLayoutData {

        Big(
                R.layout.native_ad_layout_big_content,
                R.layout.native_ad_layout_big_app,
                R.drawable.full_star,
                R.drawable.half_star,
                R.drawable.empty_star
            ),

        BigAlt(
                R.layout.native_ad_layout_bigalt_content,
                R.layout.native_ad_layout_bigalt_app,
                R.drawable.full_star_dark,
                R.drawable.half_star_dark,
                R.drawable.empty_star_dark
            ),

        Small(
                R.layout.native_ad_layout_small_content,
                R.layout.native_ad_layout_small_app,
                R.drawable.full_star,
                R.drawable.half_star,
                R.drawable.empty_star
                ),

        Inline(
                R.layout.native_ad_layout_inline_content,
                R.layout.native_ad_layout_inline_app,
                R.drawable.full_star_dark,
                R.drawable.half_star_dark,
                R.drawable.empty_star_dark
                ),

        InlineAlt(
                R.layout.native_ad_layout_inlinealt_content,
                R.layout.native_ad_layout_inlinealt_app,
                R.drawable.full_star_dark,
                R.drawable.half_star_dark,
                R.drawable.empty_star_dark
        );

        @LayoutRes
        private final int layoutContent;
        @LayoutRes
        private final int layoutApp;
        @DrawableRes
        private final int starFull;
        @DrawableRes
        private final int starHalf;
        @DrawableRes
        private final int starEmpty;

        AdLayoutData(
                @LayoutRes int layoutContent, @LayoutRes int layoutApp,
                @DrawableRes int starFull, @DrawableRes int starHalf, @DrawableRes int starEmpty) {
            this.layoutContent = layoutContent;
            this.layoutApp = layoutApp;
            this.starFull = starFull;
            this.starHalf = starHalf;
            this.starEmpty = starEmpty;
        }

        @LayoutRes
        public int getLayoutContent() {
            return layoutContent;
        }

        @LayoutRes
        public int getLayoutApp() {
            return layoutApp;
        }

        @DrawableRes
        public int getStarFull() {
            return starFull;
        }

        @DrawableRes
        public int getStarHalf() {
            return starHalf;
        }

        @DrawableRes
        public int getStarEmpty() {
            return starEmpty;
        }
    }

    static {
        // Runs once when the class is loaded, so MobileAds is initialized before any constructor
        // builds an AdLoader.
        init();
    }

    public AdMobNativeAd(
            final Context context,
            NativeAdsData nativeAdConfiguration,
            final AdLayoutData nativeAdSize,
            final @Nullable ViewGroup containerResource,
            final @Nullable NativeAdListener callback) {

        super(context, nativeAdConfiguration, containerResource, callback);

        this.mContext = context;
        this.layoutData = nativeAdSize;

        // The ad unit id comes from the superclass. Because the same listeners serve both kinds,
        // whichever kind AdMob returns is rendered with the matching layout from nativeAdSize.
        adLoader = new AdLoader.Builder(mContext, getAdUnitId())
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(final NativeAppInstallAd ad) {
                        // The views are filled before the state check. If this instance has left
                        // the Request state (for example after a failure was recorded), onDetach
                        // clears them from the container again, and the callback is not told.
                        populateAppInstallAd(container, ad, nativeAdSize.getLayoutApp());
                        if (AdMobNativeAd.this.getState() == NativeAdState.Request) {
                            NativeAdListener cb = AdMobNativeAd.this.getCallback();
                            AdMobNativeAd.this.onLoaded();
                            if (cb != null) {
                                cb.onAdReady();
                            }
                        } else {
                            AdMobNativeAd.this.onDetach();
                        }
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(final NativeContentAd ad) {
                        // Same flow as the app-install branch, using the content layout of the
                        // chosen AdLayoutData.
                        populateContentAd(container, ad, nativeAdSize.getLayoutContent());
                        if (AdMobNativeAd.this.getState() == NativeAdState.Request) {
                            NativeAdListener cb = AdMobNativeAd.this.getCallback();
                            AdMobNativeAd.this.onLoaded();
                            if (cb != null) {
                                cb.onAdReady();
                            }
                        } else {
                            AdMobNativeAd.this.onDetach();
                        }
                    }
                })
                .withAdListener(adListener)
                .withNativeAdOptions(new NativeAdOptions.Builder()
                                .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                                .build()
                ).build();

        creationStack = new Exception("destroy not called for obj="+this);
    }

    public static void init() {
        // The null span measures nothing here; done() closes it after initialization.
        Span span = Span.getNullSpan();
        final Application app = Application.getInstance();
        // The AdMob app id is read from the application settings, so those settings must be
        // available when this class first loads.
        MobileAds.initialize(app, app.getSettings().admobConfig.appId.get());
        span.done();
    }

    @Override
    public View getView() {
        return adLayoutView;
    }

    @Override
    public void onDetach() {
        // Only removes the views from the container. The native ad view stays alive until destroy.
        if (container != null) {
            container.removeAllViews();
        }
    }

    @Override
    public void destroy() {
        if (adLayoutView != null) {
            // Only possible after an ad has been populated. Before that, destroy just sets the
            // flag.
            NativeAdView naView = (NativeAdView) adLayoutView.findViewById(R.id.native_ad_layout);
            if (naView != null) {
                naView.destroy();
            }
        }
        destroyed.set(true);
    }

    @Override
    protected void finalize() throws Throwable {
        // A fallback for instances nobody destroyed: it logs the creation stack trace, then
        // releases the ad view itself.
        if (!destroyed.get()) {
            // this is a bug !
            Logger.e(TAG, "finalize: ", creationStack);
            destroy();
        }
        super.finalize();
    }

    @Override
    public void loadAd() {
        // The superclass call comes first. The assertion then requires the loader to be idle, so a
        // second loadAd during a pending load trips it.
        super.loadAd();
        Assert.assertNoOp();
        Assert.assertTrue("should not be loading", !adLoader.isLoading());
        // The last known location from LocationProvider is attached to the request. Results arrive
        // through the listeners registered in the constructor or through adListener.
        AdRequest request = new AdRequest.Builder()
                .setLocation(LocationProvider.getInstance().getLastLocation())
                .build();
        adLoader.loadAd(request);
    }

    private void populateAppInstallAd(final @Nullable ViewGroup container, final NativeAppInstallAd ad, final int layout) {
        if (container != null) {
            container.removeAllViews();
        }
        final LayoutInflater inflater = getInflater();
        // The layout is inflated with the container as parent but not attached, so layout params
        // are resolved. It is added only at the end, after every asset has been set.
        adLayoutView = (RelativeLayout) inflater.inflate(layout, this.container, false);
        NativeAppInstallAdView adView = (NativeAppInstallAdView) adLayoutView.findViewById(R.id.native_ad_layout);
        VideoController videoController = ad.getVideoController();

        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // These registrations tell the AdMob view which child views hold the headline, body and
        // call-to-action assets.
        adView.setHeadlineView(adView.findViewById(R.id.native_ad_title));
        adView.setBodyView(adView.findViewById(R.id.native_ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.native_ad_call_to_action));

        TextView title = (TextView) adView.findViewById(R.id.native_ad_title);
        TextView body = (TextView) adView.findViewById(R.id.native_ad_body);
        Button cta = (Button) adView.findViewById(R.id.native_ad_call_to_action);
        ImageView appImage = (ImageView) adView.findViewById(R.id.native_ad_app_image);

        title.setText(ad.getHeadline());
        body.setText(ad.getBody());
        body.setEnabled(false);
        cta.setText(ad.getCallToAction());

        // The image view is optional in the layout. If present, it shows the first image, or is
        // hidden when the ad has none.
        if (appImage != null) {
            if (ad.getImages().size() > 0) {
                appImage.setImageDrawable(ad.getImages().get(0).getDrawable());
            } else {
                appImage.setVisibility(View.GONE);
            }
        }

        Double starRating = ad.getStarRating();
        double rating = starRating != null ? starRating : 0;
        int stars[] = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
        // Only the first ceil(rating) stars are set. For rating 3.5, i runs 0 to 3: 0, 1 and 2 get
        // full stars, and 3 satisfies 3 < 3.5 < 4, so it gets a half star. Star 5 keeps whatever
        // its layout defines. A missing rating counts as 0 and sets no stars.
        for (int i = 0; i < rating; i++) {
            int id = layoutData.getStarFull();
            if (i < rating && (i+1) > rating) {
                id = layoutData.getStarHalf();
            } else if (i > rating) {
                id = layoutData.getStarEmpty();
            }
            ((ImageView) adView.findViewById(stars[i])).setImageResource(id);
        }

        if (videoController.hasVideoContent()) {
            // nothing here
        }

        // Called after all assets are in place; it binds the ad to this view.
        adView.setNativeAd(ad);

        // With a null container, the ad is only reachable through getView.
        if (container != null) {
            container.addView(adLayoutView);
        }
    }

    private void populateContentAd(final @Nullable ViewGroup container, final NativeContentAd ad, final int layout) {
        if (container != null) {
            container.removeAllViews();
        }
        final LayoutInflater inflater = getInflater();
        adLayoutView = (RelativeLayout) inflater.inflate(layout, this.container, false);
        // Follows the same inflate, fill and attach order as populateAppInstallAd, without image
        // or star rating.
        NativeContentAdView adView = (NativeContentAdView) adLayoutView.findViewById(R.id.native_ad_layout);

        adView.setHeadlineView(adView.findViewById(R.id.native_ad_title));
        adView.setBodyView(adView.findViewById(R.id.native_ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.native_ad_call_to_action));

        // The content layout must contain a MediaView, which is registered as the ad's media view
        // and disabled.
        MediaView mediaView = (MediaView) adView.findViewById(R.id.native_ad_media);
        mediaView.setEnabled(false);
        adView.setMediaView(mediaView);

        TextView title = (TextView) adView.findViewById(R.id.native_ad_title);
        TextView body = (TextView) adView.findViewById(R.id.native_ad_body);
        body.setEnabled(false);
        Button cta = (Button) adView.findViewById(R.id.native_ad_call_to_action);

        title.setText(ad.getHeadline());
        body.setText(ad.getBody());
        cta.setText(ad.getCallToAction());
        adView.setNativeAd(ad);

        if (container != null) {
            container.addView(adLayoutView);
        }
    }

    /**
     * Handles load failures for both ad kinds. The failure is reported only while still in the
     * Request state, and then only for the first error or when the tracker allows retry reports.
     * The state then becomes Failed.
     */
    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(final int errorCode) {
            // Handle the failure by logging, altering the UI, etc.
            Logger.e(TAG, "onAdFailedToLoad:" + errorCode);
            incrementErrorCount();
            if (getState() == NativeAdState.Request && (getErrorCount() == 1 || getAdTracker().isRetryReportEnabled())) {
                reportError(errorCode);
            }
            setState(NativeAdState.Failed);
            NativeAdListener cb = getCallback();
            if (cb != null) {
                // Example with maxRetry 3: errors 1 and 2 call onAdDismissed, and the third calls
                // onError. With maxRetry 0, the first error calls onError.
                if (getAdConfig().getMaxRetry() > 0 && getErrorCount() < getAdConfig().getMaxRetry()) {
                    cb.onAdDismissed();
                } else {
                    cb.onError(errorCode);
                }
            }
        }

        @Override
        public void onAdLoaded() {
            // Code to be executed when an ad finishes loading.
        }

        @Override
        public void onAdOpened() {
            // Code to be executed when the ad is displayed.
            adEventsTracker.onAdOpened();
            onClicked();
        }

        @Override
        public void onAdLeftApplication() {
            // Code to be executed when the user has left the app.
        }

        @Override
        public void onAdClosed() {
            // Code to be executed when when the user is about to return
            // to the app after tapping on an ad.
        }
    };

    @Override
    public String getReason(int errorCode) {
        // Maps the four AdMob request error codes to text. Any other code comes back as "unknown"
        // with the number in parentheses.
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "internal server error";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "invalid request";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "network error";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "no fill";
            default:
                return "unknown (" + errorCode + ")";
        }
    }
}
