package com.evririo.lockscreen.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of a plugin or feed entry in the settings (long press): open its settings, or
 * uninstall the package that provides it.
 */
public final class PluginDialogs {

    /**
     * Request code of the uninstall screen; the activity checks in onActivityResult whether the
     * package is gone.
     */
    public static final int REQUEST_UNINSTALL = 8;

    /**
     * Told after an option was used.
     */
    public interface OnChangeListener {
        void onChange();
    }

    private PluginDialogs() {
    }

    /**
     * Uninstall is offered only for an installed package other than this app.
     */
    public static void showPluginOptions(final Activity activity, final PluginInterface item,
                                         final OnChangeListener listener) {
        final String packageName = item.getPackageName();
        final boolean canUninstall = packageName != null && !packageName.equals(activity.getPackageName())
                && AppUtils.isPackageInstalled(packageName, activity);

        final List<String> options = new ArrayList<>();
        final String settingsOption = activity.getString(R.string.plugin_options_settings);
        final String uninstallOption = activity.getString(R.string.plugin_options_uninstall);
        options.add(settingsOption);
        if (canUninstall) {
            options.add(uninstallOption);
        }

        new AlertDialog.Builder(activity)
                .setTitle(item.getName())
                .setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (uninstallOption.equals(options.get(which))) {
                            activity.startActivityForResult(
                                    new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)),
                                    REQUEST_UNINSTALL);
                        } else {
                            item.onActivityClick(activity);
                        }
                        listener.onChange();
                    }
                })
                .setNegativeButton(R.string.cancel_btn, null)
                .show();
    }
}
