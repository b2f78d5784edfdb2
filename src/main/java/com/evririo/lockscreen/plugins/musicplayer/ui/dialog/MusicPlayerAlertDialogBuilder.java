/*
 * An AlertDialog builder with the music player style whose create() makes each dialog resize for
 * the soft keyboard, ignore outside taps and carry window flags that show it over the lock screen
 * and keep the screen on. show() builds through create(), so those settings apply on both display
 * paths. When a LockerActivity is current, its DrawController closes its other dialogs and
 * displays this one; otherwise the dialog shows itself. Afterwards the platform title divider, if
 * one exists, is tinted.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.DrawController;

public class MusicPlayerAlertDialogBuilder extends AlertDialog.Builder {

    public MusicPlayerAlertDialogBuilder(Activity context) {
        super(context, R.style.MusicPlayerAlertDialog);
    }

    @Override
    @NonNull
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // With ADJUST_RESIZE the keyboard shrinks the dialog window instead of covering an input
        // field inside it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setCanceledOnTouchOutside(false);

        applyWindowFlags(dialog);

        return dialog;
    }

    public void applyWindowFlags(AlertDialog dialog) {
        // Lets the dialog show over the lock screen and keep the screen on
        dialog.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    @NonNull
    public AlertDialog show() {
        // Going through create() here keeps the keyboard, outside-touch and lock screen settings
        // on dialogs shown this way.
        AlertDialog dialog = create();
        LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
        if (lockerActivity != null) {
            DrawController drawController = lockerActivity.getDrawController();
            drawController.dismissDialogs();
            drawController.showDialog(dialog);
        } else {
            dialog.show();
        }

        // Changes top decoration line color
        int dividerId = getContext().getResources().getIdentifier("titleDivider", "id", "android");
        View divider = dialog.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.music_player_widget_decoration));
        }

        return dialog;
    }
}
