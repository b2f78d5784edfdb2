/*
 * Shows a notification whose content is one entry fetched from a magazine source, and handles
 * opening, dismissing and reporting it. onPriorityUpdated starts a MagazineLoader fetch for
 * dao.sourceParam, and the result arrives back here through the MagazineCallback methods. The
 * first entry becomes magazineEntity and its icon is loaded; an empty list or an error goes to
 * onLoadFailed. Nearly every method reads magazineEntity, which is set only by a successful load
 * or by restoreFromBundle and cleared by onPriorityMissing. A click opens the entry's action URI
 * in an external browser, a reader plugin, the target plugin or an in-app browser activity,
 * depending on shouldUseExternalBrowser and the plugin type.
 */
package com.evririo.lockscreen.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.customtabs.InterstitialUrlOpener;
import com.evririo.lockscreen.customtabs.NotificationUrlOpener;
import com.evririo.lockscreen.customtabs.UrlOpener;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.notifications.magazine.MagazineFetchTask;
import com.evririo.lockscreen.notifications.magazine.MagazineLoader;
import com.evririo.lockscreen.notifications.magazine.MagazineResponseEntity;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.ReaderPlugin;
import com.evririo.lockscreen.plugins.controller.PluginProvider;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.statistics.reporting.StatisticsSync;
import com.evririo.lockscreen.utils.preference.PreferenceFactory;
import com.evririo.lockscreen.utils.queue.DebouncedQueues;
import com.google.common.base.Supplier;

import java.util.List;
import java.util.concurrent.TimeUnit;

class MagazineNotification2 extends AbsNotification implements MagazineFetchTask.MagazineCallback {

    /**
     * Current content entry. It is kept in the saved-state Bundle so it survives recreation.
     */
    private MagazineResponseEntity magazineEntity;
    /**
     * Registered with this object as its callback, so load results come back through
     * onEntriesLoaded or error.
     */
    private final MagazineLoader magazineLoader = new MagazineLoader(this);
    private StatisticsSync reporter2;
    /**
     * Global switch for external browsing. It is read through get() at each decision, not cached.
     */
    private final Supplier<Boolean> mUseExternalBrowserGlobal;
    private final Supplier<Boolean> mExternalBrowserWithNativeSecurity;
    private final UrlOpener browserLauncher;
    private final Supplier<Long> durationSupplier;

    MagazineNotification2(Context context, NotificationDAO dao, NotificationController controller,
            PluginProvider pluginController, SharedPreferences prefs, GA.SdkCallback sdkCallback) {
        super(context, dao, controller, pluginController, prefs, sdkCallback);
        mUseExternalBrowserGlobal = PreferenceFactory.booleanPreferenceFromRes(context,
                R.string.notification_use_external_browser_key,
                R.bool.notification_use_external_browser, DebouncedQueues.provisionedFilter);
        mExternalBrowserWithNativeSecurity = PreferenceFactory.booleanPreferenceFromRes(context,
                R.string.external_browser_allow_with_native_security_key,
                R.bool.external_browser_allow_with_native_security_value, DebouncedQueues.provisionedFilter);
        // The target plugin and the current activity are handed over as suppliers, not fixed
        // values, so they are resolved by the opener itself instead of at construction.
        browserLauncher = new NotificationUrlOpener(context, new Supplier<ILockScreenPlugin>() {
            @Override
            public ILockScreenPlugin get() {
                return getTargetPlugin();
            }
        }, new Supplier<Activity>() {
            @Override
            public Activity get() {
                return LockerActivity.getCurrentActivity();
            }
        }, this.dao.openStarterOnClose);
        durationSupplier = InterstitialUrlOpener.createAutorunDelay(context);
        reporter2 = StatisticsSync.getInstance();
    }

