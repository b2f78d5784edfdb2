/*
 * Dialog in the preferences screen where the user picks how long the locker start stays disabled.
 * Pressing OK reads the checked radio button, schedules a re-enable through DisableStartManager
 * for the matching period and marks the choice confirmed; either button then dismisses the dialog.
 * The dismiss handler hands control back to the preferences activity and leaves settings if
 * confirmed. Open, disable and cancel actions are reported to analytics, with the chosen period
 * label for a disable.
 */
package com.evririo.lockscreen.disable;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.PreferencesActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Typefaces;

import java.util.concurrent.TimeUnit;

/**
 * Dialog that lets the user disable start
 * for a limited period of time
 */

public class DisableStartPostponeDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {

    /**
     * Period lengths in milliseconds: 18,000,000, 86,400,000 and 604,800,000.
     */
    private static final long fiveHoursMillis = TimeUnit.HOURS.toMillis(5);
    private static final long oneDayMillis    = TimeUnit.DAYS.toMillis(1);
    private static final long oneWeekMillis   = TimeUnit.DAYS.toMillis(7);

    private PreferencesActivity preferencesActivity;

    /**
     * Set only by the OK button, and read in onDismiss to pick which event to report.
     */
    private boolean userConfirmed = false;

    /**
     * Reported as the period when no timed option is checked.
     */
    private String selectedPeriodLabel = "Forever"; // default one

    public DisableStartPostponeDialog(final PreferencesActivity preferencesActivity) {
        super(preferencesActivity, R.style.Theme_Preference_Dialog_New);

        this.preferencesActivity = preferencesActivity;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A stray touch outside the dialog cannot dismiss it.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.disable_start_postpone_layout);

        TextView titleView = (TextView) findViewById(android.support.v4.R.id.title);
        titleView.setTypeface(Typefaces.WhitneyLight.getInstance(getContext()));
        titleView.setText(R.string.disable_start_postpone_title);

        Button cancelButton = (Button) findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        cancelButton.setTypeface(Typefaces.WhitneyMedium.getInstance(getContext()));

        Button applyButton = (Button) findViewById(R.id.ok_btn);
        applyButton.setOnClickListener(this);
        applyButton.setTypeface(Typefaces.WhitneyMedium.getInstance(getContext()));

        setOnDismissListener(this);
    }

    @Override
    public void onClick(final View view) {
        if(view.getId() == R.id.ok_btn) {
            applySelectedPeriod();
            // Set before dismiss, so onDismiss, which follows it, sees the confirmation.
            userConfirmed = true;
        }

        dismiss();
    }

    private void applySelectedPeriod() {
        long timeFromNowMillis = 0;

        RadioGroup group = (RadioGroup) findViewById(R.id.period_of_time_group);

        // Any other checked button, or none, leaves the delay at 0, so nothing is scheduled and
        // the label stays Forever. Example: picking 1 Day at time T schedules the re-enable for T
        // + 86,400,000 ms.
        switch (group.getCheckedRadioButtonId()) {

            case R.id.disable_start_for_5_hours_id:
                timeFromNowMillis = fiveHoursMillis;
                selectedPeriodLabel = "5 Hours";
                break;

            case R.id.disable_start_for_1_day_id:
                timeFromNowMillis = oneDayMillis;
                selectedPeriodLabel = "1 Day";
                break;

            case R.id.disable_start_for_1_week_id:
                timeFromNowMillis = oneWeekMillis;
                selectedPeriodLabel = "1 Week";
                break;
        }

        if(timeFromNowMillis > 0 ) {
            final long trigerTimeMillis = System.currentTimeMillis() + timeFromNowMillis;

            DisableStartManager.scheduleReenable(getContext(), trigerTimeMillis, Application.From.SETTINGS);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The preferences activity is told first on every dismissal, confirmed or not.
        preferencesActivity.onDismiss(dialog);

        if(userConfirmed) {

            preferencesActivity.exitSettings();
            GA.getInstance(getContext())
              .reportStartDialogDisabled(
                "Disable action",
                "2",
                selectedPeriodLabel);
        } else {

            GA.getInstance(getContext())
              .reportStartDialogDisabled(
                "Cancel action",
                "2",
                "");

        }

    }

    /**
     * Each showing reports an Open event right after the dialog appears.
     */
    @Override
    public void show() {
        super.show();

        GA.getInstance(getContext())
          .reportStartDialogDisabled(
            "Open",
            "2",
            "");
    }
}
