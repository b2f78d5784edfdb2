/*
 * A dialog that asks the user to upgrade. addUiElements fills in a title, a message and two
 * buttons, upgrade and no, from string resources. Both buttons use the clickListener field that
 * BaseActionDialog holds.
 */
package com.evririo.lockscreen.upgrade;

import android.content.Context;
import android.content.DialogInterface;

import com.evririo.lockscreen.dialogs.BaseActionDialog;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

/**
 * Simple dialog, which suggests user to upgrade.
 */
public class UpgradeSuggestionDialog extends BaseActionDialog {

  private Context mContext;

  /**
   * Constructor.
   * @param context Context
   * @param listener the listener of the upgrade and no buttons.
   */
  public UpgradeSuggestionDialog(Context context, DialogInterface.OnClickListener listener) {
    super(context, listener);
    Logger.d("UpgradeSuggestionDialog", "UpgradeSuggestionDialog created.");
    // Kept so that addUiElements can load its strings from this context.
    mContext = context;
  }

  @Override
  protected void addUiElements() {
    Logger.d("UpgradeSuggestionDialog", "addUiElements called.");
    setTitle(mContext.getString(R.string.upgrade_suggestion_title));
    setMessage(mContext.getString(R.string.upgrade_suggestion_text));
    // Both buttons share one listener, which tells them apart by its which argument:
    // BUTTON_POSITIVE for upgrade and BUTTON_NEGATIVE for no.
    setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.upgrade_suggestion_upgrade_button), clickListener);
    setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getString(R.string.upgrade_suggestion_no_button), clickListener);
    Logger.d("UpgradeSuggestionDialog", "addUiElements done.");
  }
}
