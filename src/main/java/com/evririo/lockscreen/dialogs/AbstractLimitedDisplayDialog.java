package com.evririo.lockscreen.dialogs;

import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog of which only one is on screen at a time: show() does nothing while another one of
 * this kind is showing. Subclasses set the title, message and buttons in initContent.
 */
public abstract class AbstractLimitedDisplayDialog extends BaseActionDialog {

    private static AbstractLimitedDisplayDialog shown;

    protected AbstractLimitedDisplayDialog(final Context context, final OnClickListener clickListener) {
        super(context, clickListener);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (shown == AbstractLimitedDisplayDialog.this) {
                    shown = null;
                }
            }
        });
    }

    protected abstract void initContent();

    @Override
    protected final void addUiElements() {
        initContent();
    }

    @Override
    public void show() {
        if (shown != null && shown.isShowing()) {
            return;
        }
        super.show();
        shown = this;
    }
}
