/*
 * Keeps a table of interstitial ad wrappers keyed by trigger strings of the form "pluginId/event",
 * fills it from a store in the background on creation, and keeps it current through insertTrigger
 * and preference listeners. Plugin events go through dispatchPluginEvent, which shows a loaded ad,
 * waits for one already loading, or starts a load. Showing stages the ad in shownAd and registers
 * this manager on a ConditionGate of three conditions (native lock, display readiness, ad staged),
 * and onMet shows it. A handler on the creating thread sends the delayed display-ready message.
 * Loader callbacks (onAdLoaded2, onAdFailedToLoad, onAdLoadResult) show the ad, retry the load or
 * report the failure.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.PreOreoUnlockActivity;
import com.evririo.lockscreen.SplashDismissKeyguardActivity;
import com.evririo.lockscreen.appservices.ApplicationStateMonitor;
import com.evririo.lockscreen.base.WebViewManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.proximity.ProximityManager;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.statistics.AdEventTracker;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.preference.Resource;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;
import com.evririo.lockscreen.utils.suspendMonetization.MonetizationAsset;
import com.evririo.lockscreen.utils.throttle.ConditionGate;
import com.evririo.start.server.recommender.model.InterstitialData;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages all ad triggers and displays ads when eligible.
 */
public class InterstitialsManager implements Handler.Callback, ConditionGate.ConditionListener {
    private static final String TAG = InterstitialsManager.class.getSimpleName();

    /**
     * Delay of the display-ready message that scheduleTimeout posts before a staged ad may be
     * shown.
     */
    private static final long ONE_SECOND_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Created lazily by getInstance from the application context; a single instance is shared.
     */
    private static InterstitialsManager instance = null;

    private final Context mContext;

    //Key is trigger ID, value is the AdWrapper
    private final Map<String, AdWrapper> ads = new HashMap<String, AdWrapper>();
    /**
     * Persists trigger configurations; read once in the constructor and written or deleted from
     * insertTrigger on the serial executor.
     */
    private final InterstitialStore interstitialStore;
    /**
     * Per-trigger counters that loadPersistentState creates on demand and savePersistentState
     * writes back.
     */
    private final PersistentStateStore persistentStateStore;

    /**
     * Bound to the looper of the constructing thread with this manager as callback, so
     * handleMessage runs there.
     */
    private final Handler mHandler;

    private final AdEventTracker analytics;
    /**
     * Supplies the retry-on-failure settings and backs the global display cap limiter.
     */
    private final InterstitialDisplayCap displayCap;

    //When set we are waiting for ad to become ready to display
    private AdWrapper loadingAd;

    //When set the ad waits for the display conditions to be met
    private AdWrapper shownAd;

    /**
     * When false, refreshAds skips preloading; it does not cancel loads already running.
     */
    private boolean enabled = true;

    /**
     * Check if the native lock does not block the ad
     */
    private final ConditionGate.Condition securityCondition =
            new ConditionGate.Condition(false) {
                // The false passed to the constructor is not what decides this condition; it is
                // computed afresh on each query.
                @Override
                public boolean isSatisfied() {
                    // Satisfied when the native-lock setting is off or the device is not locked,
                    // so a locked device blocks display only while the setting is on.
                    return !Application.getInstance().getSettings().securitySettings.respectNativeLock.get().booleanValue()
                            || !com.evririo.lockscreen.security.DeviceLockState.isNativeDeviceLocked();
                }
            };

    /**
     * Check if display is ready
     */
    private final ConditionGate.Condition displayCondition =
            new ConditionGate.Condition(true);

    /**
     * Check if an ad is waiting to be shown
     */
    private final ConditionGate.Condition adReadyCondition =
            new ConditionGate.Condition(false) {
                // Tied to shownAd, which showAd sets before marking this condition satisfied and
                // onMet clears after showing.
                @Override
                public boolean isSatisfied() {
                    // Once onMet nulls shownAd this turns false again, so the gate cannot show the
                    // same ad twice.
                    return shownAd != null;
                }
            };

