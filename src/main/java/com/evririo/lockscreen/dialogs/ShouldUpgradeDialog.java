/*
 * Alert dialog telling the user an upgrade is needed, with a single positive button that reports
 * to the listener given at construction.
 */
package com.evririo.lockscreen.dialogs;

import android.content.Context;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

public class ShouldUpgradeDialog extends BaseActionDialog {

    /**
     * Kept so addUiElements can load strings when the base class calls it from onCreate.
     */
    private Context mContext;

    public ShouldUpgradeDialog(final Context context, OnClickListener clickListener) {
        super(context, clickListener);
        mContext = context;
        Logger.d("ShouldUpgradeDialog", "ShouldUpgradeDialog created.");
    }

    @Override
    protected void addUiElements() {
        Logger.d("ShouldUpgradeDialog","addUiElements called.");
        setTitle(mContext.getString(R.string.should_upgrade_dialog_title));
        setIcon(R.drawable.icon_should_upgrade_dialog);
        setMessage(mContext.getString(R.string.should_upgrade_dialog_text));
        // Only a positive button is added, so the listener's negative branch is never reached from
        // this dialog.
        setButton(BUTTON_POSITIVE, mContext.getString(R.string.should_upgrade_dialog_upgrade_button), clickListener);
        Logger.d("ShouldUpgradeDialog", "addUiElements done.");

    }
}
