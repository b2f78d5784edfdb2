/*
 * Base class for one lock-screen notice, built over a shared NotificationDAO record. A static
 * factory picks the subclass by the record's source. loadIcon fetches the icon asynchronously: on
 * success bindNotificationView builds the view through a TemplateBuilder and tells the controller,
 * and on failure the load failure is reported. Once shown, onShown, dismiss and onElementClicked
 * update the record's impression count while holding its monitor and send events through the GA
 * callback. getDisplayStatus runs a fixed order of eligibility checks and returns a short code.
 * The priority info, set directly or restored from a Bundle, resets a cached slider check that
 * decides which template and position are used.
 */
package com.evririo.lockscreen.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.ui.TemplateBuilder;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginProvider;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.lockscreen.settings.ExternalSiteSetting;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.OverlayImage;
import com.evririo.lockscreen.ui.touchHandling.ClickListener;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;

import java.util.Calendar;

/**
 * Represents a single notification.
 */
public abstract class AbsNotification implements SharedPreferences.OnSharedPreferenceChangeListener, NotificationSession, WeightedPicker.Weighted {

    private static final String TAG = AbsNotification.class.getSimpleName();
    /**
     * Shared record for this notice; its impression counter and change flag are modified only
     * while synchronized on it in dismiss and onShown.
     */
    protected final NotificationDAO dao;
    protected final NotificationController manager;
    protected Context mContext;
    protected NotificationSliderChild container;
    protected TemplateBuilder templateBuilder;
    private final PluginProvider pluginsController;
    /**
     * Watched for plugin enable toggles; registered in bindNotificationView only when a target
     * starter is set, and unregistered in dismiss.
     */
    private final SharedPreferences pluginPrefs;
    private final GA.SdkCallback reporter;
    @Nullable
    private ILockScreenPlugin plugin;
    private View mView;
    /**
     * Null until setPriorityInfo or restorePriorityInfo supplies it; reportMissed treats null as a
     * missed display, and null is passed as is to the controller on load failure.
     */
    private Session.PriorityInfo priorityInfo;
    /*
     * cache for method isInSight, reset whenever Session.PriorityInfo is set
     * null means the cache is not initialized
     */
    private Boolean inSightCache = null;

    /**
     * Holds the callback for the running icon load; both outcomes of BitmapLoadCallback set it
     * back to null.
     */
    private BitmapLoadCallback iconCallback;

    /**
     * Routes every touch on the template to onElementClicked by the clicked view's id.
     */
    private ClickListener<View> clickListener = new ClickListener<View>() {
        @Override
        public void onClick(View clickedObject) {
            onElementClicked(clickedObject.getId());
        }
    };

    //========================================================================
    // Construction related methods and classes.
    //========================================================================

    protected AbsNotification(Context context, NotificationDAO dao, NotificationController manager, PluginProvider pluginsController, SharedPreferences pluginPrefs, GA.SdkCallback reporter) {
        // All collaborators come from the caller; the three-argument constructor fills the last
        // three from the default plugins controller, plugin preferences and GA event callback.
        mContext = context;
        this.dao = dao;
        this.manager = manager;
        this.pluginsController = pluginsController;
        this.pluginPrefs = pluginPrefs;
        this.reporter = reporter;
    }

    protected AbsNotification(Context context, NotificationDAO dao, NotificationController manager) {
        this(context, dao, manager, PluginsController.getDefaultInstance(), PluginSettings.getSharedPreferences(context), GA.getInstance(context).getEventCallback());
    }

