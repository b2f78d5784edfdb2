/*
 * Decides whether to show an upgrade dialog and records the user's answer. The click flags live in
 * static fields shared by all instances. The constructor reloads them from default shared
 * preferences, and setUpgradeDialogClicked updates the field at once and writes it in the
 * background. showDialogsIfNeeded checks SettingsHelper counters against fixed count lists, asks
 * VersionChecker whether an upgrade is required or available, and shows at most one dialog. The
 * manager is also the dialogs' click listener, so onClick stores the choice.
 */
package com.evririo.lockscreen.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.settings.SettingsHelper;
import com.evririo.lockscreen.upgrade.UpgradeSuggestionDialog;
import com.evririo.lockscreen.upgrade.VersionChecker;
import com.evririo.lockscreen.utils.Logger;

/**
 * A class to manage Upgrade dialogs
 */

public class DialogManager implements DialogInterface.OnClickListener {

    /**
     * While true, showDialogsIfNeeded shows no upgrade dialog.
     */
    private static boolean upgradeDialogClicked = false;
    private static boolean rateDialogClicked = false;
    //Counts at which the upgrade suggestion dialog is due
    private static int[] upgradeCounts = new int[]{1, 5};
    //Counts at which the rate dialog is due
    private static final int[] rateCounts = new int[]{5, 15};
    private boolean needUpgradeSuggestion = false;
    private boolean needShouldUpgrade = false;
    private boolean needRateDialog = false;

    /**
     * Refreshes the static flags from storage, so a new manager reflects answers saved earlier.
     */
    public DialogManager(final Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        upgradeDialogClicked = preferences.getBoolean("isUserClickedUpgradeDialog", false);
        rateDialogClicked = preferences.getBoolean("isUserClickedRateDialog", false);
    }

    public static void setUpgradeDialogClicked(final Context context, final boolean upgradeDialogClicked) {
        DialogManager.upgradeDialogClicked = upgradeDialogClicked;
        saveBoolean(context, "isUserClickedUpgradeDialog", DialogManager.upgradeDialogClicked);
    }

    /**
     * The write runs on a queued executor, so the stored preference can lag the static field
     * briefly; this class reads the field.
     */
    private static void saveBoolean(final Context context, final String key, final boolean value) {
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean(key, value);
                editor.apply();
            }
        });
    }

    /**
     * Shows the appropriate upgrade dialog unless the user already clicked one:
     * ShouldUpgradeDialog if an upgrade is required, otherwise
     * UpgradeSuggestionDialog on the configured counts if a newer version is available.
     * @param context for dialogs
     */
    public void showDialogsIfNeeded(final Context context) {
        needUpgradeSuggestion = isUpgradeSuggestionNeeded(SettingsHelper.getUpgradeDialogCounter(context));
        needShouldUpgrade = isShouldUpgradeNeeded(SettingsHelper.getUpgradeDialogCounter(context));
        needRateDialog = isRateDialogNeeded(SettingsHelper.getRateDialogCounter(context));
        Logger.d("DialogManager", "isNeedToShowUpgradeSuggestionDialog: " + needUpgradeSuggestion);
        Logger.d("DialogManager", "isNeedToShowShouldUpgradeDialog: " + needShouldUpgrade);
        Logger.d("DialogManager", "isNeedToShowRateDialog: " + needRateDialog);
        // A required upgrade takes precedence, and the suggestion appears only when that branch
        // does not fire. Example: with counter 5 and a newer but not required version,
        // UpgradeSuggestionDialog shows because 5 is in upgradeCounts; counter 3 shows nothing.
        if (!upgradeDialogClicked) {
            if (needShouldUpgrade && VersionChecker.isUpgradeRequired(context)) {
                new ShouldUpgradeDialog(context, this).show();
            } else if (needUpgradeSuggestion && VersionChecker.isNewerVersionAvailable(context)) {
                new UpgradeSuggestionDialog(context, this).show();
            }
        }
    }

    public void resetAndShowDialogs(final Context context) {
        SettingsHelper.resetUpgradeDialogCounter(context);
        showDialogsIfNeeded(context);
    }

    private boolean isRateDialogNeeded(final int startCount) {
        return containsValue(startCount, rateCounts);
    }

    /**
     * Returns true for every count, so whether ShouldUpgradeDialog appears depends only on
     * VersionChecker.isUpgradeRequired and the click flag.
     */
    private boolean isShouldUpgradeNeeded(final int startCount) {
        return true;
    }

    private boolean isUpgradeSuggestionNeeded(final int startCount) {
        return containsValue(startCount, upgradeCounts);
    }

    /**
     * A linear scan for an exact match; it returns false for an empty array or an unlisted count.
     */
    private boolean containsValue(final int startCount, final int[] upgradeCounts) {
        boolean needUpdate = false;
        for (int upgradePeriod : upgradeCounts) {
            if (upgradePeriod == startCount) {
                needUpdate = true;
                break;
            }
        }
        return needUpdate;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Each dialog using this listener must be a BaseActionDialog, or this cast fails.
        BaseActionDialog baseActionDialog = (BaseActionDialog)dialog;
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                // With no saved version name the store page opens. Otherwise the saved value is
                // parsed as a URI and viewed in a new task.
                if (TextUtils.isEmpty(VersionChecker.getSavedVersionName())) {
                    baseActionDialog.openStorePage();
                } else {
                    baseActionDialog.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                                                                           Uri.parse(VersionChecker.getSavedVersionName()))
                                                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                // Accepting stores true, which stops later upgrade dialogs; declining stores
                // false, so they can appear again.
                saveUserChoice(baseActionDialog, true);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                saveUserChoice(baseActionDialog, false);
                baseActionDialog.dismiss();
                break;
            default:
        }
    }

    private void saveUserChoice(final BaseActionDialog baseActionDialog, final boolean save) {
        setUpgradeDialogClicked(baseActionDialog.getContext(), save);
    }
}
