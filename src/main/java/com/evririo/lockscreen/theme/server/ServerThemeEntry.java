/*
 * Represents a downloaded server theme in the theme list, labeled with the setter's title and
 * showing its logo or thumbnail fetched asynchronously from URLs. The entry offers only deletion.
 * Opening its settings shows a confirmation dialog whose positive button removes the theme through
 * the ThemeManager and refreshes both the list and the manager's state. A file-backed theme is
 * activated only when it is already active, and the manager is then asked to refresh it.
 */
package com.evririo.lockscreen.theme.server;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.settings.ThemeSettingsActivity;
import com.evririo.lockscreen.theme.ApplicableTheme;
import com.evririo.lockscreen.theme.SlimThemeCapability;
import com.evririo.lockscreen.theme.Theme2;
import com.evririo.lockscreen.theme.ThemeManager;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;
import com.evririo.start.server.recommender.model.ThemeSetter;

import java.util.EnumSet;

/**
 * Theme list entry for a theme delivered by the server; it can only be deleted.
 */
public class ServerThemeEntry extends ApplicableTheme {
    private final ThemeSetter setter;

    public ServerThemeEntry(ThemeSetter setter) {
        super(setter.getName(), String.valueOf(setter.getThemeVersion()));
        this.setter = setter;
    }

    @Override
    public String getLabel() {
        return setter.getTitle();
    }

    @Override
    public boolean matches(Theme2 theme) {
        // Two themes match when their package names are equal; theme must not be null.
        return theme.getPackageName().equals(getPackageName());
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public EnumSet<SlimThemeCapability> getCapabilities() {
        return EnumSet.of(SlimThemeCapability.DELETE);
    }

    @Override
    public void openSettings(final ThemeSettingsActivity activity) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setTitle(getLabel());
        dlg.setMessage(R.string.theme_uninstall_warning);
        // The negative button has no listener, so it only closes the dialog.
        dlg.setNegativeButton(R.string.cld_skip, null);
        dlg.setPositiveButton(R.string.ls_dismiss_button_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes the theme, reloads the activity's list, then reinitializes the manager
                // from settings, in that order.
                Application.getInstance().getThemeManager().deleteTheme(setter);
                activity.reloadThemeList();
                Application.getInstance().getThemeManager().initializeFromSettings();
            }
        });
        AppUtils.showDialogSafe(dlg);
    }

    @Override
    public Drawable getIcon(BitmapTarget callback) {
        return BitmapResolver.getInstance().resolveDrawable(setter.getLogoUrl(), BitmapResolver.FetchMode.ASYNCHRONOUS, null, callback);
    }

    @Nullable
    @Override
    public Drawable getPreview(@NonNull BitmapTarget callback) {
        // An empty or null thumbnail URL falls back to the logo icon; both go through the same
        // asynchronous fetch with the same callback.
        return TextUtils.isEmpty(setter.getThumbnailUrl()) ? getIcon(callback) : BitmapResolver.getInstance().resolveDrawable(
                setter.getThumbnailUrl(), com.evririo.lockscreen.utils.graphics.BitmapResolver.FetchMode.ASYNCHRONOUS, null, callback);
    }

    @Override
    public void activate(Context context) {
        // Themes that are not file-backed activate through the parent directly.
        if (!ThemeManager.isFileBackedTheme(setter.getName())) {
            super.activate(context);
            return;
        }

        // A file-backed theme that is not currently active is left alone; an active one is
        // activated again and then refreshed by package name.
        if(!isActivated()) {
            return;
        }

        super.activate(context);
        Application.getInstance().getThemeManager().refreshTheme(getPackageName());
    }

    private boolean isActivated() {
        return Application.getInstance().getThemeManager().isThemeActive(setter.getName());
    }
}
