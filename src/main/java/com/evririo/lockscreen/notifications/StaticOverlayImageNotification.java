/*
 * Notification whose content comes from a JSON source parameter holding an image URL, an action
 * URI, a title and a description. A priority update parses that JSON into details and loads the
 * icon, or reports the failure. The parsed details are then shared by opening, refresh and state
 * saving, and are cleared when priority goes missing. Opening routes the action URI to the web
 * view plugin as a reader, to a theme's market page, or to any app that can view it.
 */
package com.evririo.lockscreen.notifications;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.notifications.ui.TemplateBuilder;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.webview.WebViewPlugin;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;

import java.io.Serializable;

public class StaticOverlayImageNotification extends AbsNotification {

    private static final String TAG = StaticOverlayImageNotification.class.getName();

    private StaticOverlayImageDetails details;

    public StaticOverlayImageNotification(final Context context, final NotificationDAO pNotificationDAO, final NotificationController pNotificationController) {
        super(context, pNotificationDAO, pNotificationController);
    }

    @Override
    protected void onPriorityUpdated() {
        try {
            // An empty parameter becomes "{}" so Gson yields an object with null fields; the icon
            // URL check below then reports it as a load failure.
            final String rawSourceParam = TextUtils.isEmpty(dao.sourceParam) ? "{}" : dao.sourceParam;
            details = new com.google.gson.Gson().fromJson(rawSourceParam, StaticOverlayImageDetails.class);

            if (details == null || TextUtils.isEmpty(details.getIconUrl())) {
                throw new Exception("invalid source params");
            }

            loadIcon(details, true);
        } catch (Exception e) {
            // Any exception from parsing, the icon check or loadIcon ends here.
            onLoadFailed(e);
        }
    }

    @Override
    protected void onOpenWithPlugin(@NonNull ILockScreenPlugin plugin) {
        String actionUrl = getActionUrl();
        if(TextUtils.isEmpty(actionUrl)) {
            // Without an action URL the plugin is opened by its id alone.
            LockerActivity.getCurrentActivity().openPlugin(plugin.getPluginId());
        }
        else if (plugin instanceof WebViewPlugin) {
            // Only URLs matching the whole WEB_URL pattern go to the web view; others fall back to
            // the system handlers in openWithoutPlugin.
            if (!isHttpUrl(actionUrl)) {
                openWithoutPlugin();
            }
            else {
                final WebViewPlugin webViewPlugin = (WebViewPlugin) plugin;
                final BaseReaderController readerController =
                    new GenericReader(LockerActivity.getCurrentActivity(), webViewPlugin, plugin.getPluginId(), NotificationDAO.Source.STATIC_OVERLAY_IMAGE);
                readerController.setReaderStartUrl(actionUrl);

                webViewPlugin.loadNotification(readerController);
            }
        }
        else {
            openWithoutPlugin();
        }
    }

    @Nullable
    private String getActionUrl() {
        return details == null ? null : details.getActionUri();
    }

    private boolean isHttpUrl(String actionUrl) {
        final boolean result = Patterns.WEB_URL.matcher(actionUrl).matches();
        Logger.d(TAG, "isHttpScheme() - return: " + result + " for actionUrl = " + actionUrl);
        return result;
    }

    @Override
    protected void openWithoutPlugin() {
        String actionUrl = getActionUrl();
        if (TextUtils.isEmpty(actionUrl)) {
            Logger.d(TAG, "openInappBrowser() - mActionUri is null!");
            return;
        }

        final Uri uri = Uri.parse(actionUrl);
        // For this scheme the authority is a theme package name. A market page opens only when
        // that theme is not installed, and an installed theme leads to no action here.
        if("launch.dynamictheme".equals(uri.getScheme())) {
            // Dynamic theme
            final String packageName = uri.getAuthority();
            if(packageName != null) {
                if(!Application.getInstance().getThemeManager().isThemeInstalled(packageName)) {
                    final Intent intent = AppUtils.getForcedMarketIntent(mContext, packageName, true);
                    // setFlags replaces any flags the market intent already had.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mContext.startActivity(intent);
                }
            }
        }
        else {
            // Any other URI
            try {
                final Intent visitURL = new Intent(Intent.ACTION_VIEW, uri);
                // If no app handles the URI, the failure is only logged.
                mContext.startActivity(visitURL);
            } catch (ActivityNotFoundException notFound) {
                Logger.d(TAG, "openInappBrowser() - Activity did NOT found!");
            }
        }
    }

    @Override
    @CallSuper
    public void saveState(final Bundle bundle) {
        super.saveState(bundle);
        // Despite the key name, the whole details object is stored, and restoreFromBundle reads it
        // back under the same key.
        bundle.putSerializable("icon_url_key", details);
    }

    @Override
    protected void onPriorityMissing() {
        details = null;
    }

    @Override
    protected boolean restoreFromBundle(final Bundle bundle) {
        // If the key is absent, details keeps its current value, so the result reflects whatever
        // was already loaded.
        if (bundle.containsKey("icon_url_key")) {
            details = (StaticOverlayImageDetails) bundle.getSerializable("icon_url_key");
        }

        return details != null;
    }

    @Override
    public void refresh() {
        // After onPriorityMissing or a failed restore, details is null and refresh does nothing.
        if (details != null) {
            loadIcon(details, false);
        }
    }

    /**
     * Gson fills the fields from JSON keys with the same names; Serializable lets the object go
     * into the state bundle.
     */
    private class StaticOverlayImageDetails implements NotificationContent, KeepClass, Serializable {
        private String imgUrl;
        private String actionUri;
        private String title;
        private String description;

        public String getImgUrl() {
            return imgUrl;
        }

        public String getActionUri() {
            return actionUri;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getIconUrl() {
            return getImgUrl();
        }

        @Override
        public View bindAndCreateView(final TemplateBuilder pViewBuilder) {
            // View creation is handed to the template builder with these details.
            return pViewBuilder.buildView(this);
        }

    }

}
