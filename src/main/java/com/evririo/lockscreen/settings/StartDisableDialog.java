package com.evririo.lockscreen.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.evririo.lockscreen.PreferencesActivity;
import com.evririo.lockscreen.go.R;

/**
 * Asks the user to confirm turning the lock screen off. Confirming goes on to
 * {@link PreferencesActivity#onLockScreenDisabled()}, which offers the follow-up dialog.
 */
public class StartDisableDialog extends Dialog implements View.OnClickListener {

    private final PreferencesActivity preferencesActivity;

    public StartDisableDialog(final PreferencesActivity preferencesActivity) {
        super(preferencesActivity, R.style.Theme_Preference_Dialog_New);
        this.preferencesActivity = preferencesActivity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.start_disable_dialog_layout);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
        // The activity restores its dimmer when the dialog goes.
        setOnDismissListener(preferencesActivity);
    }

    @Override
    public void onClick(final View view) {
        dismiss();
        if (view.getId() == R.id.ok_btn) {
            preferencesActivity.onLockScreenDisabled();
        }
    }
}
