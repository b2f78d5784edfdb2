/*
 * Base for alert dialogs whose content subclasses supply through addUiElements and whose buttons
 * report to a listener passed in at construction.
 */
package com.evririo.lockscreen.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.evririo.lockscreen.utils.AppUtils;

/**
 * A base stuff for all dialogs
 */
public abstract class BaseActionDialog extends AlertDialog {

    protected OnClickListener clickListener;

    protected BaseActionDialog(final Context context, final OnClickListener clickListener) {
        super(context);

        this.clickListener = clickListener;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Runs before AlertDialog.onCreate so the subclass's title, message and buttons are in
        // place when the dialog builds its content.
        addUiElements();

        super.onCreate(savedInstanceState);
    }

    protected abstract void addUiElements();

    protected void openStorePage() {
        final String packageName = getContext().getPackageName();

        AppUtils.openMarket(getContext(), packageName);
    }

}
