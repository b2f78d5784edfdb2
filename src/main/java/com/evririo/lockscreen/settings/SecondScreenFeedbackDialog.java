package com.evririo.lockscreen.settings;

import android.content.DialogInterface;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.PreferencesActivity;
import com.evririo.lockscreen.go.R;

/**
 * The feedback form shown after the user chose to turn the lock screen off: it asks why, and
 * however it closes, the lock screen is then turned off and the settings left.
 */
public class SecondScreenFeedbackDialog extends FeedbackDialog {

    public SecondScreenFeedbackDialog(final PreferencesActivity activity) {
        super(activity, false, activity.getString(R.string.second_screen_feedback_description), null,
                Application.getInstance().getSettings().iconCache.supportEmail.get(), false);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.onDismiss(dialog);
                activity.exitSettings();
            }
        });
    }
}