    /**
     * Stores the entity under the same key that restoreFromBundle reads. When no entity is loaded,
     * nothing is stored, so a later restore returns false.
     */
    @CallSuper
    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        if (magazineEntity != null) {
            outState.putSerializable("magazine_response_entity_key", magazineEntity);
        }
    }

    /**
     * Drops the content so that a later priority update has to fetch it again.
     */
    @Override
    protected void onPriorityMissing() {
        magazineEntity = null;
    }

    /**
     * When the URL will go to the external browser, this does nothing, so no interstitial opens on
     * top of it.
     */
    @Override
    protected void openInInterstitial(ILockScreenPlugin targetPlugin) {
        if (!shouldUseExternalBrowser()) {
            super.openInInterstitial(targetPlugin);
        }
    }

    /**
     * If the key is absent, the current entity is kept. The result only tells whether any entity
     * is available afterwards.
     */
    @Override
    protected boolean restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("magazine_response_entity_key")) {
            magazineEntity = (MagazineResponseEntity) savedInstanceState.getSerializable("magazine_response_entity_key");
        }
        return magazineEntity != null;
    }

    /**
     * Reloads the icon for the entry already held, with the flag false, unlike the true used after
     * a fresh load. It does nothing before the first load.
     */
    @Override
    public void refresh() {
        if (magazineEntity != null) {
            loadIcon(magazineEntity, false);
        }
    }

    @Override
    protected void onPriorityUpdated() {
        magazineLoader.load(dao.sourceParam);
    }

    /**
     * Sends a dismiss event only when the user dismissed the notification and the entity asks for
     * reporting.
     */
    @Override
    public void dismiss(boolean fromUser, String initiator) {
        super.dismiss(fromUser, initiator);
        if (fromUser && isReportNotification()) {
            reporter2.createEvent(mContext, "notificationDismissed")
                    .addParam("display_type", "in-app")
                    .addParam("notification_name", getName())
                    .addParam("template", getTemplateLabel())
                    .addParam("initiator", initiator)
                    .addParam("recommender_id", getRecommenderId())
                    .addParam("content_id", magazineEntity.getId())
                    .addParam("initiator", initiator)
                    .send();
        }
    }

    @Override
    void onElementClicked(int layoutId) {
        super.onElementClicked(layoutId);
        switch (layoutId) {
            case R.id.open_notification_id:
                if (isReportNotification()) {
                    reporter2.createEvent(mContext, "notificationClick")
                            .addParam("display_type", "in-app")
                            .addParam("notification_name", getName())
                            .addParam("template", getTemplateLabel())
                            .addParam("recommender_id", getRecommenderId())
                            .addParam("content_id", magazineEntity.getId())
                            .send();
                    // Queues a statistics sync 5 s later (5000 ms) so that the click event is sent
                    // soon after the event is created.
                    final long seconds = 5;
                    long delay = TimeUnit.SECONDS.toMillis(seconds);
                    reporter2.scheduleSync(mContext, delay);
                }
                break;
            default:
                break;
        }
    }

    @Override
    void onShown() {
        super.onShown();
        if (isReportNotification()) {
            reporter2.createEvent(mContext, "notificationImpression")
                    .addParam("display_type", "in-app")
                    .addParam("notification_name", getName())
                    .addParam("template", getTemplateLabel())
                    .addParam("recommender_id", getRecommenderId())
                    .addParam("content_id", magazineEntity.getId())
                    .send();
        }
    }

    /**
     * Returns an empty string in place of a null recommender id, so the report parameter always
     * has a value.
     */
    private String getRecommenderId() {
        return magazineEntity.getRecommenderId() != null ? magazineEntity.getRecommenderId() : "";
    }

    private boolean isReportNotification() {
        return magazineEntity.isReportNotification();
    }

    /**
     * Checks the cases in a fixed order. With no action URI, it just opens the plugin by id.
     * Otherwise the external browser wins, then a ReaderPlugin loads the entity into its reader.
     * Any other plugin falls back to openWithoutPlugin.
     */
    @Override
    protected void onOpenWithPlugin(@NonNull ILockScreenPlugin plugin) {
        String actionUri = magazineEntity.getActionUri();
        LockerActivity activity = LockerActivity.getCurrentActivity();
        assert activity != null;
        String pluginId = plugin.getPluginId();
        if(TextUtils.isEmpty(actionUri)) {
            activity.openPlugin(pluginId);
        } else if (shouldUseExternalBrowser()){
            browserLauncher.openUrlString(actionUri);
        } else if (plugin instanceof ReaderPlugin){
            final ReaderPlugin readerPlugin = (ReaderPlugin)plugin;
            readerPlugin.loadNotification(readerPlugin.getReaderController(magazineEntity, activity));
        } else {
            openWithoutPlugin();
        }
    }

    /**
     * True only when the notification, the global preference and at least one security condition
     * all allow it. Example: with both flags on, native security off, a secured device and the
     * native-security preference false, shouldOpenExternally is false, so the result is false and
     * the in-app browser is used.
     */
    private boolean shouldUseExternalBrowser() {
        boolean shouldOpenExternally = !Application.isDeviceSecured(mContext, false) || mExternalBrowserWithNativeSecurity.get();
        return dao.useExternalBrowser && mUseExternalBrowserGlobal.get() && (LockerActivity.isNativeSecurityEnabled() || shouldOpenExternally);
    }

    /**
     * Either hands the URL to the browser launcher, or starts NotificationInAppBrowser with the
     * source, start URL, source type, name and target starter as extras.
     */
    @Override
    protected void openWithoutPlugin() {
        final String actionUri = magazineEntity.getActionUri();
        if (shouldUseExternalBrowser()) {
            browserLauncher.openUrlString(actionUri);
        } else {
            Intent intent = new Intent(mContext, NotificationInAppBrowser.class);
            intent.putExtra("data_source_url_bundle_key", dao.sourceParam);
            intent.putExtra("start_url_bundle_key", actionUri);
            intent.putExtra("notification_source_bundle_key", NotificationDAO.Source.MAGAZINE);
            intent.putExtra("notification_name_bundle_key", getName());
            intent.putExtra("plugin_id_bundle_key", dao.targetStarter);
            mContext.startActivity(intent);
        }
    }

    /**
     * After the usual binding, gives the parsed URL to mayLaunch ahead of any click, but only when
     * a click would send it to the external browser.
     */
    @Override
    protected void bindNotificationView(Bitmap image, NotificationContent notificationContent, boolean unlockMode) {
        super.bindNotificationView(image, notificationContent, unlockMode);
        final String actionUri = magazineEntity.getActionUri();
        if (!TextUtils.isEmpty(actionUri) && shouldUseExternalBrowser()) {
                browserLauncher.mayLaunch(Uri.parse(actionUri));
        }
    }

    /**
     * Only the first entry is used. An empty list counts as a failed load.
     */
    @Override
    public void onEntriesLoaded(@NonNull List<MagazineResponseEntity> entities) {
        if (!entities.isEmpty()) {
            magazineEntity = entities.get(0);
            loadIcon(magazineEntity, true);
        } else {
            onLoadFailed(new Exception("Server returned empty response"));
        }
    }

    @Override
    public void error(@NonNull Exception ex) {
        onLoadFailed(ex);
    }
}
