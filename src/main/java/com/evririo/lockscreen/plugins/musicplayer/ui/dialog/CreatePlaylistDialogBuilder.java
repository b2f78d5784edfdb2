package com.evririo.lockscreen.plugins.musicplayer.ui.dialog;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.app.AlertDialog;
import android.view.WindowManager;

/**
 * Builder of the dialogs that ask for a playlist name: the soft keyboard opens with the dialog.
 */
public class CreatePlaylistDialogBuilder extends MusicPlayerAlertDialogBuilder {

    public CreatePlaylistDialogBuilder(Activity context) {
        super(context);
    }

    @Override
    @NonNull
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }
}
