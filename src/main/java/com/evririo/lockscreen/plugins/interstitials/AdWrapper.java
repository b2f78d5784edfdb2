/*
 * Drives one interstitial slot through load, display and close, tying an ad handle from AdLoader
 * to reporting, retries and display caps. startLoad resets the retry state. It then calls
 * requestAd2 when data is allowed; otherwise it registers a network listener and an optional
 * timeout. requestAd2 checks the display cap, reports the first request and starts the load. SDK
 * events arrive through adEventListener, which updates interstitialState for the single
 * IInterstitialsStateListener and realState for a weakly held IAdRealStateListener, notifies
 * InterstitialsManager, and reloads after a close when preloading is on. attach must run before
 * loading or showing, since it sets the context and acquires the handle.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.view.WindowManager;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.appservices.ApplicationStateMonitor;
import com.evririo.lockscreen.appservices.KeyguardIntentHandler;
import com.evririo.lockscreen.base.WebViewManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.receivers.NetworkConnectListener;
import com.evririo.lockscreen.security.DeviceSecurity;
import com.evririo.lockscreen.statistics.AdEventTracker;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.throttle.CompositeLimiter;
import com.evririo.lockscreen.utils.throttle.Limiter;
import com.evririo.start.server.recommender.model.InterstitialData;
import com.google.android.gms.ads.AdActivity;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AdWrapper {
    private static final String TAG = AdWrapper.class.getSimpleName();

    public interface IInterstitialsStateListener {
        /**
         * NONE and FAILED are the only states not counted as active; STARTED, FINISHED,
         * ABOUT_TO_SHOW and SHOWN all are.
         */
        enum AdState implements KeepClass {
            NONE(false),
            STARTED(true),
            FINISHED(true),
            FAILED(false),
            ABOUT_TO_SHOW(true),
            SHOWN(true),
            ;

            private final boolean isInterstitialConsideredActive;

            AdState(boolean isInterstitialConsideredActive) {
                this.isInterstitialConsideredActive = isInterstitialConsideredActive;
            }

            public boolean isInterstitialConsideredActive() {
                return isInterstitialConsideredActive;
            }
        }

        void onInterstitialStateChange(@NonNull AdWrapper adWrapper, @NonNull AdState state);
    }

    /**
     * A finer state that mirrors SDK events. setRealState notifies only on an actual change, so a
     * repeated value produces no callback.
     */
    public interface IAdRealStateListener {
        enum AdState {
            CREATED,
            LOADING,
            LOADED,
            LOAD_FAILED,
            OPENED,
            LEFT_APPLICATION,
            CLOSED,
            CANCELED,
        }

        void onAdStateChange2(@NonNull AdWrapper adWrapper, @NonNull AdState state);
    }

    private final String trigger;
    private final String provider;
    private final boolean preloadingEnabled;
    private final String mPluginId;
    private final String mSetterName;
    private final String event;
    private final int maxDisplayCount;
    /**
     * Assigned only in setDisplayCapChecker, as a CompositeLimiter built from the persisted
     * per-cycle state and the limiter passed in. It is checked before each request and each show,
     * and recorded on each open.
     */
    private Limiter displayCapChecker;
    private final long cooldownMinutes;
    private final boolean noDelay;
    private final Handler mHandler;
    private final com.google.common.base.Supplier<String> unitIdSupplier;
    private final com.google.common.base.Supplier<Boolean> preloadingEnabledGlobally;
    private final PersistentState persistentState;

    // Delegates
    private final WebViewManager mWebViewConsumersManager;
    private final InterstitialsManager adManager;
    private final AdEventTracker statisticsReporter;
    private final ConnectivityStateReceiver connectionStateMonitor;
    private final ApplicationStateMonitor appStateMonitor;

    /**
     * Loading timeout posted by scheduleRetry; its body is defined in the constructor.
     */
    private final Runnable retryRunnable;
    private final NetworkConnectListener networkRetryListener;
    private final com.google.common.base.Supplier<Boolean> loadingAnimationSupplier;
    private final com.google.common.base.Supplier<Integer> loadingTimeoutSupplier;
    private final AdLoader adLoader;

    /**
     * Handle acquired from AdLoader in attach and null until then. isLoaded and isLoading treat
     * null as false, but requestAd2, showAd and the event callbacks dereference it directly.
     */
    private AdLoader.AdHandle ad;

    private Context mContext;
    /**
     * Counts the loadAd calls made since the last resetRetryState; requestAd2 reports a request
     * only when this is still 0.
     */
    private int retryCount;
    /**
     * Holds the uptime at the start of a load until markRequestElapsed turns it into an elapsed
     * time. For example, a start at 10000 and a mark at 12500 leave 2500.
     */
    private long requestTime;
    /**
     * Last load error code from the SDK; it is reset to -5 after a successful load and after every
     * show attempt.
     */
    private int mErrorCode = -5;
    /**
     * Set when show runs and cleared when the open event consumes it, so null means no show is
     * waiting for its impression report.
     */
    private Boolean appVisibleOnShow;

    private IInterstitialsStateListener.AdState interstitialState = IInterstitialsStateListener.AdState.NONE;
    private IInterstitialsStateListener stateListener;
    /**
     * Held weakly, so this wrapper doesn't keep the listener alive; once the listener is
     * collected, state changes are dropped.
     */
    private WeakReference<IAdRealStateListener> realStateListener;
    private IAdRealStateListener.AdState realState;
    @NonNull
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    /**
     * Receives SDK events for the handle. It is passed to AdLoader on acquire and release, and
     * attached again on each show.
     */
    private final AdProvider.AdEventListener adEventListener = new AdProvider.AdEventListener() {

        @Override
        public void onAdClosed() {
            // cancelAutoClose returns true only if an auto-close message was still pending, so the
            // "Dismissed" report goes out only when the ad closed before that timer ran.
            if (cancelAutoClose()) {
                reportDelayed("Dismissed");
            }

            // Undoes the registration made in showAd, so the keyguard window flags stop being
            // added to newly created activities.
            com.evririo.lockscreen.Application.getInstance().unregisterActivityLifecycleCallbacks(
                    activityCallbacks);
            mWebViewConsumersManager.removeHolder(AdWrapper.this);
            ad.onClosed();
            setRealState(IAdRealStateListener.AdState.CLOSED);
            setInterstitialState(IInterstitialsStateListener.AdState.FINISHED);
            // With preloading on, a closed ad immediately starts the next load, with no state
            // listener.
            if (isPreloadingEnabled()) {
                startLoad(null);
            }
        }

        @Override
        public void onAdFailedToLoad(int i) {
            mErrorCode = i;
            // Removes the WebView holder added by requestAd2, on failure just as on a successful
            // load.
            mWebViewConsumersManager.removeHolder(AdWrapper.this);
            setRealState(IAdRealStateListener.AdState.LOAD_FAILED);
            adManager.onAdFailedToLoad(AdWrapper.this, i);
            setInterstitialState(IInterstitialsStateListener.AdState.FAILED);
        }

        @Override
        public void onAdLeftApplication() {
            setRealState(IAdRealStateListener.AdState.LEFT_APPLICATION);
            // Leaving the app ends the interstitial: the state becomes FINISHED, the click is
            // counted, auto-close is cancelled, the locker activity is soft-paused and the
            // keyguard is dismissed.
            setInterstitialState(IInterstitialsStateListener.AdState.FINISHED);
            statisticsReporter.reportClick(mPluginId, mSetterName, adManager.buildReport(AdWrapper.this, null), isPreloadingEnabled());
            cancelAutoClose();
            LockerActivity activity = LockerActivity.getCurrentActivity();
            if (activity != null) {
                activity.softPause(false);
            }
            com.evririo.lockscreen.Application.getInstance().getService(KeyguardIntentHandler.class).dismissKeyguard();
        }

        @Override
        public void onAdOpened() {
            setRealState(IAdRealStateListener.AdState.OPENED);
            setInterstitialState(IInterstitialsStateListener.AdState.SHOWN);
            // Consumes the visibility recorded in showAd, so the impression report states whether
            // the app was at least started when show was called.
            boolean appVisible = consumeAppVisibleOnShow();
            statisticsReporter.reportImpression(mPluginId, mSetterName, adManager.buildReport(AdWrapper.this, null), isPreloadingEnabled(), appVisible);
            scheduleAutoClose();
            // Each open counts toward the display cap, and the shared persistentState is then
            // saved through the manager.
            displayCapChecker.record();
            adManager.savePersistentState(persistentState);
        }

        @Override
        public void onAdLoaded() {
            ad.onLoaded();
            mErrorCode = -5;
            mWebViewConsumersManager.removeHolder(AdWrapper.this);
            setRealState(IAdRealStateListener.AdState.LOADED);
            if (retryCount == 0) {
                setInterstitialState(IInterstitialsStateListener.AdState.ABOUT_TO_SHOW);
            }
            adManager.onAdLoaded2(AdWrapper.this);
        }
    };
    /**
     * Registered only between showAd and the close event. During that window it sees every
     * activity created in the app, not only the ad's.
     */
    private Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityRef = new WeakReference<>(activity);
            // Lets the newly created activity appear over the lock screen and dismiss the
            // keyguard.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (Objects.equal(activityRef.get(), activity)) {
                activityRef.clear();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Finishes the SDK's AdActivity as soon as it stops.
            if (activity instanceof AdActivity) {
                activity.finish();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }
    };

    /**
     * All collaborators are injected. persistentState must be non-null, and the given limiter is
     * wrapped together with the persisted cycle limiter; attach is still needed before any load or
     * show.
     */
    AdWrapper(String trigger,
              String pluginId,
              String event,
              com.google.common.base.Supplier<String> unitIdSupplier,
              String setterName,
              boolean preloadingEnabled,
              boolean noDelay,
              int maxDisplayCount,
              long cooldownMinutes,
              String provider,
              @NonNull PersistentState persistentState,
              com.google.common.base.Supplier<Boolean> loadingAnimationSupplier,
              com.google.common.base.Supplier<Integer> loadingTimeoutSupplier,
              com.google.common.base.Supplier<Boolean> preloadingEnabledGlobally,
              WebViewManager webViewManager,
              InterstitialsManager interstitialsManager,
              AdEventTracker reporter,
              ConnectivityStateReceiver connectivityStateMonitor,
              AdLoader adLoader,
              Limiter displayCapChecker,
              ApplicationStateMonitor appStateMonitor,
              Handler handler) {
        this.trigger = trigger;
        mPluginId = pluginId;
        this.event = event;
        this.unitIdSupplier = unitIdSupplier;
        mSetterName = setterName;
        mHandler = handler;
        this.maxDisplayCount = maxDisplayCount;
        this.provider = provider;
        this.cooldownMinutes = cooldownMinutes;
        mWebViewConsumersManager = webViewManager;
        this.loadingAnimationSupplier = loadingAnimationSupplier;
        this.loadingTimeoutSupplier = loadingTimeoutSupplier;
        this.preloadingEnabled = preloadingEnabled;
        this.noDelay = noDelay;
        this.preloadingEnabledGlobally = preloadingEnabledGlobally;
        this.adLoader = adLoader;
        adManager = interstitialsManager;
        statisticsReporter = reporter;
        connectionStateMonitor = connectivityStateMonitor;
        this.appStateMonitor = appStateMonitor;
        // One-shot listener: on the first connection it unregisters itself and then retries the
        // request.
        networkRetryListener = new NetworkConnectListener() {
            @Override
            public void onConnected(Context context) {
                Logger.log(TAG, "initiateNetworkRetry.onConnectionPermitted");
                AdWrapper.this.connectionStateMonitor.removeConnectListener(this);
                AdWrapper.this.requestAd2();
            }
        };
        // Timeout for a load waiting on connectivity: it stops listening and cancels through the
        // manager. A failure with code -1 is reported only when the listener was still registered
        // and the manager confirms this was its current ad.
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                final boolean wasListening = AdWrapper.this.connectionStateMonitor.removeConnectListener(AdWrapper.this.networkRetryListener);
                final boolean wasCurrentAd = AdWrapper.this.adManager.cancelAd2(AdWrapper.this);

                Logger.log(TAG, "initiateNetworkRetry.cancel: wasListening=%s wasCurrentAd=%s", wasListening, wasCurrentAd);

                if (wasListening && wasCurrentAd) {
                    AdWrapper.this.statisticsReporter.reportFailure(AdWrapper.this.getPluginId(),
                            AdWrapper.this.getSetterName(),
                            AdWrapper.this.adManager.buildErrorReport(AdWrapper.this, -1),
                            AdWrapper.this.isPreloadingEnabled());
                }
            }
        };
        this.persistentState = Preconditions.checkNotNull(persistentState);
        setDisplayCapChecker(displayCapChecker);
    }

    /**
     * Acts only when a handle is already held, passing the current provider, unit id, preloading
     * flag and listener to AdLoader.release. attach calls it before acquiring a new handle.
     */
    public void preloadAd() {
        if (ad != null) {
            adLoader.release(getProvider(), getUnitId(), isPreloadingEnabled(), adEventListener);
        }
    }

    /**
     * Read from the supplier on every call, so the value can differ between acquire and release.
     */
    public String getUnitId() {
        return unitIdSupplier.get();
    }

    public void setDisplayCapChecker(@NonNull Limiter displayCapChecker) {
        this.displayCapChecker = new CompositeLimiter(
                new PersistentCycleState(persistentState, maxDisplayCount, cooldownMinutes, TimeUnit.MINUTES),
                displayCapChecker);
    }

    public void attach(final Context context) {
        mContext = context;
        preloadAd();
        this.ad = adLoader.acquire(getProvider(), getUnitId(), isPreloadingEnabled(), adEventListener);
        setRealState(IAdRealStateListener.AdState.CREATED);
    }

    /**
     * Notifies only on a real change, and only while the weakly held listener is alive; for
     * example, two LOADING calls in a row produce one callback.
     */
    void setRealState(final IAdRealStateListener.AdState newState) {
        if (realState != newState) {
            realState = newState;
            if (realStateListener != null && realStateListener.get() != null) {
                realStateListener.get().onAdStateChange2(this, realState);
            }
        }
    }

    /**
     * The delay comes from the default shared preferences and falls back to the resource default;
     * a value of 0 or less disables auto-close. The message carries what code 1 with this wrapper
     * as its object.
     */
    private void scheduleAutoClose() {
        String key = mContext.getString(R.string.interstitial_autoclose_interval_pref_key);
        int defaultDuration = mContext.getResources().getInteger(R.integer.interstitial_default_autoclose_interval);
        int millis = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(key, defaultDuration);
        if (millis > 0) {
            Message message = mHandler.obtainMessage(1, this);
            mHandler.sendMessageDelayed(message, millis);
        }
    }

    /**
     * Removes every pending message with what code 1 on this handler, whichever wrapper posted it,
     * and reports whether any was pending.
     */
    private boolean cancelAutoClose() {
        final boolean hasMessages = mHandler.hasMessages(1);
        if (hasMessages) {
            mHandler.removeMessages(1);
        }
        return hasMessages;
    }

    /**
     * When a load is already in progress, this changes nothing and returns !noDelay. Otherwise it
     * resets the retry state, stores the listener (even a null one), and requests at once if data
     * is allowed. Without data, a null listener only schedules a network retry, and only when
     * preloading is on. With a listener, a retry is scheduled with the timeout armed unless
     * noDelay, and realState becomes LOADING or LOAD_FAILED. For example, with noDelay false, a
     * listener and no data: the timeout is posted, realState becomes LOADING, the state goes to
     * STARTED and the method returns true.
     */
    public boolean startLoad(final IInterstitialsStateListener listener) {
        boolean hasStartedLoading = !isNoDelay();
        boolean isStateListenerMissing = listener == null;
        if (!isLoading()) {
            resetRetryState();
            setStateListener(listener);
            if (connectionStateMonitor.isDataAllowed()) {
                hasStartedLoading = requestAd2();
            } else {
                if (isStateListenerMissing) {
                    if (isPreloadingEnabled()) {
                        scheduleRetry(false);
                    }
                } else {
                    scheduleRetry(hasStartedLoading);
                    setRealState(hasStartedLoading ? IAdRealStateListener.AdState.LOADING : IAdRealStateListener.AdState.LOAD_FAILED);
                }
            }
            // A noDelay load with a listener always ends as FAILED with code -3 reported and the
            // manager's cancel called, even if requestAd2 did start loading.
            if (!isStateListenerMissing && isNoDelay()) {
                statisticsReporter.reportFailure(getPluginId(), getSetterName(), adManager.buildErrorReport(this, -3), isPreloadingEnabled());
                // The FAILED state goes straight to the given listener rather than through
                // setInterstitialState, so interstitialState itself is left unchanged here.
                adManager.cancelAd2(this);
                listener.onInterstitialStateChange(this, IInterstitialsStateListener.AdState.FAILED);
            } else {
                setInterstitialState(hasStartedLoading ? IInterstitialsStateListener.AdState.STARTED : IInterstitialsStateListener.AdState.FINISHED);
            }
        }
        return hasStartedLoading;
    }

    private void resetRetryState() {
        retryCount = 0;
        requestTime = getUptimeMillis();
    }

    /**
     * Overridable clock source; SystemClock.uptimeMillis excludes time spent in deep sleep.
     */
    protected long getUptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Always registers the network listener and clears any pending timeout. The timeout is
     * re-armed only when isWarmUpNeeded is true; for example, a timeout of 15 seconds posts
     * retryRunnable after 15000 ms.
     */
    protected void scheduleRetry(boolean isWarmUpNeeded) {
        connectionStateMonitor.addConnectListener(networkRetryListener);
        mHandler.removeCallbacks(retryRunnable);
        if (isWarmUpNeeded) {
            mHandler.postDelayed(retryRunnable, TimeUnit.SECONDS.toMillis(getLoadingTimeoutSeconds()));
        }
    }

    /**
     * Returns false without loading when the display cap is reached, reporting code -4. Otherwise
     * it reports the request only on the first attempt since resetRetryState, increments
     * retryCount, and keeps a WebView holder until the load ends. The network listener calls it
     * again, so retries keep counting up. The handle from attach must exist.
     */
    @UiThread
    public boolean requestAd2() {
        boolean wasLoadingStarted;
        if (!displayCapChecker.isLimitReached()) {
            Logger.log(TAG, "requestAd(): mRetryFailedToLoadCounter=%s", retryCount);
            if (retryCount == 0) {
                statisticsReporter.reportRequest(getPluginId(), getSetterName(), adManager.buildReport(this, null), isPreloadingEnabled());
            }
            retryCount++;
            mWebViewConsumersManager.addHolder(this);
            this.ad.loadAd();
            setRealState(IAdRealStateListener.AdState.LOADING);
            wasLoadingStarted = true;
        } else {
            Logger.d(TAG, "requestAd - cap exceeded");
            statisticsReporter.reportFailure(getPluginId(), getSetterName(), adManager.buildErrorReport(this, -4), isPreloadingEnabled());
            wasLoadingStarted = false;
        }
        return wasLoadingStarted;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Meant to be called once per load; a second call would subtract the already elapsed value
     * from the current uptime.
     */
    public void markRequestElapsed() {
        requestTime = getUptimeMillis() - requestTime;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public boolean isLoaded() {
        return ad != null && ad.isLoaded();
    }

    public boolean isLoading() {
        return ad != null && ad.isLoading();
    }

    /**
     * Shows only when a handle exists and the display cap allows it; a capped attempt reports a
     * display failure with code -4. The error code is reset on every path, so getErrorCode right
     * after show returns -5.
     */
    public boolean show() {
        boolean isShown = false;
        boolean isAdShowBlocked = isAdShowBlocked();
        if (ad != null && !isAdShowBlocked) {
            if (!displayCapChecker.isLimitReached()) {
                showAd();
                isShown = true;
            } else {
                Logger.d(TAG, "show - cap exceeded");
                JSONObject jsonObject = adManager.buildErrorReport(this, -4);
                statisticsReporter.reportDisplayFailure(getPluginId(), getSetterName(), jsonObject, isPreloadingEnabled());
            }
        }
        mErrorCode = -5;
        return isShown;
    }

    /**
     * The order matters: visibility is recorded first so onAdOpened can consume it. The holder is
     * added and the event listener reattached before show, and the lifecycle callbacks are
     * registered for the ad's activity.
     */
    private void showAd() {
        recordAppVisibleOnShow();
        mWebViewConsumersManager.addHolder(this);
        ad.withListener(adEventListener).show();
        com.evririo.lockscreen.Application.getInstance().registerActivityLifecycleCallbacks(activityCallbacks);
    }

    /**
     * Asserts that a show preceded this open, then clears the value so the next show starts fresh;
     * a null value counts as not visible.
     */
    private boolean consumeAppVisibleOnShow() {
        Assert.assertTrue("isAppVisibleOnShow must have been set", appVisibleOnShow != null);
        final boolean isAppVisible = appVisibleOnShow == Boolean.TRUE;
        appVisibleOnShow = null;
        return isAppVisible;
    }

    /**
     * An earlier show that never reached onAdOpened is logged as an error, but its value is still
     * overwritten.
     */
    private void recordAppVisibleOnShow() {
        if (appVisibleOnShow != null) {
            Logger.e(TAG, "setIsAppWasVisibleOnShow: previous value isAppVisibleOnShow must have been used");
        }
        appVisibleOnShow = appStateMonitor.isAtLeastStarted();
    }

    /**
     * Returns false in every case, so shows are gated only by the handle and the display cap.
     */
    private boolean isAdShowBlocked() {
        if (DeviceSecurity.isUnlockedByUser()) {
        }
        return false;
    }

    /**
     * Logs and notifies on every call, unlike setRealState, so repeating the same state reaches
     * the listener again.
     */
    protected void setInterstitialState(@NonNull IInterstitialsStateListener.AdState newState) {
        Logger.log(TAG, "From: %s To: %s", interstitialState, newState);
        interstitialState = newState;
        if (stateListener != null) {
            stateListener.onInterstitialStateChange(this, newState);
        }
    }

    /*
     * Getters and Setters
     */

    public String getTrigger() {
        return trigger;
    }

    @Nullable
    public Activity getActivity() {
        return activityRef.get();
    }

    public String getEvent() {
        return event;
    }

    /**
     * Replaced by every startLoad that isn't skipped, including with null, which stops state
     * callbacks.
     */
    public void setStateListener(IInterstitialsStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public String getPluginId() {
        return mPluginId;
    }

    public String getSetterName() {
        return mSetterName;
    }

    public int getMaxDisplayCount() {
        return maxDisplayCount;
    }

    public long getCooldownMinutes() {
        return cooldownMinutes;
    }

    public boolean isLoadingAnimationEnabled() {
        return loadingAnimationSupplier.get();
    }

    public int getLoadingTimeoutSeconds() {
        return loadingTimeoutSupplier.get();
    }

    @NonNull
    IInterstitialsStateListener.AdState getInterstitialState() {
        return interstitialState;
    }

    /**
     * True only when both the per-slot flag and the global supplier allow it; the global value is
     * read on each call.
     */
    public boolean isPreloadingEnabled() {
        return preloadingEnabled && isPreloadingEnabledGlobally();
    }

    private boolean isPreloadingEnabledGlobally() {
        return preloadingEnabledGlobally.get();
    }

    @InterstitialData.Provider
    @NonNull
    String getProvider() {
        return provider;
    }

    boolean isNoDelay() {
        return noDelay;
    }

    /**
     * Null clears the listener; any other value is held through a WeakReference.
     */
    public void setRealStateListener(@Nullable IAdRealStateListener realStateListener) {
        this.realStateListener = (realStateListener == null) ? null : new WeakReference<>(realStateListener);
    }

    /**
     * Only moves realState to CANCELED; no handle or callback is released here.
     */
    void cancel() {
        setRealState(IAdRealStateListener.AdState.CANCELED);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "{" +
                "mSetterName=" + mSetterName +
                ", mAd=" + ad +
                ", mIsNoDelay=" + noDelay +
                ", mIsPreloadingEnabled=" + preloadingEnabled +
                '}';
    }

    /**
     * Sends the close report one second later, reading the app's visibility at that moment rather
     * than now.
     */
    void reportDelayed(final String action) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                statisticsReporter.reportClose(mPluginId, mSetterName, action, isPreloadingEnabled(), appStateMonitor.isAtLeastStarted());
            }
        }, 1000);
    }
}