    /**
     * Returns null for any source not matched below. Only MAGAZINE receives the caller's reporter
     * and explicit plugin collaborators; the other sources are built from context, dao and manager
     * alone.
     */
    @Nullable
    static AbsNotification createNotification(Context context, NotificationDAO dao, NotificationController manager, GA.SdkCallback reporter) {
        final PluginsController pluginsController = PluginsController.getDefaultInstance();
        AbsNotification notification = null;
        if (NotificationDAO.Source.TABOOLA == dao.source) {
            notification = new TaboolaNotification(context, dao, manager);
        } else if (NotificationDAO.Source.PLAYBUZZ == dao.source) {
            notification = new PlaybuzzNotification(context, dao, manager);
        } else if (NotificationDAO.Source.STATIC_OVERLAY_IMAGE == dao.source) {
            notification = new StaticOverlayImageNotification(context, dao, manager);
        } else if (NotificationDAO.Source.MAGAZINE == dao.source) {
            notification = new MagazineNotification2(context, dao, manager, pluginsController, PluginSettings.getSharedPreferences(context), reporter);
        } else if (NotificationDAO.Source.MYCHANNEL == dao.source) {
            notification = new MyChannelNotification(context, dao, manager);
        } else if (NotificationDAO.Source.VSERV == dao.source) {
            notification = new VServNotification(context, dao, manager);
        }

        return notification;
    }

    //========================================================================
    // Load related methods and classes
    //========================================================================

    /**
     * Loads icon using {@link BitmapResolver} and invokes
     * {@link #bindNotificationView(Bitmap, NotificationContent, boolean)} on success
     * {@link #onLoadFailed(Exception)} on fail
     *
     * @param notificationContent notification content with icon url
     * @param retrieved           whether internet connection were present when notification content was retrieved
     */
    protected void loadIcon(@NonNull final NotificationContent notificationContent, boolean retrieved) {
        // The callback is assigned before the load is posted, so the field is set by the time the
        // resolver runs.
        iconCallback = new BitmapLoadCallback(notificationContent, retrieved);

        if (!TextUtils.isEmpty(notificationContent.getIconUrl())) {
            // The load is started on the UI thread, and its result arrives at BitmapLoadCallback.
            ExecutorsController.INSTANCE.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            BitmapResolver.getInstance().loadAsync(notificationContent.getIconUrl(), iconCallback);
                        }
                    }
            );
        } else {
            // A null or empty icon URL fails at once without any load, passing the current
            // priority info, which may still be null.
            manager.onNotificationLoadFailed(this, new Exception("Icon url is null"), priorityInfo);
        }


    }
/*================================== loading =================================*/

    @CallSuper
    void setPriorityInfo(@NonNull Session.PriorityInfo priorityInfo) {
        // The cache is cleared before the new priority is stored and before onPriorityUpdated
        // runs, so subclasses that call getTemplate or getPosition get a fresh slider check.
        inSightCache = null;
        this.priorityInfo = priorityInfo;
        onPriorityUpdated();
    }

    /**
     * Occurs when priority info is updated
     */
    protected abstract void onPriorityUpdated();

    /**
     * Occurs when {@link AbsNotification} is in state where {@link Session.PriorityInfo} is necessary
     * and wasn't restored (not passed earlier via {@link #setPriorityInfo(Session.PriorityInfo)})
     */
    protected abstract void onPriorityMissing();

    /**
     * This method sets up view and binds data to view elements. Needs be invoked on ui thread since creates View
     *
     * @param icon            loaded icon
     * @param notificationContent content to be bound to created view
     * @param retrieved       whether internet connection were present when notification content was retrieved
     */
    @CallSuper
    protected void bindNotificationView(Bitmap icon, NotificationContent notificationContent, boolean retrieved) {
        // getTemplate depends on isInSight, so a notice not in the slider gets its fallback
        // template when one is set.
        templateBuilder = TemplateBuilder.create(getTemplate(), mContext);
        templateBuilder.setPluginId(dao.targetStarter);
        templateBuilder.setTouchListener(clickListener);
        templateBuilder.setImage(icon);
        mView = notificationContent.bindAndCreateView(templateBuilder);
        // onNotificationRetrieved is sent only for content fetched while online, and always before
        // onNotificationLoaded.
        if (retrieved) {
            manager.onNotificationRetrieved(this);
        }

        // register listener
        if (!TextUtils.isEmpty(dao.targetStarter)) {
            // Only plugin-targeted notices listen, since onSharedPreferenceChanged acts only when
            // a target plugin exists.
            pluginPrefs.registerOnSharedPreferenceChangeListener(this);
        }

        manager.onNotificationLoaded(this);

    }

    /**
     * provides {@link TemplateBuilder} created during {@link #bindNotificationView(Bitmap, NotificationContent, boolean)}
     *
     * @return {@link TemplateBuilder}
     */
    public TemplateBuilder getTemplateBuilder() {
        return templateBuilder;
    }

    /**
     * Runs only when no priority info is held yet; otherwise it returns false even though priority
     * is present. The subclass restore runs first, and the "priority_info" key written by
     * saveState is read only if that restore succeeded; onPriorityMissing fires whenever priority
     * is still null afterwards.
     */
    public final boolean restorePriorityInfo(Bundle savedInstanceState) {
        if (priorityInfo == null) {
            boolean notificationRestored = restoreFromBundle(savedInstanceState);

            if (notificationRestored && savedInstanceState.containsKey("priority_info")) {
                String marshalledPriority = savedInstanceState.getString("priority_info");
                priorityInfo = Session.PriorityInfo.demarshall(marshalledPriority);
            }

            if (priorityInfo == null) {
                onPriorityMissing();
            }

            // true if priority info is present and notification restored
            return priorityInfo != null && notificationRestored;
        }

        return false;
    }

    /**
     * Occurs when content source indicates error loading
     *
     * @param exception containing reason of error
     */
    @CallSuper
    protected void onLoadFailed(@NonNull Exception exception) {
        // Logs the source details and forwards the failure with the current priority info.
        Logger.i(TAG, "onLoadFailed: source=" + dao.source + " sourceParam=" + dao.sourceParam, exception);
        manager.onNotificationLoadFailed(this, exception, priorityInfo);
    }

    /**
     * Restores state of {@link AbsNotification} implementations
     *
     * @param savedInstanceState saved state
     * @return if notification restore
     */
    protected abstract boolean restoreFromBundle(Bundle savedInstanceState);

