/*
 * Backs a settings toggle for external-site notifications with the default SharedPreferences,
 * exposing it through the SettingItem contract. The enabled state resolves in three steps: the
 * stored value under its own key, else a stored default under a resource-named key, else a bundled
 * resource boolean. setEnabled writes the value together with a flag recording that the user made
 * a choice, then reports the new value to analytics. buildCacheKey turns both flags into a string,
 * so the key changes whenever either flag changes. The plugin-related getters return null, empty
 * or false.
 */
package com.evririo.lockscreen.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;
import com.brilerex.plugin.util.PluginKeys;

public class ExternalSiteSetting implements SettingItem {
    private Context mContext;

    public ExternalSiteSetting(Context context) {
        mContext = context;
    }

    @Override
    public ILockScreenPlugin getPlugin() {
        return null;
    }

    @Override
    public String getName() {
        return mContext.getResources().getString(R.string.setting_notifications_external_site);
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public Drawable getIcon(BitmapTarget target) {
        String drawableName = mContext.getResources().getString(R.string.drawable_external_site_icon);
        return PreloadedDrawables.getDrawable(drawableName);
    }

    @Override
    public boolean isEnabled() {
        // A value saved by setEnabled wins, and isEnabledByDefault is only the fallback when no
        // value has been saved yet.
        return getSharedPreferences().getBoolean(getEnabledKey(), isEnabledByDefault());
    }

    private boolean isEnabledByDefault() {
        // Two-level default: a preference saved under the key named by the string resource, and
        // failing that the bundled R.bool value.
        return getSharedPreferences().getBoolean(mContext.getString(R.string.external_sites_enabled_default_value_key),
                mContext.getResources().getBoolean(R.bool.external_sites_default_value));
    }

    public boolean isUserEnabled() {
        // Stays false until setEnabled has run at least once, because setEnabled is the only code
        // here that writes this key.
        return getSharedPreferences().getBoolean(getUserEnabledKey(), false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        String enabledKey = getEnabledKey();
        String userEnabledKey = getUserEnabledKey();
        // put enabled
        editor.putBoolean(enabledKey, enabled);
        // put enabled by user
        editor.putBoolean(userEnabledKey, true);
        // Both keys go out in one editor, so they are stored together; apply() persists
        // asynchronously, while reads through the same SharedPreferences see the new values at
        // once.
        editor.apply();
        // Reported on every call, even when the value is the same as before.
        GA.getInstance(mContext).reportNotificationActive("external_screen_notification", enabled);
    }

    private SharedPreferences getSharedPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private String getEnabledKey() {
        return "external_screen_notification";
    }

    private String getUserEnabledKey() {
        return "external_screen_notification_by_user";
    }

    @Override
    public String getPackageName() {
        return null;
    }

    @Override
    public Integer getSortOrder() {
        return null;
    }

    @Override
    public void onActivityClick(Activity activity) {
    }

    @Override
    public boolean isDrawerWithChildren() {
        return false;
    }

    @Override
    public boolean isAllowedByDefault() {
        return false;
    }

    /**
     * Yields "external_screen_notification_2222" followed by the PluginKeys strings for isEnabled
     * and then isUserEnabled.
     */
    public String buildCacheKey(Context context) {
        final StringBuffer filename = new StringBuffer();
        filename.append("external_screen_notification");
        filename.append("_");
        for (int i=0; i<4; i++) {
            filename.append(String.valueOf(2));
        }
        filename.append(PluginKeys.toBooleanString(isEnabled()));
        filename.append(PluginKeys.toBooleanString(isUserEnabled()));
        return filename.toString();
    }

    @Override
    public int compareTo(SettingItem another) {
        // The order follows the display name from resources, so the sort position can differ
        // between locales.
        return compareByName(another);
    }

    public int compareByName(SettingItem another) {
        return getName().compareTo(another.getName());
    }
}