    /**
     * dispatchPluginEvent adds this manager as a listener, and onMet then shows the staged ad.
     */
    private final ConditionGate conditions =
            new ConditionGate(Arrays.asList(securityCondition, displayCondition, adReadyCondition));
    /**
     * Read only by buildReport, which adds the proximity state when reporting is on.
     */
    private ProximityManager proximityManager;
    /**
     * Fallback unit id for entries whose own unit id is null or empty; its listener reattaches
     * affected wrappers.
     */
    private final Resource<String> defaultUnitId;
    private final AdLoader interstitialLoader;
    /**
     * True only while a dispatched ad had to wait for the native keyguard to be dismissed; reset
     * at each dispatch and in onAdLoadResult.
     */
    private boolean awaitingAd = false;
    private final ConnectivityStateReceiver receiverRegistry;
    private final ApplicationStateMonitor appStateMonitor;

    /**
     * These three preferences are handed to every wrapper so all triggers share one live value.
     */
    private final Resource<Boolean> showAnimationWhileWaiting;
    private final Resource<Integer> timeToWaitMs;
    private final Supplier<Boolean> preloadingEnabled;

    /**
     * Global cap settings; the listener in observeSettings resets negative values to the resource
     * defaults and rebuilds displayCapLimiter.
     */
    private final Resource<Integer> maxDisplayCount;
    private final Resource<Integer> cooldownMinutes;
    /**
     * Replaced, not mutated, when a cap setting changes; refreshAds then hands the new instance to
     * every wrapper.
     */
    private InterstitialCycleState displayCapLimiter;

    /**
     * @param context provides context for showing ads and etc
     */
    @UiThread
    private InterstitialsManager(Context context) {
        mContext = context;

        interstitialStore = new OrmLiteInterstitialStore();
        persistentStateStore = new OrmPersistentStateStore();

        // Looper.myLooper() binds the handler to the caller's thread, which the @UiThread contract
        // makes the main thread.
        mHandler = new Handler(Looper.myLooper(), this);

        displayCap = new InterstitialDisplayCap(context);
        analytics = GA.getInstance(context).getEventSink();

        final Application application = Application.getInstance();
        proximityManager = application.getService(ProximityManager.class);

        final String key = context.getPackageName() + "_interstitials";

        defaultUnitId = PreferenceFactory.stringPreferenceFromRes(
                mContext,
                R.string.interstitials_default_unit_id_key,
                R.string.interstitials_default_unit_id_value,
                DebouncedQueues.provisionedFilter);

        interstitialLoader = new AdLoader(context);
        receiverRegistry = ConnectivityStateReceiver.getInstance();

        appStateMonitor = application.getService(ApplicationStateMonitor.class);

        showAnimationWhileWaiting = PreferenceFactory.booleanPreferenceFromRes(
                application,
                R.string.show_animation_while_wait_for_interstitial_key,
                R.bool.show_animation_while_wait_for_interstitial_default,
                DebouncedQueues.provisionedFilter);

        timeToWaitMs = PreferenceFactory.integerPreferenceFromRes(
                application,
                R.string.time_to_wait_for_interstitial_key,
                R.integer.time_to_wait_for_interstitial_default,
                DebouncedQueues.provisionedFilter);

        preloadingEnabled = PreferenceFactory.booleanPreferenceFromRes(
                application,
                R.string.interstitials_preloading_key,
                R.bool.interstitials_preloading_default,
                DebouncedQueues.provisionedFilter);

        maxDisplayCount = PreferenceFactory.integerPreferenceFromRes(
                mContext,
                R.string.interstitials_global_display_cap_max_value_key,
                R.integer.interstitials_global_display_cap_max_value_value,
                DebouncedQueues.provisionedFilter);

        cooldownMinutes = PreferenceFactory.integerPreferenceFromRes(
                mContext,
                R.string.interstitials_global_display_cap_cooldown_key,
                R.integer.interstitials_global_display_cap_cooldown_value,
                DebouncedQueues.provisionedFilter);

        // Built from the preference values at construction; later changes go through the listener
        // in observeSettings.
        displayCapLimiter = new InterstitialCycleState(
                maxDisplayCount.get(),
                cooldownMinutes.get(),
                TimeUnit.MINUTES,
                displayCap);

        // Listeners are installed before the background load starts so that setting changes during
        // loading still reach the table.
        observeSettings();

        // Store access and wrapper creation run off the UI thread; onPostExecute merges the result
        // into ads on the UI thread.
        new AsyncTask<Void, Void, List<AdWrapper>>() {
            @Override
            protected List<AdWrapper> doInBackground(Void... params) {
                // Stays null if loading throws, and a failure at any entry discards every entry
                // read so far, so onAdsLoaded then leaves the table untouched.
                List<AdWrapper> rv = null;

                try {
                    List<InterstitialData> entities = interstitialStore.loadAll();
                    rv = new ArrayList<AdWrapper>(entities.size());
                    for (InterstitialData data : entities) {
                        // createAdWrapper also reads or creates the trigger's persistent state, so
                        // that store access happens here in the background too.
                        rv.add(createAdWrapper(data));
                    }
                } catch (Throwable e) {
                    Logger.i(InterstitialsManager.TAG, "Error loading data from entities: " + e);
                }
                return rv;
            }

            @Override
            protected void onPostExecute(List<AdWrapper> result) {
                onAdsLoaded(result);
            }

            protected void onAdsLoaded(List<AdWrapper> result) {
                // Null or empty results leave the table as it is and skip refreshAds.
                if (result == null || result.size() == 0) {
                    return;
                }

                for (AdWrapper wrapper : result) {
                    wrapper.attach(mContext);

                    // A wrapper already under the same trigger, for example one inserted by
                    // insertTrigger while loading ran, is replaced by the stored one and gets
                    // preloadAd() called on it, as insertTrigger does.
                    AdWrapper previous = ads.put(wrapper.getTrigger(), wrapper);
                    if (previous != null) {
                        previous.preloadAd();
                    }
                }

                // Starts preloading for the newly loaded wrappers that allow it.
                refreshAds();
            }
        }.execute();
    }

