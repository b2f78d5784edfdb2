/*
 * Shows an AdMob banner inside the plugin's banner container and keeps trying to load it within a
 * configured time window before giving up. show() builds the view once, and the first load starts
 * as soon as data is allowed, or when onConnected fires. Failed loads come back through
 * adListener, which either queues a retry as Handler message 0, waits for connectivity, or
 * suppresses the plugin and falls back. The timing fields (start, last request, attempts, last
 * error) are shared by these paths and feed the analytics labels. onHidden ends any wait, reports
 * the pending failure and releases the view.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.appservices.KeyguardIntentHandler;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.receivers.NetworkConnectListener;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.utils.BannerLayoutHelper;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

@SuppressLint("WrongCall")
public class AdBannerPlugin extends AbstractBannerChild implements Handler.Callback, NetworkConnectListener {

    private static final String TAG = AdBannerPlugin.class.getSimpleName();

    /**
     * Null before creation and after onHidden; loadAd and shouldRetry check it, so callbacks or
     * retries arriving after hiding do nothing.
     */
    private AdView adView;

    /**
     * Runs on the main looper with this object as callback, so handleMessage (retries) always runs
     * on the main thread; message what 0 is the single pending retry.
     */
    private final Handler mHandler;

    /**
     * requestStartTime opens the retry window and is the base of the elapsed time in reports;
     * lastRequestTime is the most recent loadAd call, from which retry spacing is measured.
     */
    private long requestStartTime = -1;
    private long lastRequestTime = -1;
    /**
     * Latest load error; -2 is this class's own code for "no network". It is reported when
     * retrying stops or the plugin is hidden mid-retry.
     */
    private int lastErrorCode = -1;
    private int requestAttempts = 0;
    /**
     * Guards against reporting more than one impression per created banner.
     */
    private boolean adReported;

    private ConnectivityStateReceiver networkReceiver;

    /**
     * Preferences are read through get() at each decision, so a changed value applies to the next
     * retry check; timeout and interval are milliseconds, being added to elapsedRealtime.
     */
    private Resource<Boolean> retryEnabled;
    private final Resource<Integer> retryTimeout;
    private final Resource<Integer> retryInterval;

    public AdBannerPlugin(final Context context,
            final int pluginId,
            final String pluginTitle,
            final String channelTitle,
            final String category,
            final String adUnitId) {
        super(context, pluginId, pluginTitle, channelTitle, category);
        mAdUnitId = adUnitId;

        networkReceiver = ConnectivityStateReceiver.getInstance();
        // A main-looper handler keeps retry handling on the UI thread whichever thread constructs
        // the plugin.
        mHandler = new Handler(Looper.getMainLooper(), this);
        retryEnabled = PreferenceFactory.booleanPreferenceFromRes(context, R.string.banner_retry_enabled_key,
                R.bool.banner_retry_enabled_def_value, DebouncedQueues.provisionedFilter);
        retryTimeout = PreferenceFactory.integerPreferenceFromRes(context, R.string.banner_retry_timeout_key,
                R.integer.banner_retry_timeout_def_value, DebouncedQueues.provisionedFilter);
        retryInterval = PreferenceFactory.integerPreferenceFromRes(context, R.string.banner_retry_interval_key,
                R.integer.banner_retry_interval_def_value, DebouncedQueues.provisionedFilter);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void show(final boolean force) {
        // A suppressed plugin (set by showFallback after a final failure) stays hidden until a
        // later successful load clears the flag.
        if (!isShown() && !isSuppressed()) {
            if (!canShowBanner()) {
                Logger.d(TAG, "show() - MonetizationAsset is NOT enabled! return!");
                return;
            }
            // Marked shown before building, so a second show() cannot create another AdView.
            setShown(true);

            // Only a newly built banner is forced to GONE; an existing view keeps its visibility
            // when handed to showBanner.
            if (adView == null) {
                createBannerView2();
                bannerContainer.setVisibility(View.GONE);
                adView.setVisibility(View.GONE);
            }
            showBanner(adView);
        }
    }

    @Override
    public void onHidden() {
        // When removing the connect listener succeeds, the plugin was still waiting for a
        // connection, so that wait is reported as no network; otherwise a queued retry is dropped
        // and the last load error is reported.
        if (networkReceiver.removeConnectListener(this)) {
            reportError(-2); // no network
        } else if(mHandler.hasMessages(0)) { // pending retry
            mHandler.removeMessages(0);
            reportError(lastErrorCode);
        }

        if (adView != null) {
            // The view is captured locally because the field is cleared right away; it is
            // destroyed on the UI thread 2000 ms later.
            final AdView destroyView = adView;
            ExecutorsController.INSTANCE.UI_THREAD.postDelayed(new Runnable() {
                @Override
                public void run() {
                    destroyView.destroy();
                }
            }, 2000);
        }
        adView = null;
        Logger.d("CTSL-5104", "Banner destroyed, no other activities should be performed");
    }

    @Override
    protected void createBannerView2() {
        // Without monetization nothing is built and adView remains null.
        if (!canShowBanner()) {
            Logger.d(TAG, "createBannerView() - MonetizationAsset is NOT enabled! return!");
            return;
        }

        // The inflated container gets a vertical, centred, full-width inner layout holding the
        // AdView; BannerLayoutHelper places it with a shadow and the container becomes the child's
        // view.
        bannerContainer = (LinearLayout) View.inflate(mContext, R.layout.admob_banner_layout, null);
        final LinearLayout layout = new LinearLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params.weight = 1f;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.banner_background);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(params);

        adView = new AdView(mContext);
        layout.addView(adView);
        BannerLayoutHelper.addBannerWithShadow(childView, bannerContainer, layout, getUiConfiguration(), true);
        childView.setView(bannerContainer);
        // Size, unit id and listener are all set before the first loadAd call.
        adView.setAdSize(AdSize.BANNER);
        Logger.d(TAG, "createBannerView: adUnitId=" + mAdUnitId);
        adView.setAdUnitId(mAdUnitId);
        adView.setAdListener(adListener);

        // Each new banner restarts tracking: window start and last request time are now, and
        // attempts go back to zero.
        adReported = false;
        requestStartTime = SystemClock.elapsedRealtime();
        lastRequestTime = requestStartTime;
        requestAttempts = 0;
        // With data disallowed, no request is made; -2 is recorded and onConnected will start the
        // load.
        if (networkReceiver.isDataAllowed()) {
            loadAd();
        } else {
            lastErrorCode = -2;
            networkReceiver.addConnectListener(this);
            Logger.d("CTSL-5104", "No connection. Need to wait");
        }
    }

    @Override
    public void refresh() {
        // Loads on the current view without resetting the retry window or counters, so attempts
        // keep accumulating.
        loadAd();
    }

    /**
     * Each call counts one attempt and stamps lastRequestTime; once the view is gone it does
     * nothing.
     */
    private void loadAd() {
        if (adView != null) {
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            ++requestAttempts;
            lastRequestTime = SystemClock.elapsedRealtime();
            Logger.d("CTSL-5104", "Attempting to load Ad");
        }
    }

    private String buildGaLabel(final boolean success, final String errorMessage) {
        // Elapsed time is measured from banner creation, e.g. created at 10000 ms and reported at
        // 13500 ms gives 3500.
        return buildTrackingParams(success,retryEnabled.get(),SystemClock.elapsedRealtime() - requestStartTime, requestAttempts, errorMessage);
    }

    /**
     * Suppression makes later show() calls no-ops; with a callback the owner handles the failure,
     * otherwise the plugin hides itself.
     */
    private void showFallback() {
        setSuppressed(true);
        if (getCallback() != null) {
            getCallback().onBannerFailed();
        } else {
            hide(false);
        }
    }

    /**
     * Turns AdMob's error codes and this class's -2 into readable text; any other code becomes
     * "unknown (n)", e.g. 7 gives "unknown (7)".
     */
    private void reportError(final int errorCode) {
        final String errorMessage;
        switch (errorCode) {
            case -2:
                errorMessage = "no network";
                break;
            case -1:
                errorMessage = "unknown (-1)";
                break;
            case 3:
                errorMessage = "no fill";
                break;
            case 2:
                errorMessage = "network error";
                break;
            case 0:
                errorMessage = "internal server error";
                break;
            case 1:
                errorMessage = "invalid request";
                break;
            default:
                errorMessage = "unknown (" + errorCode +")";
                break;
        }
        GA.getInstance(mContext).reportBannerLoadFailed(mPluginId, getPositionKey(), buildGaLabel(false, errorMessage), "Banner");
        Logger.d("CTSL-5104", "Report error");
    }

    /**
     * Example: created at 10000 ms with a 30000 ms timeout, a check at 41000 ms returns false and
     * leads to the fallback.
     */
    private boolean shouldRetry() {
        return adView != null &&
                retryEnabled.get() &&
                SystemClock.elapsedRealtime() < (requestStartTime + retryTimeout.get());
    }

    /**
     * One listener instance serves every AdView this plugin creates.
     */
    private AdListener adListener= new AdListener() {


        @Override
        public void onAdFailedToLoad(int i) {
            lastErrorCode = i;
            // 1: invalid request, retrying cannot help
            if (i != 1 && shouldRetry()) {
                // 2: network error
                if (i == 2 && !networkReceiver.isDataAllowed()) {
                    // A network error while data is disallowed switches to waiting for
                    // connectivity instead of a timed retry.
                    lastErrorCode = -2;
                    networkReceiver.addConnectListener(AdBannerPlugin.this);
                    Logger.d("CTSL-5104", "No connection. Need to wait");
                } else {
                    // Retries are spaced from the previous request, not from the failure: with a
                    // 5000 ms interval and a failure 1200 ms after the request, the retry comes in
                    // 3800 ms; Handler treats a negative delay as zero.
                    final long offset = retryInterval.get() - (SystemClock.elapsedRealtime() - lastRequestTime);
                    mHandler.sendEmptyMessageDelayed(0, offset);
                    Logger.d("CTSL-5104", "Attempt failed, schedule retry in " + offset);
                }
            } else {
                // Invalid requests and failures outside the retry window end loading for this
                // banner.
                showFallback();
                reportError(i);
            }

        }

        @Override
        public void onAdLoaded() {
            Logger.d("CTSL-5104", "Ad loaded successfully.");
            // A load clears any suppression from an earlier fallback.
            setSuppressed(false);
            if (getCallback() != null) {
                // The impression is reported only when the owner runs this runnable, at most once
                // per banner.
                getCallback().onBannerLoaded(new Runnable() {
                    @Override
                    public void run() {
                        if (!adReported) {
                            GA.getInstance(getContext()).reportBannerImpressionEncoded(mPluginId, getPositionKey(), buildGaLabel(true, null), "Banner");
                            adReported = true;
                        }
                    }
                });
            } else if (!adReported) {
                // Without a callback only the first load shows and reports the banner; later loads
                // on the same view do neither.
                showBanner(adView);
                GA.getInstance(getContext()).reportBannerImpressionEncoded(mPluginId, getPositionKey(), buildGaLabel(true, null), "Banner");
                adReported = true;
            }
        }

        @Override
        public void onAdOpened() {
            // Opening the ad dismisses the keyguard, then a click is reported with an empty label.
            Application.getInstance().getService(KeyguardIntentHandler.class).dismissKeyguard();

            GA.getInstance(getContext()).reportBannerClickEncoded(mPluginId, getPositionKey(), "", "Banner");
        }
    };

    @Override
    public void onConnected(final Context context) {
        // Unregistering first stops a later connection from starting a second load.
        networkReceiver.removeConnectListener(this);
        loadAd();
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // Returning false for other messages lets the Handler fall through to its own handling.
        final boolean result;
        switch (msg.what) {
            case 0: // retry ad request
                // When the retry fires, both the window and connectivity are checked again; an
                // expired window reports the last error stored.
                if (shouldRetry()) {
                    if (networkReceiver.isDataAllowed()) {
                        Logger.d("CTSL-5104", "Retry after interval");
                        loadAd();
                    } else {
                        lastErrorCode = -2;
                        networkReceiver.addConnectListener(this);
                        Logger.d("CTSL-5104", "No connection. Need to wait");
                    }
                } else {
                    showFallback();
                    reportError(lastErrorCode);
                }
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }

}
