/*
 * Actions offered for a theme in the settings screen, each with a string resource for its label.
 * SHARE passes the theme's label and package to ShareHelper, tagged ActiveLockScreen with action
 * NA when the theme is the active one, and Theme with its label otherwise. RATE does nothing and
 * DELETE calls the theme's openSettings.
 */
package com.evririo.lockscreen.theme;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ShareHelper;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.settings.ThemeSettingsActivity;

public enum SlimThemeCapability {

    SHARE(R.string.setting_share_text) {
        @Override
        public void handleAction(Theme theme, ThemeSettingsActivity activity) {
            boolean activeTheme =
                theme.matches(Application.getInstance().getThemeManager().getActiveTheme());
            String type = activeTheme ? ACTIVELOCKSCREEN : THEME;
            String action = activeTheme ? NA : theme.getLabel();
            ShareHelper.share(activity, theme.getLabel(), theme.getPackageName(), type, action);
        }
    },

    RATE(R.string.pp_rate) {
        @Override
        public void handleAction(Theme theme, ThemeSettingsActivity activity) {}
    },
    DELETE(R.string.pp_delete) {
        @Override
        public void handleAction(Theme theme, ThemeSettingsActivity activity) {
            theme.openSettings(activity);
        }
    };

    /**
     * String resource id for the action's label.
     */
    public final int resId;
    private static final String ACTIVELOCKSCREEN = "ActiveLockScreen";
    private static final String THEME = "Theme";
    private static final String NA = "NA";

    SlimThemeCapability(int resId) {
        this.resId = resId;
    }

    public abstract void handleAction(Theme theme, ThemeSettingsActivity activity);

}