    /**
     * Retrieves singleton
     *
     * @param context a context
     * @return a manager
     */
    @UiThread
    public static InterstitialsManager getInstance(Context context) {
        // Uses the application context so the singleton holds no Activity, whatever context the
        // first caller passes.
        if (instance == null) {
            instance = new InterstitialsManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onMet(@NonNull ConditionGate c) {
        // Soft-pauses the locker before showing; shownAd is non-null here because adReadyCondition
        // requires it.
        updateActivitySoftPause(shownAd);
        shownAd.show();

        shownAd = null;
    }

    private void observeSettings() {
        // A new default unit id only affects wrappers that now resolve to it; see
        // onDefaultUnitIdChanged.
        defaultUnitId.setListener(new Resource.Listener<String>() {
            @Override
            public void onChanged(@NonNull Resource<String> resource) {
                onDefaultUnitIdChanged(resource.get());
            }
        });

        // One listener serves both cap preferences, so a change to either rebuilds the limiter
        // from both current values.
        Resource.Listener<Integer> o = new Resource.Listener<Integer>() {
            @Override
            public void onChanged(@NonNull Resource<Integer> resource) {

                // Negative values are taken as invalid and overwritten with the resource default
                // before the limiter is built.
                if (maxDisplayCount.get() < 0) {
                    maxDisplayCount.set(
                            mContext.getResources().getInteger(R.integer.interstitials_global_display_cap_max_value_value));
                }

                if (cooldownMinutes.get() < 0) {
                    cooldownMinutes.set(
                            mContext.getResources().getInteger(R.integer.interstitials_global_display_cap_cooldown_value));
                }

                displayCapLimiter = new InterstitialCycleState(
                        maxDisplayCount.get(),
                        cooldownMinutes.get(),
                        TimeUnit.MINUTES,
                        displayCap);

                // Pushes the new limiter into every wrapper and starts any preloads that are due.
                refreshAds();
            }
        };

        cooldownMinutes.setListener(o);
        maxDisplayCount.setListener(o);
    }

    @NonNull
    private AdWrapper createAdWrapper(@NonNull InterstitialData data) {
        Logger.log(TAG, "createAdWrapper - InterstitialData:", data);
        // Each wrapper gets a unit id supplier rather than a fixed string, so entries without a
        // unit id follow the live default; it also gets this manager for callbacks and the shared
        // handler.
        return new AdWrapper(
                data.getTrigger(),
                data.getTargetStarter(),
                data.getEvent(),
                unitIdSupplier(data.getUnitId()),
                data.getSetterName(),
                data.isEnablePreloading(),
                data.isNoDelay(),
                data.getDisplayCountCap(),
                data.getDisplayCountCooldownPeriod(),
                data.getProvider(),
                loadPersistentState(data.getTrigger()),
                showAnimationWhileWaiting,
                timeToWaitMs,
                preloadingEnabled,
                WebViewManager.getInstance(),
                this,
                analytics,
                receiverRegistry,
                interstitialLoader,
                displayCapLimiter,
                appStateMonitor,
                mHandler);
    }

    private void onDefaultUnitIdChanged(String unitId) {
        boolean changed = false;
        for (AdWrapper w : ads.values()) {
            // Wrappers using the default supplier already return the new value, so they match and
            // are reattached; a wrapper with an explicit id equal to the new default matches too.
            if (w.getUnitId().equals(unitId)) {
                w.attach(mContext);
                changed = true;
            }
        }

        if (changed) {
            refreshAds();
        }
    }

    @NonNull
    private Supplier<String> unitIdSupplier(@Nullable String unitId) {
        // A non-empty id is fixed for the wrapper's life; null or "" falls back to the
        // defaultUnitId resource, which is read on each get().
        return !TextUtils.isEmpty(unitId)
                ? Suppliers.ofInstance(com.google.common.base.Strings.nullToEmpty(unitId))
                : defaultUnitId;
    }

    public boolean handlePluginEvent(@NonNull ILockScreenPlugin plugin, @NonNull String event) {
        // The plugin serves as its own state listener, and no real-state listener is set.
        return dispatchPluginEvent(
                plugin.getPluginId(),
                event,
                plugin,
                plugin.isNotificationEnabled(),
                null);
    }

    public boolean handlePluginEventWithListener(
            @NonNull ILockScreenPlugin plugin,
            @NonNull String event,
            AdWrapper.IAdRealStateListener realListener) {

        return dispatchPluginEvent(
                plugin.getPluginId(),
                event,
                plugin,
                plugin.isNotificationEnabled(),
                realListener);
    }

    /**
     * Returns true when the ad is shown now or will be shown once its running load finishes.
     * Cases: loaded gives true; loading and no-delay gives false; loading otherwise gives true;
     * neither and event starterClose gives false; otherwise true unless startLoad fails or the ad
     * is no-delay.
     */
    public boolean dispatchPluginEvent(
            String pluginId,
            @NonNull String event,
            AdWrapper.IInterstitialsStateListener listener,
            boolean notificationEnabled,
            AdWrapper.IAdRealStateListener realListener) {

        Logger.log(TAG,
                "onPluginEvent: pluginId = [" + pluginId + "], "
                        + "event = [" + event + "], "
                        + "notificationEnabled = [" + notificationEnabled + "]");

        // With interstitial monetization suspended nothing is loaded or shown, and awaitingAd
        // keeps its previous value.
        if (!Application.getInstance().getSuspendMonetization().isMonetizationEnabled(MonetizationAsset.INTERSTITIAL)) {
            Logger.d(TAG,"onPluginEvent() - MonetizationAsset is NOT enabled! return!");
            return false;
        }

        boolean rv = false;
        awaitingAd = false;

        // Opening a starter starts loading the ad of its close trigger
        if ("starterOpen".equals(event)) {
            // For plugin "clock" this looks up "clock/starterClose", so the close ad can be ready
            // by the time the starter closes.
            final String k = buildTriggerKey(pluginId, "starterClose");
            AdWrapper w = ads.get(k);
            if (w != null) {
                if (!w.isLoaded()) {
                    w.startLoad(null);
                }
            }
        }

        String key = buildTriggerKey(pluginId, event);
        if (ads.containsKey(key)) {
            AdWrapper w = ads.get(key);
            // Overwrites any previous real-state listener, including with null from
            // handlePluginEvent.
            w.setRealStateListener(realListener);
            if (w.isLoaded()) {
                Logger.d(TAG,"onPluginEvent() - Ad was preloaded, just show it");
                rv = true;
                w.setStateListener(listener);
                showAd(w);
            } else if (w.isLoading()) {
                // A no-delay ad that is still loading is not waited for; no listener is set and
                // loadingAd is not changed.
                if (w.isNoDelay()) {
                    rv = false;
                } else {
                    Logger.d(TAG,"onPluginEvent() - Ad is already being loaded, just wait for finish and show");
                    rv = true;
                    w.setStateListener(listener);
                    // STARTED is what onAdLoaded2 checks to show this ad as soon as its load
                    // completes.
                    w.setInterstitialState(AdWrapper.IInterstitialsStateListener.AdState.STARTED);
                    w.setRealState(AdWrapper.IAdRealStateListener.AdState.LOADING);
                    loadingAd = w;
                }
            } else if ("starterClose".equals(event)) {
                rv = false;
            } else {
                Logger.d(TAG,"onPluginEvent() - Ad is not loaded, start loading it");
                rv = true;
                if (!w.isLoading()) {
                    // loadingAd is set even for no-delay ads, so their load result still reaches
                    // onAdLoaded2 and onAdFailedToLoad as the current load.
                    loadingAd = w;
                    if (!w.startLoad(listener)) {
                        rv = false;
                    } else if (w.isNoDelay()) {
                        rv = false;
                    }
                } else {
                    rv = false;
                }
            }

            if (rv) {
                // On a locked device with the native lock respected, the locker is soft-paused and
                // an unlock activity is launched so the ad can appear after unlocking.
                if (Application.getInstance().getSettings().securitySettings.respectNativeLock.get().booleanValue()
                        && com.evririo.lockscreen.security.DeviceLockState.isNativeDeviceLocked()) {
                    updateActivitySoftPause(w);
                    awaitingAd = true;

                    // From API 26 the keyguard-dismissing splash receives the wrapper itself;
                    // older versions use a separate unlock activity.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        SplashDismissKeyguardActivity.startWithInterstitial(mContext, w);
                    } else {
                        PreOreoUnlockActivity.start(mContext);
                    }
                }
                // Added on every dispatch that returns true, so a met gate then calls onMet.
                conditions.addListener(this);
            }

        }
        return rv;
    }

    @NonNull
    public static String buildTriggerKey(String pluginId, String event) {
        // For "clock" and "starterOpen" the key is "clock/starterOpen"; entries are stored under
        // data.getTrigger(), so they are found only if that string has this form.
        return pluginId + "/" + event;
    }

    public boolean hasTrigger(String pluginId, String event) {
        String key = buildTriggerKey(pluginId, event);
        return ads.containsKey(key);
    }

    @UiThread
    public boolean insertTrigger(@NonNull final InterstitialData data) {
        Logger.d(TAG,"insertTrigger: interstitialData = [" + data + "]");
        final String trigger = data.getTrigger();

        Runnable rn = null;

        //Interstitial is enabled
        if (data.isEnabled()) {
            AdWrapper w = ads.get(trigger);
            if (w == null || !isSameConfig(w, data)) {
                final AdWrapper adWrapper = createAdWrapper(data);
                // The replaced wrapper, if any, gets preloadAd() called on it before the new one
                // is attached.
                w = ads.put(trigger, adWrapper);
                if (w != null) {
                    w.preloadAd();
                }

                adWrapper.attach(mContext);

                // Store writes run on the serial executor, so saves and deletes for a trigger
                // reach the store in the order they were issued.
                rn = new Runnable() {
                    @Override
                    public void run() {
                        interstitialStore.save(data);
                    }
                };
            }
        } else {
            // Disabling removes the wrapper from the table and deletes the stored entry.
            AdWrapper w = ads.remove(trigger);
            if (w != null) {
                w.preloadAd();

                rn = new Runnable() {
                    @Override
                    public void run() {
                        interstitialStore.delete(trigger);
                    }
                };
            }
        }

        if (rn != null) {
            ExecutorsController.INSTANCE.SERIAL_EXECUTOR.submit(rn);
            // Runs only after a change, to preload the new wrapper and push the current limiter.
            refreshAds();
        }

        return (rn != null);
    }

    @NonNull
    private PersistentState loadPersistentState(String trigger) {
        PersistentState ps = persistentStateStore.findById(trigger);

        // A missing record is created with count 0 and a null value and saved at once, on the
        // calling thread.
        if (ps == null) {
            ps = new PersistentState(trigger, 0, null);
            persistentStateStore.save(ps);
        }

        return ps;
    }

    /**
     * Decides whether insertTrigger must rebuild the wrapper; any difference in the fields
     * compared here gives false.
     */
    private boolean isSameConfig(AdWrapper w, @NonNull InterstitialData data) {
        if (data.isEnablePreloading() != w.isPreloadingEnabled())        return false;
        if (data.isNoDelay() != w.isNoDelay())                            return false;
        if (!data.getSetterName().equals(w.getSetterName())) return false;

        // Resolves the incoming unit id the way a new wrapper would, so an empty id compares
        // against the current default.
        final String dataUnitId = unitIdSupplier(data.getUnitId()).get();
        if (!dataUnitId.equals(w.getUnitId()))                                      return false;

        if (data.getDisplayCountCap() != w.getMaxDisplayCount())          return false;
        if (data.getDisplayCountCooldownPeriod() != w.getCooldownMinutes()) return false;
        if (!data.getProvider().equals(w.getProvider()))                       return false;

        return true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Enabling preloads at once; disabling only stops future preloads in refreshAds.
        if (enabled) {
            refreshAds();
        }
    }

    private void refreshAds() {
        Span debugSpan = Span.getNullSpan();

        for (final AdWrapper wrapper : ads.values()) {
            // Every wrapper gets the current limiter, including ones that will not preload.
            wrapper.setDisplayCapChecker(displayCapLimiter);

            if (wrapper.isPreloadingEnabled()
                    && !wrapper.isLoading()
                    && !wrapper.isLoaded()
                    && enabled) {

                // Posted rather than run inline; the task checks the load state again because
                // another path may start a load before it runs.
                final Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        final PluginsController pluginsController = PluginsController.getDefaultInstance();
                        final ILockScreenPlugin plugin = pluginsController.getPluginById(wrapper.getPluginId());
                        //A missing plugin does not count as disabled
                        if (plugin == null || plugin.isEnabled()) {
                            if (!wrapper.isLoading() && !wrapper.isLoaded()) {
                                // Preloads start with no state listener; dispatchPluginEvent sets
                                // one when the trigger fires.
                                wrapper.startLoad(null);
                            }
                        }
                    }
                };

                ExecutorsController.INSTANCE.UI_THREAD.post(task);
            }
        }

