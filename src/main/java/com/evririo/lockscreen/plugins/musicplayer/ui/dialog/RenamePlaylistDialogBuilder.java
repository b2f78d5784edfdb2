package com.evririo.lockscreen.plugins.musicplayer.ui.dialog;

import android.app.Activity;

/**
 * Builder of the rename dialog: asks for a playlist name as the create dialog does.
 */
public class RenamePlaylistDialogBuilder extends CreatePlaylistDialogBuilder {

    public RenamePlaylistDialogBuilder(Activity context) {
        super(context);
    }
}
