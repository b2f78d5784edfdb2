/*
 * Opens a URL after first giving the plugin a chance to show an interstitial ad, then records
 * where the user went. openUrl arms a flag and posts runInterstitial to the UI thread. If the
 * plugin's event triggers an ad, this object is passed along as the ad state listener, and
 * onAdStateChange2 drives a loading overlay, a timeout runnable and the final call to the base
 * UrlOpener.openUrl. currentUri, displayedAdCount and adWrapper are shared between these
 * callbacks, and getUri builds the final URL from them.
 */
package com.evririo.lockscreen.customtabs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.interstitials.AdWrapper;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.sliderPlugin.LoadingView;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Opens an URL.
 * <p>
 *     Shows an interstitial ad first, when one is triggered for the plugin.
 */
public class InterstitialUrlOpener extends UrlOpener implements AdWrapper.IAdRealStateListener {

    /**
     * Milliseconds the loading view stays up after the ad state settles, used with postDelayed.
     */
    private static final int HIDE_LOADING_VIEW_DELAY = 300;

    protected final com.google.common.base.Supplier<ILockScreenPlugin> pluginSupplier;
    protected final com.google.common.base.Supplier<Activity> activitySupplier;
    protected final com.google.common.base.Supplier<Boolean> targetBrowserSupplier;

    protected final String sourceName;
    protected final Application application = Application.getInstance();
    protected final GA analytics = GA.getInstance(context);
    protected final Handler handler = ExecutorsController.INSTANCE.UI_THREAD;
    /**
     * Preference-backed value with a default of 3000, created from the application context.
     */
    private final com.google.common.base.Supplier<Long> autorunDelay = createAutorunDelay(application);
    /**
     * Armed by openUrl and claimed with compareAndSet on the UI thread, so when two opens are
     * queued before either runs, only the first run proceeds.
     */
    protected final AtomicBoolean shouldRunInterstitial = new AtomicBoolean(false);
    protected Uri currentUri;
    private AdWrapper adWrapper;
    private LoadingView loadingView;