        debugSpan.done();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 3 comes from scheduleTimeout; reopening the display condition lets the gate call
        // onMet if the other two conditions hold. It returns false, so the message counts as
        // unhandled.
        if (msg.what == 3) {
            // display-ready message sent by scheduleTimeout
            displayCondition.setSatisfied(true);
        } else if (msg.what == 1) {
            // ad timed out
            final AdWrapper wrapper = (AdWrapper) msg.obj;
            // A timed-out ad is reported as delayed and marked FINISHED before the screen is
            // restored.
            wrapper.reportDelayed("timeout");
            wrapper.setInterstitialState(AdWrapper.IInterstitialsStateListener.AdState.FINISHED);

            Activity activity = wrapper.getActivity();
            // If the ad's activity is gone, the locker is relaunched with the soft-pause extra,
            // and FLAG_ACTIVITY_NEW_TASK is needed to start it from the application context;
            // otherwise that activity is just finished.
            if (activity == null || activity.isFinishing()) {
                Intent i = new Intent();
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("interstitial_soft_pause_extras_key", true);
                i.setClass(mContext, LockerActivity.class);
                mContext.startActivity(i);
            } else {
                activity.finish();
            }

            return true;
        }

        return false;
    }

    public void onAdLoaded2(@NonNull AdWrapper ad) {
        // Records the request time before deciding anything, so reports carry it even for ads not
        // shown now.
        ad.markRequestElapsed();

        Logger.log(TAG,"onAdLoaded(): ad=%s mAdBeingLoaded=%s", ad, loadingAd);
        // Only the current load with state STARTED is shown; other loads stay loaded until a later
        // dispatch finds them.
        if (ad == loadingAd) {
            loadingAd = null;
            if (ad.getInterstitialState().equals(AdWrapper.IInterstitialsStateListener.AdState.STARTED)) {
                showAd(ad);
            }
        } else if (!ad.isPreloadingEnabled() && "starterClose".equals(ad.getEvent())) {
        }
    }

    /**
     * To be called when ad fails to load
     *
     * @param ad        a failed ad
     * @param errorCode error code
     */
    public void onAdFailedToLoad(@NonNull AdWrapper ad, int errorCode) {
        // Failures of ads that are neither the current load nor preloading are ignored, without
        // retry or report.
        if (ad != loadingAd && !ad.isPreloadingEnabled()) {
            return;
        }

        boolean retryFailedToLoadEnabled = displayCap.isRetryFailedToLoadEnabled();

        int retryFailedToLoadMaxValue = displayCap.getRetryFailedToLoadMaxValue();

        // A retry needs the setting on, fewer retries than the maximum and a no-delay ad; with
        // maximum 3, retry count 2 retries and count 3 reports.
        boolean shouldRetry = retryFailedToLoadEnabled
                && ad.getRetryCount() < retryFailedToLoadMaxValue
                && ad.isNoDelay();

        //AdMob: retry only internal (0) and network (2) errors
        if ("AdMob".equals(ad.getProvider())) {
            // So a no-fill code 3 from this provider is reported and not retried.
            shouldRetry &= ((errorCode == 0) ||
                    (errorCode == 2));
        }

        Logger.d(TAG, "onAdFailedToLoad for setter:" +
                ad.getSetterName() + " retry=" + shouldRetry + " errorCode=" + errorCode);

        if (shouldRetry) {
            ad.requestAd2();
        } else {

            // Reaching the report means no more retries for this failure; the preloading flag goes
            // along with it.
            JSONObject report = buildErrorReport(ad, errorCode);
            analytics.reportFailure(ad.getPluginId(), ad.getSetterName(), report, ad.isPreloadingEnabled());
        }
    }

    private void showAd(@NonNull AdWrapper adWrapper) {
        // Clearing loadingAd keeps a later failure or cancel from acting on an ad that is already
        // staged.
        loadingAd = null;

        adWrapper.setInterstitialState(AdWrapper.IInterstitialsStateListener.AdState.STARTED);

        shownAd = adWrapper;
        // The display condition is closed before the ready one opens, so all three can hold again
        // only after the delayed message, at least one second later.
        displayCondition.setSatisfied(false);
        scheduleTimeout(shownAd);
        adReadyCondition.setSatisfied(true);
    }

    private void updateActivitySoftPause(@NonNull AdWrapper w) {
        LockerActivity activity = LockerActivity.getCurrentActivity();
        // Only the current locker is soft-paused, and never for close triggers.
        if (activity != null && !"starterClose".equals(w.getEvent())) {
            boolean visible = !activity.isPaused();

            ILockScreenPlugin plugin = PluginsController.getDefaultInstance().getPluginById(w.getPluginId());
            // Soft pause is visible only if the locker is not paused and the plugin asks for it; a
            // missing plugin counts as asking.
            visible &= (plugin != null ? plugin.softPauseActivity() : true);
            activity.softPause(visible);
        }
    }

    /**
     * A result of loading/displaying ad from setter
     *
     * @param errorCode errorCode
     * @param ok        true if ok
     */
    public void onAdLoadResult(int errorCode, boolean ok) {
        awaitingAd = false;
        if (ok) {
            // On success the display condition is closed again and a new one-second message is
            // scheduled; the security condition is then marked satisfied.
            displayCondition.setSatisfied(false);

            scheduleTimeout(shownAd);

            securityCondition.setSatisfied(true);
        } else {
            // On failure the pending load is cancelled and marked FAILED if there is one;
            // otherwise a staged ad is marked FAILED and unstaged.
            AdWrapper adBeingLoaded = loadingAd;
            if (adBeingLoaded != null) {
                cancelAd2(adBeingLoaded);
                adBeingLoaded.setInterstitialState(AdWrapper.IInterstitialsStateListener.AdState.FAILED);
            } else if (shownAd != null) {
                shownAd.setInterstitialState(AdWrapper.IInterstitialsStateListener.AdState.FAILED);
                shownAd = null;
            }
        }
    }

    public boolean isAwaitingAd() {
        // Lets callers tell that a shown trigger is waiting on the keyguard unlock flow started in
        // dispatchPluginEvent.
        return awaitingAd;
    }

    private void scheduleTimeout(@NonNull AdWrapper adWrapper) {
        //Replace any pending display-ready message
        mHandler.removeMessages(3);

        // The wrapper rides in obj, but handleMessage ignores it for this message.
        Message msg = mHandler.obtainMessage(3, adWrapper);
        mHandler.sendMessageDelayed(msg, ONE_SECOND_MS);
    }

    /**
     * Cancels an ad if still loading
     *
     * @param ad given ad
     * @return true if was loadingAd
     */
    public boolean cancelAd2(AdWrapper ad) {
        Logger.d(TAG,"cancelAd() called with: ad = [" + ad + "]");
        boolean rv = false;
        // Only the ad matching loadingAd is cancelled and cleared; any other argument leaves state
        // alone and gives false.
        if (loadingAd == ad) {
            loadingAd.cancel();
            loadingAd = null;
            rv = true;
        }
        return rv;
    }

    public boolean hasPluginAd(@NonNull ILockScreenPlugin plugin) {
        final boolean monetizationEnable =
                Application.getInstance().getSuspendMonetization().isMonetizationEnabled(MonetizationAsset.INTERSTITIAL);
        if (monetizationEnable) {
            // True if any of these three triggers of the plugin holds an ad whose state counts as
            // active; false when interstitials are suspended.
            final String[] triggers = new String[] {
                    "starterOpen",
                    "notificationOpen",
                    "starterJSTrigger"
            };

            for (String trigger : triggers) {
                if (isAdActive(plugin, trigger)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    public boolean isAdActive(@NonNull ILockScreenPlugin plugin, @NonNull String trigger) {
        String key = buildTriggerKey(plugin.getPluginId(), trigger);
        AdWrapper adWrapper = ads.get(key);
        // An unknown trigger counts as inactive; for a known one the wrapper's state decides.
        return adWrapper != null && adWrapper.getInterstitialState().isInterstitialConsideredActive();
    }

    @NonNull
    public JSONObject buildErrorReport(@NonNull AdWrapper aw, int errorCode) {
        return buildReport(aw, errorMessage(errorCode));
    }

    @NonNull
    public JSONObject buildReport(@NonNull AdWrapper aw, @Nullable String error) {
        JSONObject rv = new JSONObject();
        try {
            // prov and auid are always present; the other keys depend on the outcome and on
            // settings.
            rv.put("prov", aw.getProvider());
            rv.put("auid", aw.getUnitId());


            // A null error means success; on failure the elapsed request time is recorded first,
            // so t covers the request up to the failure.
            boolean success = (error == null);
            if (!success) {
                aw.markRequestElapsed();
                rv.put("r", error);
            }

            // Retry details are added only when retry and retry reporting are both enabled.
            if (displayCap.isRetryFailedToLoadEnabled()
                    && displayCap.isReportRetryFailedToLoadEnabled()) {
                rv.put("s", success ? 1 : 0);
                rv.put("t", aw.getRequestTime());
                rv.put("c", aw.getRetryCount());
                rv.put("mc", displayCap.getRetryFailedToLoadMaxValue());
            }
            if (proximityManager.isReporting()) {
                // The proximity state is sent as its ordinal.
                rv.put("px", proximityManager.getProximityState().ordinal());
            }
        } catch (JSONException e) {
            // A JSON failure is logged and asserted, and the object built so far is still
            // returned.
            Logger.log(TAG, "getReport", e);
            Assert.fail(e.getMessage());
        }

        return rv;
    }

    /**
     * Returns external-readable error message for a given code
     *
     * @param errorCode an ad error code
     */
    @NonNull
    private static String errorMessage(int errorCode) {
        // The codes follow the ad error codes plus the local codes -1, -3 and -4; any other code
        // asserts and gives "unknown".
        String rv = "";
        switch (errorCode) {
            case 0:
                rv = "internal server error";
                break;
            case 1:
                rv = "invalid request";
                break;
            case -1:
                rv = "client network error";
                break;
            case 2:
                rv = "network error";
                break;
            case 3:
                rv = "no fill";
                break;
            case -3:
                rv = "no delay is set";
                break;
            case -4:
                rv = "display cap exceeded";
                break;
            default:
                Assert.assertTrue("unknown error: " + errorCode, false);
                rv = "unknown";
                break;
        }

        return rv;
    }

    public void savePersistentState(@NonNull final PersistentState ps) {
        // Clean states are not written; a dirty one is saved off the UI thread and its dirty flag
        // cleared only after the save returns.
        if (ps.isDirty()) {

            ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
                @Override
                public void run() {
                    persistentStateStore.save(ps);
                    ps.clearDirtyFlag();
                }
            });
        }
    }
}