/*================================= showing ======================================*/

    /**
     * Called when the notice is dismissed.
     *
     * @param isScreenOn Whether user viewed notice (screen on) or it was automatically closed
     * @param reason     dismiss reason
     */
    @Override
    @CallSuper
    public void dismiss(boolean isScreenOn, String reason) {
        // A clear is reported only when the screen was on and the reason is exactly "user"; reason
        // must not be null, since equals is called on it.
        final boolean statistics = isScreenOn && reason.equals("user");

        pluginPrefs.unregisterOnSharedPreferenceChangeListener(this);

        final int impressions;
        synchronized (dao) {
            // The count is kept for reportClear below before impressions are zeroed.
            impressions = dao.impressions;
            dao.impressions = 0;    //TODO: cleanup if not needed here
            // Flags the record as modified after the counter reset.
            dao.isChanged = true;
        }

        // Reports the impression count captured before it was zeroed above.
        if (statistics)
            reporter.reportClear(
                    getName(),
                    dao.targetStarter,
                    impressions,
                    manager.getSettings().getCountToday(),
                    getTemplateLabel(),
                    priorityInfo,
                    dao.validityCounter,
                    manager.isMusicWidgetAttached() ? 1 : 0
            );
    }

    @CallSuper
    void onShown() {
        // An expired notice is removed instead of being counted, so no impression is reported for
        // it.
        if (isExpired()) {
            manager.removeActiveNotice(this, true);
        } else {
            synchronized (dao) {
                // On the first impression the controller's settings are reloaded and then
                // released, in that order, before the impression is counted.
                if (dao.impressions == 0) {
                    manager.reloadSettings();
                    manager.releaseSettings();
                }
                // The count is raised before reporting, so the first impression reports 1.
                ++dao.impressions;
                dao.isChanged = true;
                reporter.reportImpression(
                        getName(),
                        dao.targetStarter,
                        dao.impressions,
                        manager.getSettings().getCountToday(),
                        getTemplateLabel(),
                        priorityInfo,
                        dao.validityCounter,
                        manager.isMusicWidgetAttached() ? 1 : 0
                );
            }
        }
    }

    @CallSuper
    public void reportMissed() {
        // Missed means no priority info or a nonzero isScreenOff; with no priority the message
        // becomes "null_missed to display".
        boolean missed = priorityInfo == null || priorityInfo.isScreenOff != 0;
        if (missed) {
            final String priority = (priorityInfo == null) ? "null_" : priorityInfo.getPriorityForReport();
            reporter.reportDisplayError(getName(), dao.targetStarter, priority + "missed to display", getTemplateLabel());
        }
    }

    /**
     * Saves state of notification
     *
     * @param state State of notification
     */
    @Override
    @CallSuper
    public void saveState(Bundle state) {
        // Writes only when priority exists; restorePriorityInfo reads back the same
        // "priority_info" key.
        if (null != priorityInfo) {

            state.putString("priority_info", priorityInfo.marshall());
        }
    }

    @CallSuper
    void onElementClicked(int elementId) {
        switch (elementId) {
            case R.id.open_notification_id:
                // With a resolvable plugin, both the subclass hook and the interstitial event run;
                // otherwise openWithoutPlugin handles the open. A click is reported in both cases
                // with the current impression count, and then the notice is removed.
                ILockScreenPlugin targetPlugin = getTargetPlugin();
                if (TextUtils.isEmpty(dao.targetStarter) || null == targetPlugin) {
                    openWithoutPlugin();
                } else {
                    onOpenWithPlugin(targetPlugin);
                    openInInterstitial(targetPlugin);
                }
                reporter.reportClick(
                        getName(),
                        dao.targetStarter,
                        dao.impressions,
                        manager.getSettings().getCountToday(),
                        getTemplateLabel(),
                        priorityInfo,
                        dao.validityCounter,
                        manager.isMusicWidgetAttached() ? 1 : 0
                );

                manager.removeActiveNotice(this, false);
                break;
            // Both close targets remove the notice with reason "user", the same string dismiss
            // requires before reporting a clear.
            case R.id.close_notification_id://intentional fall
            case R.id.close_notification_extended_area_id:
                manager.removeActiveNoticeWithReason(this, true, "user");
                break;
            default:
                // Any other id trips the legacy assertion and is otherwise ignored.
                Assert.assertTrueLegacy(false, "unexpected element clicked: " + elementId);
                break;
        }
    }

    /**
     * This method is invoked when click on notification binded view was made and target plugin exists.
     *
     * @param plugin target plugin
     */
    protected abstract void onOpenWithPlugin(@NonNull ILockScreenPlugin plugin);

    protected abstract void openWithoutPlugin();

    protected void openInInterstitial(final ILockScreenPlugin plugin) {
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The interstitial manager gets the "notificationOpen" event on the UI thread.
                InterstitialsManager.getInstance(mContext).handlePluginEvent(plugin, "notificationOpen");
            }
        });
    }

    /**
     * Checks run in a fixed order and the first failure returns its code: trigger mismatch,
     * missing plugin, disabled plugin, disabled notifications, attached music widget with
     * TEMPLATE_H, day of week, time window, minimum interval, daily limit, then roaming. "OK"
     * means every check passed.
     */
    @CallSuper
    @NonNull
    public String getDisplayStatus(NotificationDAO.Trigger trigger, Calendar cal) {
        if (trigger != dao.trigger) {
            return "TR";
        }

        if (!TextUtils.isEmpty(dao.targetStarter)) {
            ILockScreenPlugin plugin = getTargetPlugin();
            if (null == plugin) {
                return "SE";
            }
            if (!PluginSettings.isPluginEnabled(mContext, plugin)) {
                return "SD";
            }
        }

        if (!isNotificationEnabled()) {
            return "ND";
        }

        if (manager.isMusicWidgetAttached() && TemplateBuilder.Template.TEMPLATE_H == getTemplate()) {
            return "MPW";
        }

        int day = cal.get(Calendar.DAY_OF_WEEK);
        // A null or empty day list allows every day; entries are compared with
        // Calendar.DAY_OF_WEEK values, and the loop variable named dao holds each day.
        if (dao.recurrentDays != null && dao.recurrentDays.length > 0) {
            boolean contains = false;
            for (int dao : dao.recurrentDays) {
                if (dao == day) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                return "DY";
            }
        }

        // time of day in millis
        long timeNow = cal.get(Calendar.HOUR_OF_DAY) * DateUtils.HOUR_IN_MILLIS;
        // Seconds are ignored: at 14:30 timeNow is 14*3600000 + 30*60000 = 52,200,000 ms. The
        // window includes timeFrom and excludes timeTo.
        timeNow += cal.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS;
        if (timeNow < dao.timeFrom || timeNow >= dao.timeTo) {
            return "TM";
        }

        // The absolute value means a timestamp ahead of the clock is measured by its distance too;
        // a gap equal to minInterval is still rejected.
        long timeFromCreation = Math.abs(System.currentTimeMillis() - dao.timestamp);
        if (timeFromCreation <= dao.minInterval) {
            return "MI";
        }

        // The counter is reset here as a side effect of a status query.
        int dayNow = cal.get(Calendar.DAY_OF_YEAR);
        // The day compared is the record's creation day from dao.timestamp, with the year checked
        // as well, so the same day of year in another year still resets the counter.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dao.timestamp);
        int dayCreate = c.get(Calendar.DAY_OF_YEAR);
        if (dayNow != dayCreate || cal.get(Calendar.YEAR) != c.get(Calendar.YEAR)) {
            dao.counter = 0;
        }

        // A limit of zero or less means no daily limit; with noticesPerDay 3 and counter 3 the
        // result is "DL".
        if (dao.noticesPerDay > 0 && dao.counter >= dao.noticesPerDay) {
            return "DL";
        }

        // When roaming is checked, the notice is shown only while the network is roaming; a
        // missing TelephonyManager also yields "RM".
        if (dao.checkRoaming) {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return "RM";
            }
            if (!telephonyManager.isNetworkRoaming()) {
                return "RM";
            }
        }

        return "OK";
    }

    /**
     * With a target plugin, the plugin's own flag decides; otherwise the external site setting
     * does.
     */
    boolean isNotificationEnabled() {
        ILockScreenPlugin targetPlugin = getTargetPlugin();
        return targetPlugin != null ?
                // notification related to plugin
                targetPlugin.isNotificationEnabled() :
                // notification not related to a plugin
                new ExternalSiteSetting(mContext).isEnabled();
    }

    public long getTimestamp() {
        return dao.timestamp;
    }

    public OverlayImage.ImagePosition getPosition() {
        // The fallback position is used only when the notice is not in sight and a fallback is
        // set.
        return isInSight() || dao.fallbackPosition == null ? dao.defaultPosition : dao.fallbackPosition;
    }

    public String getTargetStarter() {
        return dao.targetStarter;
    }

    public View getView() {
        return mView;
    }

    public TemplateBuilder.Template getTemplate() {
        return isInSight() || dao.fallbackTemplate == null ? dao.template : dao.fallbackTemplate;
    }

    /**
     * The label starts with the primary template even when the fallback is in use. For example,
     * primary A, fallback B and fallback position P, while not in sight, give "A>>B>>P".
     */
    public String getTemplateLabel() {
        StringBuilder builder = new StringBuilder(dao.template.name());
        if (!isInSight() && dao.fallbackTemplate != null) {
            builder.append(">>").append(dao.fallbackTemplate.name());
        }
        if (!isInSight() && dao.fallbackPosition != null) {
            builder.append(">>").append(getPosition().name());
        }
        return builder.toString();
    }

    @NonNull
    NotificationDAO getDao() {
        return dao;
    }

    @Override
    public final String getName() {
        return dao.name;
    }
	
	/*================================== misc ==================================*/

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The notice is removed only when the changed key is this plugin's enabled key and its
        // value is now false; a missing value also counts as false.
        final ILockScreenPlugin targetPlugin = getTargetPlugin();
        if (null != targetPlugin) {
            final String pref = targetPlugin.getPluginEnabledKeyByPackage();
            if (key.equals(pref) && !prefs.getBoolean(pref, false)) {
                manager.removeActiveNotice(this, false);
            }
        }
    }

    @Nullable
    public final ILockScreenPlugin getTargetPlugin() {
        // The lookup result is cached in plugin; with no target starter this always returns null.
        if (null == plugin && !TextUtils.isEmpty(dao.targetStarter)) {
            plugin = pluginsController.getPluginById(dao.targetStarter);
            if (null == plugin) {
                Logger.i(TAG, "specified target plugin not found: notificationDAO=" + dao.targetStarter);
            }
        }
        return plugin;
    }

    public NotificationSliderChild getContainer() {
        return container;
    }

    public void setContainer(NotificationSliderChild container) {
        this.container = container;
    }

    @Override
    public int getWeight() {
        return getDao().weight;
    }

    @Override
    public boolean isExpired() {
        // Either limit alone expires the notice.
        return isImpressionsExhausted() || isTimeExpired();
    }

    private boolean isTimeExpired() {
        long time = System.currentTimeMillis();
        long elapsed = time - getTimestamp();
        // A validityTime of zero or less disables time expiry. With validityTime 60000 and a
        // timestamp 70 s old, 60000 <= 70000 and the notice has expired.
        return dao.validityTime > 0 && dao.validityTime <= elapsed;
    }

    private boolean isImpressionsExhausted() {
        NotificationDAO notification = getDao();
        int impressionNumber = notification.validityCounter;
        // A validityCounter of zero or less disables this limit; with a counter of 5, the notice
        // is exhausted from the fifth impression.
        return impressionNumber > 0 && notification.impressions >= impressionNumber;
    }

    /**
     * Returns whether {@link AbsNotification} is currently in sight in the slider.
     * The result is cached until priority info is set again.
     *
     * @return {@code}true{@code}if notification is in sight, {@code}false{code} if not
     */
    private boolean isInSight() {
        // The first call asks the controller and caches the answer until setPriorityInfo clears
        // it.
        if (null == inSightCache) {
            inSightCache = manager.isNotificationInSlider(this);
            Logger.d(TAG, "isNotificationStarterInSight: " + inSightCache.toString());
        }
        return inSightCache;
    }

    @Override
    public String toString() {
        return String.format("{id=%s class=%s dao=%s}", getName(), getClass(), getDao());
    }

    /**
     * Content supplied by subclasses; loadIcon reads getIconUrl, and bindNotificationView calls
     * bindAndCreateView to get the view kept in mView.
     */
    public interface NotificationContent {
        String getIconUrl();

        String getTitle();

        String getDescription();

        /**
         * Builds View for current content using provided builder and
         * returns built View
         *
         * @param templateBuilder {@link TemplateBuilder}
         * @return {@link View} provided by builder
         */
        View bindAndCreateView(TemplateBuilder templateBuilder);

    }

    /**
     * Carries only the text of the underlying error; a null cause becomes the message "null"
     * through String.valueOf.
     */
    public static class BitmapLoadingException extends Exception {

        public BitmapLoadingException(String detailMessage) {
            super(detailMessage);
        }

    }

    /**
     * Carries the content and the retrieved flag from loadIcon through to bindNotificationView or
     * onLoadFailed.
     */
    private class BitmapLoadCallback extends BitmapTarget {

        private final NotificationContent notificationContent;
        private boolean retrieved;

        public BitmapLoadCallback(NotificationContent notificationContent, boolean retrieved) {
            this.notificationContent = notificationContent;
            this.retrieved = retrieved;
        }

        @Override
        @Nullable
        public ImageView getView2() {
            // No ImageView is supplied; the loaded bitmap is taken in onBitmap instead.
            return null;
        }

        @Override
        public void onBitmap(@NonNull Bitmap bitmap) {
            // The field is cleared before binding, so it no longer refers to this finished load.
            iconCallback = null;
            bindNotificationView(bitmap, notificationContent, retrieved);
        }

        @Override
        public void onError(@Nullable Exception exception) {
            iconCallback = null;
            // The original exception is kept only as text, and onLoadFailed passes it on to the
            // controller.
            BitmapLoadingException loadingException = new BitmapLoadingException(String.valueOf(exception));
            onLoadFailed(loadingException);
        }
    }
}