    /**
     * Timeout path, posted when an ad starts loading: it cancels the pending ad and removes the
     * overlay after the hide delay, but does not open the URL itself.
     */
    private Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (adWrapper != null) {
                InterstitialsManager.getInstance(context).cancelAd2(adWrapper);
            }
            final LockerActivity activity = (LockerActivity) activitySupplier.get();
            if (activity != null) {
                Runnable removeViewRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The overlay may already have been detached by a LOADED or OPENED
                        // callback.
                        if (loadingView.getParent() != null) {
                            activity.removeView(loadingView);
                        }
                    }
                };

                ExecutorsController.INSTANCE.UI_THREAD.postDelayed(removeViewRunnable, HIDE_LOADING_VIEW_DELAY);
            }
        }
    };

    /**
     * Counts OPENED states since the last runInterstitial reset; getUri appends it to magazine
     * URLs and subclasses read it to tell whether an ad was shown.
     */
    protected AtomicInteger displayedAdCount = new AtomicInteger(0);

    /**
     * Create an opener using the given context to populate all of its properties.
     * @param context The context under which to run.
     * @param pluginSupplier Supplies the plugin for which an interstitial may be shown.
     * @param activitySupplier Supplies the activity the Loading View is attached to.
     * @param sourceName The interstitial event source name.
     * @param isReversed Selects the slide animations instead of the fade ones.
     */
    public InterstitialUrlOpener(@NonNull Context context,
                            @NonNull com.google.common.base.Supplier<ILockScreenPlugin> pluginSupplier,
                            @NonNull com.google.common.base.Supplier<Activity> activitySupplier,
                            String sourceName,
                            boolean isReversed) {
        super(context, isReversed);

        this.pluginSupplier = pluginSupplier;
        this.activitySupplier = activitySupplier;
        this.sourceName = sourceName;
        // One overlay is created here and reused; the LOADING branch attaches it only while it has
        // no parent.
        loadingView = new LoadingView(context);
        loadingView.setBackgroundColor(Color.WHITE);
        targetBrowserSupplier = PreferenceFactory.booleanPreferenceFromRes(context,
                R.string.external_browser_report_target_browser_key,
                R.bool.external_browser_report_target_browser_value,
                DebouncedQueues.provisionedFilter);
    }

    @NonNull
    public static Resource<Long> createAutorunDelay(@NonNull Context context) {
        return PreferenceFactory.longPreference(context,
                R.string.interstitial_no_callback_autorun_delay_key,
                3000L,
                DebouncedQueues.provisionedFilter);
    }

    /**
     * Does nothing.
     */
    @Override
    protected void onBeforeOpen(@NonNull Uri uri) {
    }

    @Override
    public void openUrl(@NonNull final Uri uri) {
        // Armed before posting so the flag is already true when the UI-thread run checks it.
        shouldRunInterstitial.set(true);
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runInterstitial(uri);
            }
        });
    }

    @UiThread
    private void runInterstitial(@NonNull Uri uri) {
        this.currentUri = uri;
        // The count restarts per URL so getUri reports only the ads shown for this open.
        displayedAdCount.set(0);

        Logger.logFormatted(TAG, "triggerInterstitialTask: shouldRunInterstitialTask=%s", shouldRunInterstitial.get());
        ILockScreenPlugin plugin = pluginSupplier.get();
        // With no plugin nothing is opened and the flag stays armed.
        if (plugin != null) {
            // True means this run claimed the request; despite the variable's name, that is the
            // case where the interstitial had not yet run.
            boolean alreadyRan = shouldRunInterstitial.compareAndSet(true, false);
            if (alreadyRan) {
                // No ad triggered (including a one-time skip) opens the URL right away; otherwise
                // opening waits for the ad callbacks.
                if (!showInterstitial(plugin)) {
                    super.openUrl(getUri());
                }
            }
        }
    }

    protected boolean showInterstitial(ILockScreenPlugin plugin) {
        boolean isTriggered = false;
        // A one-time skip for this source bypasses the manager and reports no ad.
        if (!plugin.shouldSkipAdEventOnce(sourceName)) {
            InterstitialsManager interstitialManager = InterstitialsManager.getInstance(context);
            isTriggered = interstitialManager.handlePluginEventWithListener(plugin, sourceName, this);
        }
        return isTriggered;
    }

    @Override
    public void onAdStateChange2(@NonNull AdWrapper adWrapper, @NonNull AdState state) {
        Logger.d(TAG, "onAdStateChange(" + adWrapper + ", " + state);
        final LockerActivity activity = (LockerActivity) activitySupplier.get();
        // LOADING shows the overlay and schedules the timeout; a failure or cancel opens the URL,
        // then falls through to drop the timeout and hide the overlay; LOADED and OPENED hide it,
        // and OPENED also counts the ad; CLOSED opens the URL; LEFT_APPLICATION saves browser
        // state instead of opening.
        switch (state) {
            case LOADING:
                // Only a LOADING that finds the overlay detached records the wrapper and timeout;
                // for example, a 5-second timeout posts showAdRunnable 5000 ms later.
                if (activity != null && loadingView.getParent() == null) {
                    activity.addView(loadingView);
                    loadingView.startLoading();
                    this.adWrapper = adWrapper;
                    handler.postDelayed(showAdRunnable, this.adWrapper.getLoadingTimeoutSeconds() * 1000L);
                }
                break;
            case LOAD_FAILED:
            case CANCELED:
                // Detaching first keeps later states from this wrapper from opening the URL a
                // second time.
                adWrapper.setRealStateListener(null);
                super.openUrl(getUri());
                // Fall through here.
            case LOADED:
                handler.removeCallbacks(showAdRunnable);
                // Fall through here too
            case OPENED:
                // Other states reach this case by fall-through, so only a real OPENED is counted.
                if (state == AdState.OPENED) {
                    displayedAdCount.incrementAndGet();
                }
                if (activity != null) {
                    ExecutorsController.INSTANCE.UI_THREAD.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.removeView(loadingView);
                        }
                    }, HIDE_LOADING_VIEW_DELAY);
                }
                break;
            case CLOSED:
                // Opening waits until the ad closes, so getUri includes the count of ads that were
                // opened.
                super.openUrl(getUri());
                adWrapper.setRealStateListener(null);
                break;
            case LEFT_APPLICATION:
                if (activity != null) {
                    onLeftApplication(activity);
                }
                // onLeftApplication reads currentUri through getUri, so it has to run before this
                // clear; the base opener is never called on this path.
                currentUri = null;
                adWrapper.setRealStateListener(null);
                break;
        }
    }

    protected void onLeftApplication(LockerActivity activity) {
        ILockScreenPlugin plugin = pluginSupplier.get();
        String pluginId = plugin != null ? plugin.getPluginId() : null;
        // The report flag is false when no listener is set.
        boolean reportEnabled = listener != null ? listener.isReportEnabled() : false;
        activity.getPluginLayoutController().saveBrowserState(getUri(), pluginId, null, reportEnabled, true);
    }

    protected Uri getUri() {
        Uri uri = currentUri;
        // Only magazine hosts get extra parameters; for example, two opened ads with the
        // target-browser preference on yield ...?displayedAdCount=2&targetContainerType=Browser.
        if (AppUtils.isMagazineUrl(uri.getAuthority())) {
            // setting query string parameters for magazine URLs.
            Uri.Builder uriBuilder = uri.buildUpon().appendQueryParameter(
                    "displayedAdCount", String.valueOf(displayedAdCount.get()));

            if (targetBrowserSupplier.get()) {
                uriBuilder.appendQueryParameter("targetContainerType", "Browser");
            }

            uri = uriBuilder.build();
            Logger.d(TAG, "Magazine URL with appended params: " + uri.toString());
        }
        return uri;
    }

    @Override
    protected void finalize() throws Throwable {
        // Detaches the loading view on the UI thread from whichever parent currently holds it.
        final LoadingView view = loadingView;
        if (view != null) {
            // Posted rather than run here because finalize runs on the finalizer thread, while
            // views may only be touched on the UI thread.
            ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    ViewParent parent = view.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(view);
                    }
                }
            });
        }
        super.finalize();
    }

    /**
     * Returns <code>activitySupplier.get()</code> first, and if not available uses default behavior.
     */
    @Nullable
    @Override
    protected Activity getActivityForTabs() {
        // Falls back to the context itself when it is an activity, otherwise to the current locker
        // activity.
        Activity activity = activitySupplier.get();
        return activity == null ? super.getActivityForTabs() : activity;
    }
}
