package com.evririo.lockscreen.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.theme.ThemeManager;

/**
 * Handles only the save-background broadcast, matched ignoring case. It records the event, applies
 * the default theme, and points that theme's wallpaper at the custom image file in the app's files
 * directory. It then stores "old_style_background" under the dynamic-theme preference key.
 */
public class BackgroundReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (!"intent_action_save_background".equalsIgnoreCase(intentAction)) {
            return;
        }
        GA.getInstance(context).reportPersonalBackground(true);
        final ThemeManager themeManager = Application.getInstance().getThemeManager();
        themeManager.applyTheme(themeManager.getDefaultTheme().getPackageName(),
                context.getApplicationContext(), false);
        // The wallpaper path is set after applyTheme, on whatever getCurrentTheme returns.
        themeManager.getCurrentTheme().setWallpaperPath(
                context.getFileStreamPath("custom_background_image").getAbsolutePath());

        final SharedPreferences.Editor editor = ThemeManager.getPreferences(context).edit();
        editor.putString("dynamic_theme_pkg", "old_style_background");
        editor.apply();
    }
}
